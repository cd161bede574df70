package com.wellato.integration.params;

/**
 * Description of one input or output of an integration service: a primitive, an object or an array.
 */
public abstract class CustomMetadata {

    private final String name;

    protected CustomMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
