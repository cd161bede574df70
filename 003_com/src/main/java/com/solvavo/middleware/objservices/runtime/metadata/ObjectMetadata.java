/*
 * Mutable holder of what is known about one object: its fields, keys, indexes, relationships,
 * soft-delete and delta settings, conflict handling, child objects and workflow fields. Setters
 * store the given reference and getters return the live collections, so a caller that changes a
 * returned map or list changes this metadata. The ApplicationMetadata is fixed at construction,
 * while the child map and workflow list are final and are filled through putChildObjectMetadata
 * and addWorkflowField. ConflictResolvingHandler reads the soft-delete settings from here to
 * decide whether a backend record is deleted.
 */
package com.solvavo.middleware.objservices.runtime.metadata;

import com.solvavo.middleware.objservices.metadata.RelationshipDto;
import com.solvavo.middleware.objservices.metadata.SupportedObjectDto;
import com.solvavo.middleware.objservices.runtime.ConflictResolver;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.builder.UploadRowStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class holds all the metadata for a particular object
 */
public class ObjectMetadata {
    /**
     * Name of the object
     */
    private String name;
    /* Field metadata of all the fields of this object */
    private Map<String, FieldMetadata> fieldMetadataMap = new HashMap<String, FieldMetadata>();
    /*
     * This will have list of params possible for this object
     */
    private Map<String, String> objectParamMap = new HashMap<String, String>();
    /*
     * This specifies whether a particular object is available offline or not
     */
    private boolean isOffline;
    /*
     * object id
     */
    private String id;
    /**
     * objectGroup name
     */
    private List<String> objectGroups = new ArrayList<>();
    /**
     * Primary Key(s) for this object.
     */
    private List<String> primaryKeys = new ArrayList<String>();
    /**
     * First level soft delete object
     */
    private SoftDeleteFieldObject softDeleteFieldObj;
    /**
     * delta context object
     */
    private DeltaContextFieldObject deltaContextfieldObj;

    /*
     * Object and parent-child relationship meta data
     */
    private List<RelationshipDto> relationshipMetadata = new ArrayList< >();

    /**
     * Starts empty and is replaced wholesale by setParentChildList.
     */
    private List< ParentChildType > parentChildList = new ArrayList< >();

    /**
     * Unique Keys for this object.
     */
    private Map< String, List<String> > uniqueKeys = null;

    /**
     * Indexes for this object.
     */
    private Map< String, List<String> > indexes = null;
    /**
     * Resolver and upload strategy for this object, both set from outside; each stays null until
     * its setter runs.
     */
    private ConflictResolver conflictResolver;
    private UploadRowStrategy uploadRowStrategy;
    
    private String nextdownloadableObjId;

    private com.solvavo.middleware.registry.vo.Object serviceDefObject;

    /**
     * Fixed in the only constructor, so every instance is tied to one application metadata for its
     * lifetime.
     */
    private final ApplicationMetadata appMetadata;

    /**
     * Child object metadata keyed by object name; putting the same name twice keeps the last
     * entry.
     */
    private final Map<String, ObjectMetadata> childObjectMetadata = new HashMap<>();

    private Map<String, SupportedObjectDto> supportedObjectHierarchy = new HashMap<>();

    /**
     * Keeps the order of addWorkflowField calls, and getWorkflowField returns the first one added.
     */
    private final List<FieldMetadata> workflowFields = new ArrayList<>();

    public ObjectMetadata(ApplicationMetadata appMetadata){
        this.appMetadata = appMetadata;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the fieldMetadtaMap
     */
    public Map<String, FieldMetadata> getFieldMetadataMap() {
        return fieldMetadataMap;
    }

    /**
     * @param filedMetadtaMap the fieldMetadtaMap to set
     */
    public void setFieldMetadtaMap(Map<String, FieldMetadata> filedMetadtaMap) {
        // Replaces the map reference, so later changes made through the passed map show up here.
        this.fieldMetadataMap = filedMetadtaMap;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return list of object groups names
     */
    public List<String> getObjectGroupName(){
        return this.objectGroups;
    }

    /**
     * @param objectGroupName the list of object group names
     */
    public void setObjectGroupName(List<String> objectGroupName){
        // Stores the given list itself rather than a copy.
        this.objectGroups = objectGroupName;
    }

    public List<String> getPrimaryKeys() {
        return primaryKeys;
    }

    /**
     * The list set here is the one addPrimaryKey appends to, so it must accept additions if keys
     * are added later.
     */
    public void setPrimaryKeys(List<String> primaryKeys) {
        this.primaryKeys = primaryKeys;
    }

    public void addPrimaryKey(String key) {
        this.primaryKeys.add(key);
    }

    public Map<String, String> getObjectParamMap() {
        return objectParamMap;
    }

    public void setObjectParamMap(Map<String, String> objectParamMap) {
        this.objectParamMap = objectParamMap;
    }

    /**
     * False until setOffline is called.
     */
    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    public SoftDeleteFieldObject getSoftDeleteFieldObj() {
        return softDeleteFieldObj;
    }

    public void setSoftDeleteFieldObj(SoftDeleteFieldObject softDeleteFieldObj) {
        this.softDeleteFieldObj = softDeleteFieldObj;
    }

    /**
     * Null until set; no default object is created, unlike the collections that start empty.
     */
    public DeltaContextFieldObject getDeltaContextfieldObj() {
        return deltaContextfieldObj;
    }

    public void setDeltaContextfieldObj(DeltaContextFieldObject deltaContextfieldObj) {
        this.deltaContextfieldObj = deltaContextfieldObj;
    }

    public List<ParentChildType> getParentChildList() {
        return parentChildList;
    }

    public void setParentChildList(
            List<ParentChildType> parentChildList) {
        this.parentChildList = parentChildList;
    }

    public boolean hasAutogeneratedPk() {
        for (String pk : this.getPrimaryKeys()) {
            if (this.getFieldMetadataMap().get(pk).isAutoGenerated()) {
                return true;
            }
        }
        return false;
    }
    public List<RelationshipDto> getRelationshipMetadata() {
        return relationshipMetadata;
    }

    public void setRelationshipMetadata(
            List<RelationshipDto> relationshipMetadataMap) {
        this.relationshipMetadata = relationshipMetadataMap;
    }

    /**
     * @return the uniqueKeys
     */
    public Map<String, List<String>> getUniqueKeys() {
        // Returns null until setUniqueKeys is called, unlike the collections above that start
        // empty.
        return uniqueKeys;
    }

    /**
     * @param uniqueKeys the uniqueKeys to set
     */
    public void setUniqueKeys(Map<String, List<String>> uniqueKeys) {
        this.uniqueKeys = uniqueKeys;
    }

    /**
     * @return the indexes
     */
    public Map<String, List<String>> getIndexes() {
        // Also null until its setter runs.
        return indexes;
    }

    /**
     * @param indexes the indexes to set
     */
    public void setIndexes(Map<String, List<String>> indexes) {
        this.indexes = indexes;
    }

    public ConflictResolver getConflictResolver() {
        return conflictResolver;
    }

    public void setConflictResolver(ConflictResolver conflictResolver) {
        this.conflictResolver = conflictResolver;
    }

    public UploadRowStrategy getUploadRowStrategy() {
        return uploadRowStrategy;
    }

    public void setUploadRowStrategy(UploadRowStrategy uploadRowStrategy) {
        this.uploadRowStrategy = uploadRowStrategy;
    }

    public String getNextdownloadableObjId() {
        return nextdownloadableObjId;
    }

    public void setNextdownloadableObjId(String nextdownloadableObjId) {
        this.nextdownloadableObjId = nextdownloadableObjId;
    }

    public com.solvavo.middleware.registry.vo.Object getServiceDefObject() {
        return serviceDefObject;
    }

    public void setServiceDefObject(com.solvavo.middleware.registry.vo.Object serviceDefObject) {
        this.serviceDefObject = serviceDefObject;
    }

    public ApplicationMetadata getAppMetadata() {
        return appMetadata;
    }

    public Map<String, ObjectMetadata> getChildObjectMetadata() {
        return childObjectMetadata;
    }

    public void putChildObjectMetadata(String objectName,
                                                  ObjectMetadata childObjectMeta) {
        // Adds to or overwrites the entry for objectName in the final child map.
        this.childObjectMetadata.put(objectName, childObjectMeta);
    }

    /**
     * Starts as an empty map and may be replaced wholesale by the setter.
     */
    public Map<String, SupportedObjectDto> getSupportedObjectHierarchy() {
        return supportedObjectHierarchy;
    }

    public void setSupportedObjectHierarchy(Map<String, SupportedObjectDto> supportedObjectHierarchy) {
        this.supportedObjectHierarchy = supportedObjectHierarchy;
    }

    public void addWorkflowField(FieldMetadata fieldMetadata) {
        this.workflowFields.add(fieldMetadata);
    }

    public List<FieldMetadata> getWorkflowFields() {
        return workflowFields;
    }

    /**
     * Returns null when no workflow field has been added, otherwise the first one, e.g. after
     * adding A then B it returns A.
     */
    public FieldMetadata getWorkflowField() {
        return this.workflowFields.size()>0 ? this.workflowFields.get(0) : null;
    }
}
