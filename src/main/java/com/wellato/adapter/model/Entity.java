package com.wellato.adapter.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.wellato.adapter.metadata.model.EntityMetadata;

/**
 * One record of an entity (a row, an object): its field values by name, in the order they were set,
 * and its related entities by relationship name. The op code says what to do with it in a bulk
 * (upload) request, e.g. "create", "update" or "delete".
 */
public class Entity {

    private String entityName;
    private EntityMetadata entityMetadata;
    private String opCode;
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final Map<String, EntityList> relatedEntities = new LinkedHashMap<>();

    public Entity() {
    }

    public Entity(String entityName) {
        this.entityName = entityName;
    }

    public Entity(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
        this.entityName = entityMetadata == null ? null : entityMetadata.getName();
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    /** Field names in the order they were first set. */
    public List<String> getFieldNames() {
        return new ArrayList<>(fields.keySet());
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public Object getFieldValue(String fieldName) {
        return fields.get(fieldName);
    }

    /** Sets a field; the value may be a scalar, a nested {@link Entity} or a list of values. */
    public void setFieldValue(String fieldName, Object value) {
        fields.put(fieldName, value);
    }

    public Object removeField(String fieldName) {
        return fields.remove(fieldName);
    }

    /** The field values by name (a copy). */
    public Map<String, Object> getFields() {
        return new LinkedHashMap<>(fields);
    }

    public EntityList getRelatedEntities(String relationshipName) {
        return relatedEntities.get(relationshipName);
    }

    public void setRelatedEntities(String relationshipName, EntityList entityList) {
        relatedEntities.put(relationshipName, entityList);
    }

    /** The related entity lists by relationship name (live map). */
    public Map<String, EntityList> getRelatedEntityMap() {
        return relatedEntities;
    }

    @Override
    public String toString() {
        return "Entity[" + entityName + ", fields=" + fields + ", related=" + relatedEntities.keySet() + "]";
    }
}
