package com.wellato.adapter.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Identifies the entity an operation is about (e.g. a delete) by key field values.
 */
public class Key {

    private final Map<String, Object> keyFields = new LinkedHashMap<>();

    /** Key field name to value (live map, filled by the caller). */
    public Map<String, Object> getKeyFields() {
        return keyFields;
    }

    @Override
    public String toString() {
        return "Key" + keyFields;
    }
}
