/*
 * Keeps payload units in a HashMap, one per key, so adding under an existing key replaces the old
 * unit. getTypedPayload looks a unit up and returns its value, cast first to the unit's recorded
 * type and then, unchecked, to the type the caller expects. getPayloadAsJson is that lookup for
 * the "jsondata" key.
 */
package com.solvavo.middleware.api.processor.impl;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Holds the request payload as one or more {@link PayloadUnit}'s, each under
 * its own key.
 */
public class InputData {

    private final Map<String, PayloadUnit> payloadUnits;

    public InputData() {
        payloadUnits = new HashMap<>();
    }

    public void addPayloadUnit(String key, PayloadUnit payloadUnit) {
        payloadUnits.put(key, payloadUnit);
    }

    public Set<String> getPayloadUnitKeys() {
        return payloadUnits.keySet();
    }

    public PayloadUnit getPayloadUnit(String key) {
        return payloadUnits.get(key);
    }

    /**
     * Hands each payload unit that passes the filter to the consumer.
     */
    public void traversePayloadUnits(Consumer<PayloadUnit> payloadConsumer, Predicate<PayloadUnit> filter) {
        // Units are visited in HashMap order, which is not defined.
        payloadUnits.values().stream().filter(filter).forEach(payloadConsumer);
    }

    public JsonElement getPayloadAsJson() {
        return getTypedPayload("jsondata");
    }

    public <T> T getTypedPayload(String key) {
        PayloadUnit payloadUnit = payloadUnits.get(key);
        if (payloadUnit != null) {
            Class<?> type = payloadUnit.getType();
            Object payload = payloadUnit.getValue();
            // type.cast throws ClassCastException if the value does not match the recorded type. A
            // mismatch with the caller's T shows up only later, when the caller assigns the
            // result.
            return getTypeCastedValue(type.cast(payload));
        }
        // A missing key gives null.
        return null;
    }

    private <T> T getTypeCastedValue(Object value) {
        @SuppressWarnings("unchecked")
        T castedValue = (T) value;
        return castedValue;
    }
}
