package com.wellato.foundation.common.dataaccess.dto;

/**
 * A relationship between two entities: the entity, its parent, the fields that link them, and the
 * junction table of a many-to-many relationship.
 */
public class ChildRelationshipDto {

    private String relationshipName;
    private String relationshipType;
    private String entityName;
    private String parentEntity;
    private String referencingField;
    private String referencedField;
    private String junctionTableName;

    public String getRelationshipName() {
        return relationshipName;
    }

    public void setRelationshipName(String relationshipName) {
        this.relationshipName = relationshipName;
    }

    public String getRelationshipType() {
        return relationshipType;
    }

    public void setRelationshipType(String relationshipType) {
        this.relationshipType = relationshipType;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(String parentEntity) {
        this.parentEntity = parentEntity;
    }

    /**
     * The field of the entity that refers to the parent.
     */
    public String getReferencingField() {
        return referencingField;
    }

    public void setReferencingField(String referencingField) {
        this.referencingField = referencingField;
    }

    /**
     * The field of the parent that is referred to.
     */
    public String getReferencedField() {
        return referencedField;
    }

    public void setReferencedField(String referencedField) {
        this.referencedField = referencedField;
    }

    /**
     * The junction table, or null for a one-to-many relationship.
     */
    public String getJunctionTableName() {
        return junctionTableName;
    }

    public void setJunctionTableName(String junctionTableName) {
        this.junctionTableName = junctionTableName;
    }
}
