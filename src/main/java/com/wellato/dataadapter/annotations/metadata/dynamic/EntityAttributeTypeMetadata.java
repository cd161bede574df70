package com.wellato.dataadapter.annotations.metadata.dynamic;

/**
 * Names the class that describes one attribute (field, column) of a dynamically defined entity type.
 */
public class EntityAttributeTypeMetadata {

    private final Class<?> attributeType;

    public EntityAttributeTypeMetadata(Class<?> attributeType) {
        this.attributeType = attributeType;
    }

    public Class<?> getAttributeType() {
        return attributeType;
    }
}
