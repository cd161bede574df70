/*
 * Describes a single-valued input or output by its name and field type, both fixed at
 * construction.
 */
package com.wellato.integration.params;

import com.wellato.adapter.metadata.model.FieldType;

/**
 * A single value of a given type.
 */
public class PrimitiveMetaData extends CustomMetadata {

    private final FieldType fieldType;

    public PrimitiveMetaData(String name, FieldType fieldType) {
        super(name);
        this.fieldType = fieldType;
    }

    public FieldType getFieldType() {
        return fieldType;
    }
}
