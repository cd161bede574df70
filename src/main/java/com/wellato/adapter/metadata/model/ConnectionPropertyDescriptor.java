package com.wellato.adapter.metadata.model;

/**
 * A connection property declared by a codeless adapter definition: its name and default value.
 */
public class ConnectionPropertyDescriptor {

    private final String name;
    private final String defaultValue;

    public ConnectionPropertyDescriptor(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name + "=" + defaultValue;
    }
}
