/*
 * Bundles the classes that describe one dynamically defined entity type: its metadata object,
 * attribute, controller, relationship and relationship-attribute classes, plus extra properties.
 * The entity, attribute and controller descriptions are fixed at construction. The two
 * relationship descriptions can be replaced later through setters, so holders of this object see
 * the current value when they read it.
 */
package com.wellato.dataadapter.annotations.metadata.dynamic;

import java.util.Collections;
import java.util.Map;

/**
 * Describes a dynamically defined entity type: the class of its metadata object, of its attributes,
 * of its controller and of its relationships.
 */
public class EntityTypeMetadata {

    private final Class<?> entityType;
    private final EntityAttributeTypeMetadata attributeTypeMetadata;
    private final EntityTypeControllerMetadata controllerMetadata;
    /**
     * Not final, unlike the fields above, because setRelationshipTypeMetadata can replace it after
     * construction.
     */
    private RelationshipTypeMetadata relationshipTypeMetadata;
    private RelationshipAttributeTypeMetadata relatedEntityAttributeTypesMetadata;
    private final Map<String, Object> properties;

    public EntityTypeMetadata(Class<?> entityType, EntityAttributeTypeMetadata attributeTypeMetadata,
            EntityTypeControllerMetadata controllerMetadata, RelationshipTypeMetadata relationshipTypeMetadata,
            RelationshipAttributeTypeMetadata relatedEntityAttributeTypesMetadata, Map<String, Object> properties) {
        this.entityType = entityType;
        this.attributeTypeMetadata = attributeTypeMetadata;
        this.controllerMetadata = controllerMetadata;
        this.relationshipTypeMetadata = relationshipTypeMetadata;
        this.relatedEntityAttributeTypesMetadata = relatedEntityAttributeTypesMetadata;
        // A null map becomes Collections.emptyMap, which is what keeps getProperties from
        // returning null.
        this.properties = properties == null ? Collections.<String, Object>emptyMap() : properties;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public EntityAttributeTypeMetadata getAttributeTypeMetadata() {
        return attributeTypeMetadata;
    }

    public EntityTypeControllerMetadata getControllerMetadata() {
        return controllerMetadata;
    }

    public RelationshipTypeMetadata getRelationshipTypeMetadata() {
        return relationshipTypeMetadata;
    }

    /**
     * No null check, so passing null clears the relationship description.
     */
    public void setRelationshipTypeMetadata(RelationshipTypeMetadata relationshipTypeMetadata) {
        this.relationshipTypeMetadata = relationshipTypeMetadata;
    }

    public RelationshipAttributeTypeMetadata getRelatedEntityAttributeTypesMetadata() {
        return relatedEntityAttributeTypesMetadata;
    }

    public void setRelatedEntityAttributeTypesMetadata(
            RelationshipAttributeTypeMetadata relatedEntityAttributeTypesMetadata) {
        // No null check, so passing null clears the relationship attribute description.
        this.relatedEntityAttributeTypesMetadata = relatedEntityAttributeTypesMetadata;
    }

    /** Extra properties of the type (read only, never null). */
    public Map<String, Object> getProperties() {
        return properties;
    }
}
