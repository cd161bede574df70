/*
 * Converts between gson trees and mapper elements: JSON is wrapped, not copied, into the
 * JSON-backed classes, and elements go back to JSON by unwrapping or by recursive copying. The
 * JSON classes call in here on every read and write, so these methods decide when a change on one
 * side shows on the other.
 */
package com.wellato.mapper.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.mapper.model.impl.json.JsonNodeList;
import com.wellato.mapper.model.impl.json.JsonNodePrimitive;

/**
 * Converts between gson elements and mapper elements.
 */
public final class JsonMapperUtility {

    private static final Gson GSON = new Gson();

    private JsonMapperUtility() {
    }

    /**
     * Object gives a {@link JsonNode}, array a {@link JsonNodeList}, primitive a
     * {@link JsonNodePrimitive}; null and JSON null give null. The new elements share the given JSON.
     */
    public static NodeElement jsonElementToNodeElement(JsonElement jsonElement) {
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return null;
        }
        if (jsonElement.isJsonObject()) {
            return new JsonNode(jsonElement.getAsJsonObject());
        }
        if (jsonElement.isJsonArray()) {
            return new JsonNodeList(jsonElement.getAsJsonArray());
        }
        return new JsonNodePrimitive(jsonElement.getAsJsonPrimitive());
    }

    /**
     * JSON-backed elements give their own JSON; other nodes, lists and primitives are copied into
     * new JSON, key by key and item by item. Null gives JSON null.
     */
    public static JsonElement nodeElementToJsonElement(NodeElement nodeElement) {
        if (nodeElement == null) {
            return JsonNull.INSTANCE;
        }
        // The JSON-backed cases come before the kind tests so their JSON is returned by reference;
        // adding it elsewhere puts the same JsonObject or JsonArray in two places, and a change
        // through either shows in both.
        if (nodeElement instanceof JsonNode) {
            return ((JsonNode) nodeElement).getJsonElement();
        }
        if (nodeElement instanceof JsonNodeList) {
            return ((JsonNodeList) nodeElement).getJsonElement();
        }
        if (nodeElement instanceof JsonNodePrimitive) {
            JsonPrimitive primitive = ((JsonNodePrimitive) nodeElement).getJsonElement();
            return primitive == null ? JsonNull.INSTANCE : primitive;
        }
        // Other primitives go through their value, so an ObjectNodePrimitive of 5 gives the JSON
        // number 5.
        if (nodeElement.isNodePrimitive()) {
            return valueToJsonElement(nodeElement.getAsNodePrimitive().getValue());
        }
        // Other lists are copied item by item with this same method, so an in-memory list of
        // primitives 1 and "a" becomes [1,"a"], while nested JSON-backed items are still shared.
        if (nodeElement.isNodeList()) {
            JsonArray array = new JsonArray();
            NodeList list = nodeElement.getAsNodeList();
            Iterable<NodeElement> elements = list.getNodeElements();
            if (elements != null) {
                for (NodeElement element : elements) {
                    array.add(nodeElementToJsonElement(element));
                }
            }
            return array;
        }
        if (nodeElement.isNode()) {
            JsonObject object = new JsonObject();
            Node node = nodeElement.getAsNode();
            // Each key's value is read through getValue and converted recursively; a null key set
            // gives {}.
            if (node.getKeys() != null) {
                for (String key : node.getKeys()) {
                    object.add(key, nodeElementToJsonElement(node.getValue(key)));
                }
            }
            return object;
        }
        return JsonNull.INSTANCE;
    }

    private static JsonElement valueToJsonElement(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        if (value instanceof NodeElement) {
            return nodeElementToJsonElement((NodeElement) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        // A Character becomes a one-character JSON string, and any CharSequence, such as a
        // StringBuilder, becomes its string.
        if (value instanceof Character) {
            return new JsonPrimitive((Character) value);
        }
        if (value instanceof CharSequence) {
            return new JsonPrimitive(value.toString());
        }
        // Anything else goes through Gson's reflection, for example a Map becoming an object and a
        // List an array.
        return GSON.toJsonTree(value);
    }
}
