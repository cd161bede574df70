package com.solvavo.middleware.objservices.metadata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Object metadata bean; every setter stores the given reference as is and every getter returns it,
 * so callers share the same lists and maps.
 */
public class ObjectDto extends ActionDto implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for ObjectDto
	 * 
	 * @param action
	 */
	public ObjectDto(String action) {
		super(action);
	}

	/**
	 * Constructor for ObjectDto
	 * 
	 * @param action
	 * @param name
	 */
	public ObjectDto(String action, String name) {
		// Delegates to the single-argument constructor so the action reaches the superclass before
		// the name is set.
		this(action);
		this.name = name;
	}

	/**
	 * Name of the object.
	 */
	private String name;

	/**
	 * List containing backend field names that make up primary key for the
	 * object. If it is a composite key, list will have more than one key
	 * field(s)
	 */
	private List<String> key;

	/**
	 * Map containing key-value pair as key for unique keys of the object. Key
	 * is unique key name and value is list of fields that make the unique key
	 */
	private Map<String, List<String>> unique_keys;

	/**
	 * Whether the object is available offline.
	 */
	private boolean offline;

	/**
	 * Group to which object belongs.
	 */
	private String object_group;

	/**
	 * Storage used for the object's data.
	 */
	private String storage;

	/**
	 * Cache timeout of the object.
	 */
	private long cache_timeout;

	/**
	 * Field used to mark records as soft deleted.
	 */
	private String softdelete_field;

	/**
	 * Fields listed here are held as given; no validation or defaulting is applied to any of them.
	 */
	private List<String> duplicate_check_fields;

	private String delta_context_field;

	/**
	 * Stays null until set; getters return null rather than an empty list.
	 */
	private List<FieldDto> fields;

	private List<RelationshipDto> relationships;

	private DeleteKeys delete_keys;

	/**
	 * Index name mapped to the list of fields it covers, in the same shape as unique_keys.
	 */
	private Map<String, List<String>> indexes;

	private String conflict_policy;

	/**
	 * Keyed by operation name; null until set.
	 */
	private Map<String, SupportedObjectDto> operations;

	/**
	 * Returns the object name
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the object name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the key
	 */
	public List<String> getKey() {
		return key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(List<String> key) {
		this.key = key;
	}

	/**
	 * @return the unique_keys
	 */
	public Map<String, List<String>> getUnique_keys() {
		return unique_keys;
	}

	/**
	 * @param unique_keys the unique_keys to set
	 */
	public void setUnique_keys(Map<String, List<String>> unique_keys) {
		this.unique_keys = unique_keys;
	}

	/**
	 * @return the offline
	 */
	public boolean isOffline() {
		return offline;
	}

	/**
	 * @param offline the offline to set
	 */
	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	/**
	 * @return the object_group
	 */
	public String getObject_group() {
		return object_group;
	}

	/**
	 * @param object_group the object_group to set
	 */
	public void setObject_group(String object_group) {
		this.object_group = object_group;
	}

	/**
	 * @return the storage
	 */
	public String getStorage() {
		return storage;
	}

	/**
	 * @param storage the storage to set
	 */
	public void setStorage(String storage) {
		this.storage = storage;
	}

	/**
	 * @return the cache_timeout
	 */
	public long getCache_timeout() {
		return cache_timeout;
	}

	/**
	 * @param cache_timeout the cache_timeout to set
	 */
	public void setCache_timeout(long cache_timeout) {
		this.cache_timeout = cache_timeout;
	}

	/**
	 * @return the softdelete_field
	 */
	public String getSoftdelete_field() {
		return softdelete_field;
	}

	/**
	 * @param softdelete_field the softdelete_field to set
	 */
	public void setSoftdelete_field(String softdelete_field) {
		this.softdelete_field = softdelete_field;
	}

	/**
	 * @return the duplicate_check_fields
	 */
	public List<String> getDuplicate_check_fields() {
		return duplicate_check_fields;
	}

	/**
	 * @param duplicate_check_fields the duplicate_check_fields to set
	 */
	public void setDuplicate_check_fields(List<String> duplicate_check_fields) {
		this.duplicate_check_fields = duplicate_check_fields;
	}

	/**
	 * @return the delta_context_field
	 */
	public String getDelta_context_field() {
		return delta_context_field;
	}

	/**
	 * @param delta_context_field the delta_context_field to set
	 */
	public void setDelta_context_field(String delta_context_field) {
		this.delta_context_field = delta_context_field;
	}

	/**
	 * @return the fields
	 */
	public List<FieldDto> getFields() {
		return fields;
	}

	/**
	 * @param fields the fields to set
	 */
	public void setFields(List<FieldDto> fields) {
		this.fields = fields;
	}

	/**
	 * @return the relationships
	 */
	public List<RelationshipDto> getRelationships() {
		return relationships;
	}

	/**
	 * @param relationships the relationships to set
	 */
	public void setRelationships(List<RelationshipDto> relationships) {
		this.relationships = relationships;
	}

	/**
	 * @return the delete_keys
	 */
	public DeleteKeys getDelete_keys() {
		return delete_keys;
	}

	/**
	 * @param delete_keys the delete_keys to set
	 */
	public void setDelete_keys(DeleteKeys delete_keys) {
		this.delete_keys = delete_keys;
	}

	/**
	 * @return the indexes
	 */
	public Map<String, List<String>> getIndexes() {
		return indexes;
	}

	/**
	 * @param indexes the indexes to set
	 */
	public void setIndexes(Map<String, List<String>> indexes) {
		this.indexes = indexes;
	}

	/**
	 * @return the conflict_policy
	 */
	public String getConflict_policy() {
		return conflict_policy;
	}

	/**
	 * @param conflict_policy the conflict_policy to set
	 */
	public void setConflict_policy(String conflict_policy) {
		this.conflict_policy = conflict_policy;
	}

	/**
	 * @return the operations
	 */
	public Map<String, SupportedObjectDto> getOperations() {
		return operations;
	}

	/**
	 * @param operations the operations to set
	 */
	public void setOperations(Map<String, SupportedObjectDto> operations) {
		this.operations = operations;
	}

}
