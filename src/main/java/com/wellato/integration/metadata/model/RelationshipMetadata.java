/*
 * Holds one relationship of an integration object: its name, relation type, whether deletion
 * cascades, the target object and the field pairs that join source and target. A plain mutable
 * bean whose field-pair list is returned live, so callers can add pairs to it directly.
 */
package com.wellato.integration.metadata.model;

import java.util.ArrayList;
import java.util.List;

import com.wellato.adapter.metadata.model.RelationType;

/**
 * A relationship of an integration object to another object of the same app.
 */
public class RelationshipMetadata {

    private String name;
    private RelationType relationType;
    private boolean cascadeDelete;
    private IntegrationObject targetEntity;
    private List<RelatedFields> relatedFieldMetadata = new ArrayList<>();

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

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }

    public void setCascadeDelete(boolean cascadeDelete) {
        this.cascadeDelete = cascadeDelete;
    }

    public IntegrationObject getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(IntegrationObject targetEntity) {
        this.targetEntity = targetEntity;
    }

    public List<RelatedFields> getRelatedFieldMetadata() {
        return relatedFieldMetadata;
    }

    public void setRelatedFieldMetadata(List<RelatedFields> relatedFieldMetadata) {
        // A null list is replaced by an empty one, so the getter never returns null. A non-null
        // list is kept itself, not copied.
        this.relatedFieldMetadata = relatedFieldMetadata == null ? new ArrayList<RelatedFields>() : relatedFieldMetadata;
    }
}
