/*
 * Presents the top-level members of a JSON-bodied request as mapper nodes. Reads convert each
 * member's JSON element to a node, writes add request parameters, and keys are the JSON object's
 * member names.
 */
package com.solvavo.middleware.mapper;

import com.google.gson.JsonElement;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.util.JsonMapperUtility;
import com.solvavo.middleware.controller.impl.DataControllerRequestJSONImpl;

import java.util.HashSet;
import java.util.Set;

class DCRJsonNode extends AbstractNode {

    private final DataControllerRequestJSONImpl dcr;

    DCRJsonNode(DataControllerRequestJSONImpl dcr) {

        this.dcr = dcr;

    }

    @Override
    public NodeElement getValue(String nodeName) {

        if (dcr != null) {
            JsonElement jsonElement = dcr.getJsonObject().get(nodeName);
            return JsonMapperUtility.jsonElementToNodeElement(jsonElement);
        }
        return null;
    }

    @Override
    public void setValue(String key, NodeElement nodeElement) {

        // The value is stored as the text from its toString, not as a node, so any structure is
        // kept only as far as that text carries it.
        dcr.addRequestParam_(key, nodeElement.toString());
    }

    @Override
    public void remove(String key) {
    }

    public Set<String> getKeys() {

        Set<String> keys = new HashSet<>();
        dcr.getJsonObject().getAsJsonObject().entrySet().forEach(entry -> {
            keys.add(entry.getKey());
        });
        return keys;
    }
}
