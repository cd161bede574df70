/*
 * Reads HTTP request parameters as mapper nodes, turning JSON-looking values into JSON node trees
 * and other values into JSON string primitives; writes, removals and key listing are inherited
 * from DCRNode.
 */
package com.solvavo.middleware.mapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.impl.json.JsonNodePrimitive;
import com.wellato.mapper.util.JsonMapperUtility;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;

import java.io.StringReader;

class DCRHttpNode extends DCRNode {

    DCRHttpNode(DataControllerRequestHttpImpl dcr) {

        super(dcr);
    }

    @Override
    public NodeElement getValue(String nodeName) {

        if (getDcr() != null) {
            String fieldValue = getDcr().getParameter(nodeName);
            if (fieldValue != null) {
                // Only values whose first character is { or [ are parsed, and leading whitespace
                // is not skipped for this check, so " {..}" stays a plain string. Lenient mode
                // lets Gson accept relaxed JSON.
                if (fieldValue.startsWith("{") || fieldValue.startsWith("[")) {
                    JsonReader jsonReader = new JsonReader(new StringReader(fieldValue.trim()));
                    jsonReader.setLenient(true);
                    JsonElement jsonElement = JsonParser.parseReader(jsonReader);
                    return JsonMapperUtility.jsonElementToNodeElement(jsonElement);
                }
                return new JsonNodePrimitive(fieldValue);
            }
        }
        return null;
    }

}
