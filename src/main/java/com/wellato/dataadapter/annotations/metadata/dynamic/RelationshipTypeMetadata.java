package com.wellato.dataadapter.annotations.metadata.dynamic;

/**
 * Names the class that describes a relationship of a dynamically defined entity type.
 */
public class RelationshipTypeMetadata {

    private final Class<?> relationshipType;

    public RelationshipTypeMetadata(Class<?> relationshipType) {
        this.relationshipType = relationshipType;
    }

    public Class<?> getRelationshipType() {
        return relationshipType;
    }
}
