package com.wellato.component.common;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;

/**
 * A mapper node over a map of plain Java values (for example the attributes of an HTTP session). Reading a
 * key wraps its value: a nested map becomes a node over that map, a collection or array a list, anything
 * else a primitive. Writing a primitive stores its plain value, so the map stays usable as a plain map.
 */
public class MWMapNodeImpl extends AbstractNode {

    private final Map<String, Object> values;

    /** An empty node. */
    public MWMapNodeImpl() {
        this(new LinkedHashMap<String, Object>());
    }

    /** A node over the given map (the map itself is used, not a copy). */
    public MWMapNodeImpl(final Map<String, Object> values) {
        this.values = values != null ? values : new LinkedHashMap<String, Object>();
    }

    @Override
    public NodeElement getValue(final String key) {
        return key == null ? null : toElement(values.get(key));
    }

    /** Sets the key; a null value removes it. */
    @Override
    public void setValue(final String key, final NodeElement value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            values.remove(key);
        } else if (value instanceof NodePrimitive) {
            final Object plain = ((NodePrimitive) value).getValue();
            if (plain == null) {
                values.remove(key);
            } else {
                values.put(key, plain);
            }
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(final String key) {
        if (key != null) {
            values.remove(key);
        }
    }

    @Override
    public Set<String> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    @Override
    public String toString() {
        return String.valueOf(values);
    }

    @SuppressWarnings("unchecked")
    static NodeElement toElement(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof NodeElement) {
            return (NodeElement) value;
        }
        if (value instanceof Map) {
            return new MWMapNodeImpl((Map<String, Object>) value);
        }
        if (value instanceof Collection) {
            return new MWListNodeImpl((Collection<Object>) value);
        }
        if (value instanceof Object[]) {
            final Object[] array = (Object[]) value;
            final java.util.List<Object> list = new java.util.ArrayList<>(array.length);
            Collections.addAll(list, array);
            return new MWListNodeImpl(list);
        }
        return new ObjectNodePrimitive(value);
    }
}
