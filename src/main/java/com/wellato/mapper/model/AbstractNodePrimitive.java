/*
 * Holds a primitive's value, fixed at construction.
 */
package com.wellato.mapper.model;

/**
 * A leaf holding one value.
 */
public abstract class AbstractNodePrimitive extends AbstractNodeElement implements NodePrimitive {

    private final Object value;

    protected AbstractNodePrimitive(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Goes through getValue so subclass conversions apply; a null value gives a null string,
        // not "null".
        Object v = getValue();
        return v == null ? null : v.toString();
    }
}
