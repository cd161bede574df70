/*
 * A mutable bean that describes one data table or entity: its columns, keys, relationships, flags,
 * owning application and the service ids bound to each operation. JAXB reads and writes its fields
 * directly, and Jackson maps it from JSON while ignoring unknown keys. toString renders the
 * lower-cased source entity name plus alias as a table reference, either quoted or not. equals
 * identifies tables mainly by entity type id and falls back on source entity name or name when
 * either id is 0, so hashCode returns a constant to stay consistent with it.
 */
package com.solvavo.middleware.appservices.common.dataaccess.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.wellato.foundation.common.dataaccess.dto.ChildRelationshipDto;
import com.wellato.mobilefabric.util.EqualsHelper;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * FIELD access makes JAXB bind the private fields themselves, so the getter names below do not
 * affect the XML element names.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableDto {

    /**
     * The setters store the caller's list and map references as given, so later changes to those
     * collections show through this object.
     */
    private List<ColumnDto> columns;
    private String description;
    private boolean custom;
    private String name;
    private String label;
    private boolean updateable;
    private String sourceEntityName;
    /**
     * A value of 0 counts as "no type id" in equals, which then tries name matching before
     * comparing ids.
     */
    private int entityTypeID;
    private String operationType;
    private List<RelationshipDto> relationshipList;
    private List<UniqueKeys> uniqueKeys;
    /**
     * Holds the key column names as a list, while primaryKeyName below holds a single name; the
     * two are set and read independently.
     */
    private List<String> primaryKey;
    /**
     * The single key column of the older object-data API, which keeps one name instead of the
     * primaryKey list.
     */
    private String primaryKeyName;
    private List<ChildRelationshipDto> childRelationshipList;
    private String alias;
    private String displayName;
    private boolean junction;
    private boolean addedStandardFields;
    private boolean metadataObject;
    private boolean uiconfigObject;
    private boolean customizable;
    private boolean defaultEntity;
    private int applicationId;
    private String applicationName;
    private Map<String, String> entityProperties;
    private String dataFilter;
    private String partialUpdateServiceId;

    /**
     * Application id as a string, kept separately from the numeric applicationId field.
     */
    private String appId;

    /**
     * Each of the service id fields (create, update, select and delete, plus
     * partialUpdateServiceId) is a plain string with no validation or defaulting here.
     */
    private String createServiceId;

    private String updateServiceId;

    private String selectServiceId;

    private String deleteServiceId;

    public List<UniqueKeys> getUniqueKeys() {
        return uniqueKeys;
    }

    public void setUniqueKeys(List<UniqueKeys> uniqueKeys) {
        this.uniqueKeys = uniqueKeys;
    }

    public List<RelationshipDto> getRelationshipList() {
        return relationshipList;
    }

    public void setRelationshipList(List<RelationshipDto> relationshipList) {
        this.relationshipList = relationshipList;
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(List<String> primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    public List<ChildRelationshipDto> getChildRelationshipList() {
        return childRelationshipList;
    }

    public void setChildRelationshipList(List<ChildRelationshipDto> childRelationshipList) {
        this.childRelationshipList = childRelationshipList;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCreateServiceId() {
        return createServiceId;
    }

    public void setCreateServiceId(String createServiceId) {
        this.createServiceId = createServiceId;
    }

    public String getUpdateServiceId() {
        return updateServiceId;
    }

    public void setUpdateServiceId(String updateServiceId) {
        this.updateServiceId = updateServiceId;
    }

    public String getSelectServiceId() {
        return selectServiceId;
    }

    public void setSelectServiceId(String selectServiceId) {
        this.selectServiceId = selectServiceId;
    }

    public String getDeleteServiceId() {
        return deleteServiceId;
    }

    public void setDeleteServiceId(String deleteServiceId) {
        this.deleteServiceId = deleteServiceId;
    }

    public boolean isUiconfigObject() {
        return uiconfigObject;
    }

    public void setUiconfigObject(boolean uiconfigObject) {
        this.uiconfigObject = uiconfigObject;
    }

    public boolean isCustomizable() {
        return customizable;
    }

    public void setCustomizable(boolean customizable) {
        this.customizable = customizable;
    }

    public boolean isDefaultEntity() {
        return defaultEntity;
    }

    public void setDefaultEntity(boolean defaultEntity) {
        this.defaultEntity = defaultEntity;
    }

    public boolean isJunction() {
        return junction;
    }

    public void setJunction(boolean junction) {
        this.junction = junction;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the operationType
     */
    public String getOperationType() {
        return operationType;
    }

    /**
     * @param operationType the operationType to set
     */
    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    /**
     * @return the entityTypeID
     */
    public int getEntityTypeID() {
        return entityTypeID;
    }

    /**
     * @param entityTypeID the entityTypeID to set
     */
    public void setEntityTypeID(int entityTypeID) {
        this.entityTypeID = entityTypeID;
    }

    /**
     * @param sourceEntityName the sourceEntityName to set
     */
    public void setSourceEntityName(String sourceEntityName) {
        this.sourceEntityName = sourceEntityName;
    }

    /**
     * @return the sourceEntityName
     */
    public String getSourceEntityName() {
        return sourceEntityName;
    }

    public List<ColumnDto> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnDto> columns) {
        this.columns = columns;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isUpdateable() {
        return updateable;
    }

    public void setUpdateable(boolean updateable) {
        this.updateable = updateable;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        // Example: sourceEntityName "Account" and alias "A" give "account a"; with a null alias
        // only "account" is returned.
        return StringUtils.lowerCase(sourceEntityName) + (alias != null ? " " + getAlias().toLowerCase() : "");
    }

    /**
     * Same modes as ColumnDto.toString(int): 0 and 1 quote the lower-cased source entity name and
     * alias, e.g. "account" "a"; any other mode gives the unquoted form of toString().
     */
    public String toString(int mode) {
        if (mode == 0 || mode == 1) {
            // Each part is lower-cased before it is wrapped in double quotes, and the alias part
            // is added only when the alias is non-null.
            return "\"" + StringUtils.lowerCase(sourceEntityName) + "\""
                    + (alias != null ? " \"" + getAlias().toLowerCase() + "\"" : "");
        }
        // Modes other than 0 and 1, negative values included, fall through to the plain form.
        return toString();
    }

    /**
     * Constant, because equals can match tables that differ in type id, source entity name and name.
     */
    @Override
    public int hashCode() {
        // Every instance shares one hash bucket, so hashed collections of tables are resolved by
        // equals alone.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // A non-null pre-check result decides the outcome directly; only a null result goes on to
        // the field comparison.
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (preCheck != null) {
            return preCheck.booleanValue();
        }

        // The cast assumes obj is a TableDto whenever the pre-check returned null.
        TableDto other = (TableDto)obj;

        // Name matching is tried only when at least one side has no type id. Example: ids 0 and 42
        // with the same source entity name "Account" are equal.
        if (entityTypeID == 0 || other.entityTypeID == 0) {
            // An empty source entity name never matches here, so two tables with empty source
            // names go on to the name check instead.
            if (StringUtils.isNotEmpty(this.sourceEntityName) && this.sourceEntityName.equals(other.sourceEntityName)) {
                return true;
            }
            // The name is compared only when at least one source entity name is null or empty.
            // Example: this table has source "" and name "orders", and the other has source
            // "Orders" and name "orders", so they are equal.
            if ((StringUtils.isEmpty(this.sourceEntityName) || StringUtils.isEmpty(other.sourceEntityName))
                && this.name != null && this.name.equals(other.name)) {
                return true;
            }
        }
        // When both ids are nonzero, only the ids decide and names are ignored, so two tables with
        // id 7 are equal even with different names. When both ids are 0 and neither name check
        // matched, 0 == 0 still returns true.
        return this.entityTypeID == other.entityTypeID;
    }

    /**
     * Uses the get prefix for a boolean; Jackson still takes the property name addedStandardFields
     * from it, and JAXB binds the field directly.
     */
    public boolean getAddedStandardFields() {
        return addedStandardFields;
    }

    public void setAddedStandardFields(boolean addedStandardFields) {
        this.addedStandardFields = addedStandardFields;
    }

    /**
     * @return the isMetadataObject
     */
    public boolean isMetadataObject() {
        return metadataObject;
    }

    /**
     * @param isMetadataObject the isMetadataObject to set
     */
    public void setMetadataObject(boolean isMetadataObject) {
        // The parameter is named isMetadataObject, but it writes the metadataObject field.
        this.metadataObject = isMetadataObject;
    }

    /**
     * @return the applicationId
     */
    public int getApplicationId() {
        return applicationId;
    }

    /**
     * @param applicationId the applicationId to set
     */
    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Returns the stored map itself, so callers that change it change this table's properties.
     */
    public Map<String, String> getEntityProperties() {
        return entityProperties;
    }

    public void setEntityProperties(Map<String, String> entityProperties) {
        this.entityProperties = entityProperties;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(String dataFilter) {
        this.dataFilter = dataFilter;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Read and written on its own, with no link to the create, update, select or delete service
     * ids.
     */
    public String getPartialUpdateServiceId() {
        return partialUpdateServiceId;
    }

    public void setPartialUpdateServiceId(String partialUpdateServiceId) {
        this.partialUpdateServiceId = partialUpdateServiceId;
    }
}
