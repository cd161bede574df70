package com.wellato.dataadapter.annotations.metadata.dynamic;

/**
 * Names the class that describes the attributes (key pairs) of a relationship of a dynamically
 * defined entity type.
 */
public class RelationshipAttributeTypeMetadata {

    private final Class<?> relationshipAttributeType;

    public RelationshipAttributeTypeMetadata(Class<?> relationshipAttributeType) {
        this.relationshipAttributeType = relationshipAttributeType;
    }

    public Class<?> getRelationshipAttributeType() {
        return relationshipAttributeType;
    }
}
