/*
 * Stand-in: a small working replacement for the Siebel Java data bean library (no registry serves it).
 * A property set: named string properties in the order they were set, a type, a value and child sets.
 */
package com.siebel.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SiebelPropertySet {

    private final Map<String, String> properties = new LinkedHashMap<>();
    private final List<SiebelPropertySet> children = new ArrayList<>();
    // Type and value are only ever copied from another set (see copyFrom): no caller sets them.
    private String type = "";
    private String value = "";

    public SiebelPropertySet() {
    }

    /** Sets a property; a later value for the same name replaces the earlier one but keeps its place. */
    public void setProperty(final String name, final String propertyValue) {
        properties.put(name, propertyValue);
    }

    /** The property's value, or null when the set has no property of that name. */
    public String getProperty(final String name) {
        return properties.get(name);
    }

    /** The property names in the order they were first set. */
    public Enumeration<String> getPropertyNames() {
        return Collections.enumeration(new ArrayList<>(properties.keySet()));
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /** The child at this index, or null when there is none. */
    public SiebelPropertySet getChild(final int index) {
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    public int getChildCount() {
        return children.size();
    }

    /** Makes this set a deep copy of the other one (properties, type, value and children). */
    void copyFrom(final SiebelPropertySet other) {
        properties.clear();
        properties.putAll(other.properties);
        type = other.type;
        value = other.value;
        children.clear();
        for (final SiebelPropertySet child : other.children) {
            final SiebelPropertySet copy = new SiebelPropertySet();
            copy.copyFrom(child);
            children.add(copy);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PropertySet[type=").append(type).append(", value=").append(value).append(", ").append(properties);
        if (!children.isEmpty()) {
            sb.append(", children=").append(children);
        }
        return sb.append(']').toString();
    }
}
