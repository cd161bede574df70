/*
 * Wraps a gson JsonArray as a mapper list; elements are converted on each read, and added elements
 * are converted to JSON and appended, so the array is the only store.
 */
package com.wellato.mapper.model.impl.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.wellato.mapper.model.AbstractNodeList;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.util.IterableWrapper;
import com.wellato.mapper.util.JsonMapperUtility;

/**
 * A list over a JSON array; elements are converted while iterating.
 */
public class JsonNodeList extends AbstractNodeList {

    private final JsonArray jsonArray;

    public JsonNodeList() {
        this(new JsonArray());
    }

    public JsonNodeList(JsonArray jsonArray) {
        this.jsonArray = jsonArray == null ? new JsonArray() : jsonArray;
    }

    /**
     * True when the array is not empty and holds only JSON primitives.
     */
    @Override
    public boolean isNodeScalarList() {
        // An empty array is not a scalar list; otherwise every item must be a JSON primitive, so
        // [1, "a"] is one but [1, {}] and [1, null] are not.
        if (jsonArray.size() == 0) {
            return false;
        }
        for (JsonElement element : jsonArray) {
            if (element == null || !element.isJsonPrimitive()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterable<NodeElement> getNodeElements() {
        return IterableWrapper.transformedIterable(jsonArray, JsonMapperUtility::jsonElementToNodeElement);
    }

    @Override
    public void addNodeElement(NodeElement nodeElement) {
        jsonArray.add(JsonMapperUtility.nodeElementToJsonElement(nodeElement));
    }

    @Override
    public NodeElement get(int index) {
        // Indexes the array directly instead of using the walk in AbstractNodeList; a bad index
        // fails in the array's own get.
        return JsonMapperUtility.jsonElementToNodeElement(jsonArray.get(index));
    }

    @Override
    public int size() {
        return jsonArray.size();
    }

    public JsonElement getJsonElement() {
        return jsonArray;
    }

    @Override
    public String toString() {
        return jsonArray.toString();
    }
}
