/*
 * Maps a row-backed request to mapper nodes: reads return the row's own value for the name, writes
 * add request parameters as text, and keys come from the request's JSON object rather than from
 * the row.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.solvavo.middleware.controller.impl.DataControllerRequestRowImpl;

import java.util.HashSet;
import java.util.Set;

class DCRRowNode extends AbstractNode {

    private final DataControllerRequestRowImpl dcr;

    DCRRowNode(DataControllerRequestRowImpl dcr) {

        this.dcr = dcr;
    }

    @Override
    public NodeElement getValue(String nodeName) {

        // Returns null when no request is attached.
        return dcr != null ? dcr.getRow().getValue(nodeName) : null;
    }

    @Override
    public void setValue(String key, NodeElement nodeElement) {

        dcr.addRequestParam_(key, nodeElement.toString());
    }

    @Override
    public void remove(String key) {
    }

    public Set<String> getKeys() {

        Set<String> keys = new HashSet<>();
        dcr.getJsonObject().getAsJsonObject().entrySet().forEach(e -> {
            keys.add(e.getKey());
        });
        return keys;
    }
}
