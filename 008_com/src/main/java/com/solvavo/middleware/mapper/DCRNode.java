/*
 * Base node over a data controller request whose values are string parameters. Reads return a JSON
 * object node, a JSON list node or a plain primitive depending on the text, writes add request
 * parameters, and keys are the request's parameter names. DCRHttpNode extends it and reaches the
 * same request through getDcr.
 */
package com.solvavo.middleware.mapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.mapper.model.impl.json.JsonNodeList;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.solvavo.middleware.controller.impl.AbstractDataControllerRequestImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestImpl;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class DCRNode extends AbstractNode {

    private final AbstractDataControllerRequestImpl dcr;

    DCRNode(AbstractDataControllerRequestImpl dcr) {

        this.dcr = dcr;

    }

    /**
     * Delegates to the general constructor; the cast selects that overload instead of this
     * constructor calling itself.
     */
    DCRNode(DataControllerRequestImpl dcr) {

        this((AbstractDataControllerRequestImpl) dcr);

    }

    @Override
    public NodeElement getValue(String nodeName) {

        String fieldValue = dcr.getParameter(nodeName);
        if (fieldValue == null) {
            return null;
        } else if (fieldValue.startsWith("{") || fieldValue.startsWith("[")) {
            JsonReader jsonReader = new JsonReader(new StringReader(fieldValue.trim()));
            jsonReader.setLenient(true);
            JsonElement jsonElement = JsonParser.parseReader(jsonReader);
            if (jsonElement.isJsonObject()) {
                return new JsonNode(jsonElement.getAsJsonObject());
            } else if (jsonElement.isJsonArray()) {
                return new JsonNodeList(jsonElement.getAsJsonArray());
            }
        }
        return new ObjectNodePrimitive(fieldValue);
    }

    @Override
    public void setValue(String key, NodeElement nodeElement) {

        // Values are stored as their toString text.
        dcr.addRequestParam_(key, nodeElement.toString());
    }

    @Override
    public void remove(String key) {
    }

    public Set<String> getKeys() {

        Set<String> keys = new HashSet<>();
        Iterator<String> iterator = dcr.getParameterNames();
        iterator.forEachRemaining(keys::add);
        return keys;
    }

    protected AbstractDataControllerRequestImpl getDcr() {

        return dcr;
    }
}
