package com.wellato.integration.metadata.model;

/**
 * A field pair of a relationship: the field of the source object and the field of the target
 * object holding the same value.
 */
public class RelatedFields {

    private FieldMetadata sourceField;
    private FieldMetadata targetField;

    public FieldMetadata getSourceField() {
        return sourceField;
    }

    public void setSourceField(FieldMetadata sourceField) {
        this.sourceField = sourceField;
    }

    public FieldMetadata getTargetField() {
        return targetField;
    }

    public void setTargetField(FieldMetadata targetField) {
        this.targetField = targetField;
    }
}
