package com.wellato.mobilefabric.util;

import org.json.JSONObject;

/**
 * Builds a JSON object one key at a time.
 */
public final class JSONBuilder {

    private final JSONObject json = new JSONObject();

    private JSONBuilder() {
    }

    /** A builder holding one key and value. */
    public static JSONBuilder createWith(final String key, final Object value) {
        final JSONBuilder builder = new JSONBuilder();
        builder.json.put(key, value == null ? JSONObject.NULL : value);
        return builder;
    }

    /** The JSON text of the object. */
    @Override
    public String toString() {
        return json.toString();
    }
}
