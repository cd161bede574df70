package com.wellato.adapter.metadata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata of an entity (an object of an object service): its name and its relationships to other
 * entities. Adapters extend it with what they need to reach the entity (a table, a service...).
 */
public class EntityMetadata implements Metadata {

    private String name;
    private String displayName;
    private final List<RelationshipMetadata> relationships = new ArrayList<>();

    public EntityMetadata() {
    }

    public EntityMetadata(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName == null ? getName() : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The relationships of this entity (live list). */
    public List<RelationshipMetadata> getRelationships() {
        return relationships;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + "]";
    }
}
