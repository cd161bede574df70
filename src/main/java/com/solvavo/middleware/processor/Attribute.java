package com.solvavo.middleware.processor;

/**
 * One configuration attribute of a processor, as declared in the controller definition: its
 * name, its type and its value (e.g. a connector class name keyed by service type).
 */
public class Attribute {

    private final String name;
    private final String type;
    private final String value;

    public Attribute(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "(" + type + ")=" + value;
    }
}
