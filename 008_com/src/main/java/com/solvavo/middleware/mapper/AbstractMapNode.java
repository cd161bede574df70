/*
 * Adapts a string-keyed map of NodeElement values to the mapper's node contract, sending every
 * read, write, removal and key listing straight to the backing map.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

abstract class AbstractMapNode extends AbstractNode {

    private final Map<String, NodeElement> childNodes;

    AbstractMapNode() {

        this(new HashMap<>());
    }

    /**
     * The supplied map is kept by reference, so changes made through this node show in the
     * caller's map and the other way round.
     */
    AbstractMapNode(Map<String, NodeElement> childNodes) {

        this.childNodes = childNodes;
    }

    @Override
    public NodeElement getValue(String key) {

        return childNodes.get(key);
    }

    @Override
    public void setValue(String key, NodeElement value) {

        childNodes.put(key, value);
    }

    @Override
    public void remove(String key) {

        childNodes.remove(key);
    }

    public Set<String> getKeys() {

        return childNodes.keySet();
    }
}
