/*
 * Serializable data holder for one object in an object service's metadata, filled by
 * ObjectServiceMetadataImpl and grouped into namespaces for the response. It extends ActionDto,
 * whose action is passed through the constructors, and adds the object's name, keys, indexes,
 * fields, relationships, operations and object-level settings. Each accessor is a plain get or set
 * of one field. Setters keep the reference passed in, so lists and maps stay shared with the
 * caller.
 */
package com.solvavo.middleware.objservices.metadata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ObjectDto extends ActionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Short object name; ObjectServiceMetadataImpl stores only the part after the namespace
     * prefix.
     */
    private String name;
    /**
     * Primary key field names, taken from the object metadata's primary keys.
     */
    private List<String> key;
    private Map<String, List<String>> unique_keys;
    private Map<String, List<String>> indexes;
    /**
     * Kept as text, not as a boolean; isOffline returns this text unchanged.
     */
    private String offline;
    private String object_group;
    private String storage;
    /**
     * A primitive long, so it reads as zero until set.
     */
    private long cache_timeout;
    private String softdelete_field;
    private List<String> duplicate_check_fields;
    private String delta_context_field;
    private List<FieldDto> fields;
    private List<RelationshipDto> relationships;
    /**
     * Stays null unless a caller sets it.
     */
    private DeleteKeys delete_keys;
    private String conflict_policy;
    private Map<String, SupportedObjectDto> operations;

    /**
     * The action is handed to ActionDto; ObjectServiceMetadataImpl passes an empty string here.
     */
    public ObjectDto(String action) {
        super(action);
    }

    /**
     * Sets the action and the name in one step.
     */
    public ObjectDto(String action, String name) {
        this(action);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getKey() {
        return key;
    }

    public void setKey(List<String> key) {
        this.key = key;
    }

    public Map<String, List<String>> getUnique_keys() {
        return unique_keys;
    }

    public void setUnique_keys(Map<String, List<String>> unique_keys) {
        this.unique_keys = unique_keys;
    }

    /**
     * Despite its name, this returns the stored string, which may be null.
     */
    public String isOffline() {
        return offline;
    }

    public void setOffline(String offline) {
        this.offline = offline;
    }

    public String getObject_group() {
        return object_group;
    }

    public void setObject_group(String object_group) {
        this.object_group = object_group;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    /**
     * Returns 0 when no timeout was set.
     */
    public long getCache_timeout() {
        return cache_timeout;
    }

    public void setCache_timeout(long cache_timeout) {
        this.cache_timeout = cache_timeout;
    }

    public String getSoftdelete_field() {
        return softdelete_field;
    }

    public void setSoftdelete_field(String softdelete_field) {
        this.softdelete_field = softdelete_field;
    }

    public List<String> getDuplicate_check_fields() {
        return duplicate_check_fields;
    }

    public void setDuplicate_check_fields(List<String> duplicate_check_fields) {
        this.duplicate_check_fields = duplicate_check_fields;
    }

    public String getDelta_context_field() {
        return delta_context_field;
    }

    public void setDelta_context_field(String delta_context_field) {
        this.delta_context_field = delta_context_field;
    }

    public List<FieldDto> getFields() {
        return fields;
    }

    public void setFields(List<FieldDto> fields) {
        this.fields = fields;
    }

    public List<RelationshipDto> getRelationships() {
        return relationships;
    }

    public void setRelationships(List<RelationshipDto> relationships) {
        this.relationships = relationships;
    }

    public DeleteKeys getDelete_keys() {
        return delete_keys;
    }

    public void setDelete_keys(DeleteKeys delete_keys) {
        this.delete_keys = delete_keys;
    }

    public Map<String, List<String>> getIndexes() {
        return indexes;
    }

    public void setIndexes(Map<String, List<String>> indexes) {
        this.indexes = indexes;
    }

    public String getConflict_policy() {
        return conflict_policy;
    }

    public void setConflict_policy(String conflict_policy) {
        this.conflict_policy = conflict_policy;
    }

    public Map<String, SupportedObjectDto> getOperations() {
        return operations;
    }

    public void setOperations(Map<String, SupportedObjectDto> operations) {
        this.operations = operations;
    }

}
