/*
 * Wraps a gson JsonObject as a mapper node, converting values through JsonMapperUtility on every
 * read and write, so the object is the only store and its changes show at once.
 */
package com.wellato.mapper.model.impl.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.util.JsonMapperUtility;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A node over a JSON object; reads and writes go straight to the object.
 */
public class JsonNode extends AbstractNode {

    private final JsonObject jsonObject;

    /**
     * A node over a new empty object.
     */
    public JsonNode() {
        this(new JsonObject());
    }

    public JsonNode(JsonObject jsonObject) {
        this.jsonObject = jsonObject == null ? new JsonObject() : jsonObject;
    }

    @Override
    public NodeElement getValue(String key) {
        // Each call makes a new wrapper over the stored JSON, so changing a returned child node or
        // list changes this object; a missing key or JSON null gives null.
        return JsonMapperUtility.jsonElementToNodeElement(jsonObject.get(key));
    }

    @Override
    public void setValue(String key, NodeElement value) {
        // JSON-backed values are stored by reference, not copied; a null value stores JSON null
        // and keeps the key.
        jsonObject.add(key, JsonMapperUtility.nodeElementToJsonElement(value));
    }

    @Override
    public void remove(String key) {
        jsonObject.remove(key);
    }

    @Override
    public Set<String> getKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            keys.add(entry.getKey());
        }
        return keys;
    }

    public JsonElement getJsonElement() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
