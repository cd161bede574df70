/*
 * Index lookup by walking getNodeElements, one step per earlier element; lists with direct access
 * override it.
 */
package com.wellato.mapper.model;

/**
 * Base of the lists; {@link #get(int)} walks the elements.
 */
public abstract class AbstractNodeList extends AbstractNodeElement implements NodeList {

    @Override
    public NodeElement get(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        Iterable<NodeElement> elements = getNodeElements();
        int i = 0;
        if (elements != null) {
            for (NodeElement element : elements) {
                if (i++ == index) {
                    return element;
                }
            }
        }
        // Reached when the walk ends early, with i holding the size: index 5 on three elements
        // reports Size: 3, and a null iterable reports Size: 0.
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + i);
    }
}
