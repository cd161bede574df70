/*
 * Holds a scalar list in a Java list, where index lookup and size go straight to the list.
 */
package com.wellato.mapper.model.impl.object;

import com.wellato.mapper.model.AbstractNodeList;
import com.wellato.mapper.model.NodeElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of primitives kept in memory.
 */
public class ObjectNodeScalarList extends AbstractNodeList {

    private final List<NodeElement> elements;

    public ObjectNodeScalarList() {
        this(new ArrayList<NodeElement>());
    }

    /**
     * Keeps the list passed in.
     */
    public ObjectNodeScalarList(List<NodeElement> elements) {
        // The list is kept, not copied, so the caller and this object see each other's changes.
        this.elements = elements;
    }

    @Override
    public boolean isNodeScalarList() {
        // True for any content, even empty, unlike JsonNodeList, which checks its items.
        return true;
    }

    @Override
    public Iterable<NodeElement> getNodeElements() {
        // A read-only view; additions through addNodeElement still show in it.
        return Collections.unmodifiableList(elements);
    }

    @Override
    public void addNodeElement(NodeElement nodeElement) {
        elements.add(nodeElement);
    }

    @Override
    public NodeElement get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }
}
