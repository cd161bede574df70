package com.wellato.mapper.model.impl.json;

import com.google.gson.JsonPrimitive;
import com.wellato.mapper.model.AbstractNodePrimitive;

/**
 * A primitive over a JSON value: strings, numbers and booleans come back as Java values.
 */
public class JsonNodePrimitive extends AbstractNodePrimitive {

    private final JsonPrimitive jsonPrimitive;

    public JsonNodePrimitive(JsonPrimitive jsonPrimitive) {
        super(jsonPrimitive);
        this.jsonPrimitive = jsonPrimitive;
    }

    public JsonNodePrimitive(String value) {
        this(value == null ? null : new JsonPrimitive(value));
    }

    /**
     * The Java value: Boolean, a Number (as parsed), or String; null for no value.
     */
    @Override
    public Object getValue() {
        if (jsonPrimitive == null) {
            return null;
        }
        if (jsonPrimitive.isBoolean()) {
            return jsonPrimitive.getAsBoolean();
        }
        if (jsonPrimitive.isNumber()) {
            return jsonPrimitive.getAsNumber();
        }
        return jsonPrimitive.getAsString();
    }

    public JsonPrimitive getJsonElement() {
        return jsonPrimitive;
    }
}
