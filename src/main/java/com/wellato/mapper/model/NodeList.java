package com.wellato.mapper.model;

/**
 * An ordered list of elements.
 */
public interface NodeList extends NodeElement {

    Iterable<NodeElement> getNodeElements();

    void addNodeElement(NodeElement nodeElement);

    NodeElement get(int index);

    /**
     * Number of elements, counted by walking {@link #getNodeElements()}.
     */
    default int size() {
        Iterable<NodeElement> elements = getNodeElements();
        int size = 0;
        if (elements != null) {
            for (NodeElement ignored : elements) {
                size++;
            }
        }
        return size;
    }
}
