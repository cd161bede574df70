package com.wellato.adapter.connection;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The properties an adapter connects with (URL, user, pool size...). Equal properties give equal
 * {@link #toString()} text (the names are sorted), which is what connections are shared by.
 */
public class ConnectionProperties {

    private final Map<String, Object> properties;

    public ConnectionProperties(Map<String, Object> properties) {
        TreeMap<String, Object> sorted = new TreeMap<>();
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                if (entry.getKey() != null) {
                    sorted.put(entry.getKey(), entry.getValue());
                }
            }
        }
        this.properties = Collections.unmodifiableMap(sorted);
    }

    public Object get(String name) {
        return properties.get(name);
    }

    /** The value as text, or the default when it is missing or blank. */
    public String getString(String name, String defaultValue) {
        Object value = properties.get(name);
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        return value.toString();
    }

    /** All properties by name, sorted (read only). */
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return properties.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ConnectionProperties && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
