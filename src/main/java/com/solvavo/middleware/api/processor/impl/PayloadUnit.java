package com.solvavo.middleware.api.processor.impl;

/**
 * One named part of a request payload (the JSON body, a form field, an uploaded file) with the
 * type its value has.
 */
public class PayloadUnit {

    private final String key;
    private final Object value;
    private final Class<?> type;

    public PayloadUnit(String key, Object value, Class<?> type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public Class<?> getType() {
        return type;
    }

    @Override
    public String toString() {
        return "PayloadUnit[key=" + key + ", type=" + (type != null ? type.getName() : null) + "]";
    }
}
