package com.wellato.component.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.wellato.mapper.model.AbstractNodeList;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;

/**
 * A mapper list over a collection of plain Java values; its items are wrapped the way {@link MWMapNodeImpl}
 * wraps values. It is a scalar list when every item is a primitive.
 */
public class MWListNodeImpl extends AbstractNodeList {

    private final Collection<Object> values;

    public MWListNodeImpl(final Collection<Object> values) {
        this.values = values != null ? values : new ArrayList<Object>();
    }

    @Override
    public Iterable<NodeElement> getNodeElements() {
        final List<NodeElement> elements = new ArrayList<>(values.size());
        for (Object value : values) {
            elements.add(MWMapNodeImpl.toElement(value));
        }
        return elements;
    }

    /** Adds an item; a primitive is stored as its plain value. */
    @Override
    public void addNodeElement(final NodeElement nodeElement) {
        values.add(nodeElement instanceof NodePrimitive ? ((NodePrimitive) nodeElement).getValue() : nodeElement);
    }

    @Override
    public boolean isNodeScalarList() {
        for (NodeElement element : getNodeElements()) {
            if (element != null && !element.isNodePrimitive()) {
                return false;
            }
        }
        return true;
    }
}
