package com.wellato.mapper.model;

import java.util.Set;

/**
 * A node with named children.
 */
public interface Node extends NodeElement {

    NodeElement getValue(String key);

    void setValue(String key, NodeElement value);

    void remove(String key);

    Set<String> getKeys();

    /**
     * Same as {@link #getValue(String)}.
     */
    default NodeElement getAsNodeElement(String key) {
        return getValue(key);
    }
}
