package com.wellato.adapter.metadata.model;

/**
 * A relationship of an entity to another entity: its name, type, the related entity's metadata and
 * whether deleting the parent deletes the children.
 */
public class RelationshipMetadata {

    private String name;
    private RelationType relationType;
    private EntityMetadata relatedEntityMetaData;
    private boolean cascadeDelete;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RelationType getRelationType() {
        return relationType;
    }

    public void setRelationType(RelationType relationType) {
        this.relationType = relationType;
    }

    public EntityMetadata getRelatedEntityMetaData() {
        return relatedEntityMetaData;
    }

    public void setRelatedEntityMetaData(EntityMetadata relatedEntityMetaData) {
        this.relatedEntityMetaData = relatedEntityMetaData;
    }

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }

    public void setCascadeDelete(boolean cascadeDelete) {
        this.cascadeDelete = cascadeDelete;
    }
}
