/*
 * Names the add, edit and delete operations with display strings; setName changes that string for
 * every user of the constant.
 */
package com.wellato.foundation.common.enums;

/**
 * Enumeration for operation values
 */
public enum Operation {
    ADD("Add"), EDIT("Edit"), DELETE("Delete");

    private String name;

    private Operation(String operation) {
        name = operation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
