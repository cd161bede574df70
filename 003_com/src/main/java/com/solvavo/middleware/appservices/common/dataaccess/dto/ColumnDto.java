/*
 * Holds the description of one table column, bound to the XML root element "Fields" through its
 * fields and read from JSON with unknown properties ignored. Besides plain accessors, it renders
 * the column as a lowercased, optionally table-qualified SQL reference through the two toString
 * methods. Two instances count as the same column by mapping id, falling back to source field name
 * or name when a mapping id is 0. createable, updateable and nullable start true; the other flags
 * start false.
 */
package com.solvavo.middleware.appservices.common.dataaccess.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.wellato.mobilefabric.util.EqualsHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is a DTO that holds information about a column in a table.
 * By Default createable and updateable is assigned as True.
 */
@XmlRootElement(name = "Fields")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnDto {

    /**
     * Logical name: it becomes the quoted alias in toString(0) and the last fallback key in
     * equals.
     */
    private String name;
    private String description;
    private String datatype;
    private JSONObject metadata;
    private boolean hasIndex;
    private boolean hasTranslation;
    private boolean primaryKey;
    private boolean auditColumn;
    /**
     * Columns count as nullable unless setNullable(false) is called.
     */
    private boolean nullable = true;
    private String table;
    /**
     * Physical field name: the toString methods lowercase it and call it without a null check, so
     * it must be set before rendering.
     */
    private String sourceFieldName;
    private String operationType;
    /**
     * The value 0 means no mapping id, and equals then tries the source field name or the name
     * instead.
     */
    private int fieldMappingId;
    /**
     * Starts as an empty set so addProperty works on a new instance; setProperties replaces it
     * with the caller's own set reference.
     */
    private Set<UIPropertyDto> properties = new HashSet<UIPropertyDto>();
    private int entityPageTemplateId;
    private int uiSequence;
    private boolean nameField;
    private boolean custom;
    private String defaultValue;
    private boolean createable = true;
    private boolean updateable = true;
    private String displayName;
    private boolean customizable;
    private List<PicklistValueDto> picklistValues;
    private int length;
    private Map<String, String> fieldProperties;
    private String sourceDatatype;
    private List<EnumValueDto> enumValues;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public List<PicklistValueDto> getPicklistValues() {
        return picklistValues;
    }

    public void setPicklistValues(List<PicklistValueDto> picklistValues) {
        this.picklistValues = picklistValues;
    }

    public boolean isCustomizable() {
        return customizable;
    }

    public void setCustomizable(boolean customizable) {
        this.customizable = customizable;
    }

    /**
     * Sets both flags to true again, matching their field initialisers, so a new column may be
     * created and updated by default.
     */
    public ColumnDto() {
        this.createable = Boolean.TRUE;
        this.updateable = Boolean.TRUE;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public int getUiSequence() {
        return uiSequence;
    }

    public void setUiSequence(int uiSequence) {
        this.uiSequence = uiSequence;
    }

    public int getEntityPageTemplateId() {
        return entityPageTemplateId;
    }

    public void setEntityPageTemplateId(int entityPageTemplateId) {
        this.entityPageTemplateId = entityPageTemplateId;
    }

    public Set<UIPropertyDto> getProperties() {
        return properties;
    }

    /**
     * Adds to whatever set is current, so it fails after setProperties(null); the HashSet drops a
     * property its own equality already finds present.
     */
    public void addProperty(UIPropertyDto property) {
        this.properties.add(property);
    }

    public void setProperties(Set<UIPropertyDto> properties) {
        this.properties = properties;
    }

    public int getFieldMappingId() {
        return fieldMappingId;
    }

    public void setFieldMappingId(int fieldMappingId) {
        this.fieldMappingId = fieldMappingId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public boolean isHasIndex() {
        return hasIndex;
    }

    public void setHasIndex(boolean hasIndex) {
        this.hasIndex = hasIndex;
    }

    public boolean isHasTranslation() {
        return hasTranslation;
    }

    public void setHasTranslation(boolean hasTranslation) {
        this.hasTranslation = hasTranslation;
    }

    public void setSourceFieldName(String sourceFieldName) {
        this.sourceFieldName = sourceFieldName;
    }

    public String getSourceFieldName() {
        return this.sourceFieldName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * Stores the argument as given despite the parameter name, so passing true makes the column
     * nullable.
     */
    public void setNullable(boolean isNotNull) {
        this.nullable = isNotNull;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    @Override
    public String toString() {
        // Table-qualified when table is set, both parts lowercased: table "Orders" and source
        // "OrderId" give orders.orderid, and with a null table just orderid.
        return table != null ? table.toLowerCase() + "." + getSourceFieldName().toLowerCase()
                : getSourceFieldName().toLowerCase();
    }

    /**
     * Mode 0 quotes both parts and appends the unlowercased name as alias, e.g. "orders"."orderid"
     * AS "orderId", but drops the alias when table is null. Mode 1 gives the same reference
     * without the alias. Any other mode matches toString().
     */
    public String toString(int mode) {
        if (mode == 0)
            return table != null ? "\"" + table.toLowerCase() + "\"" + "." + "\""
                    + getSourceFieldName().toLowerCase() + "\"" + " AS " + "\"" + getName() + "\""
                    : "\"" + getSourceFieldName().toLowerCase() + "\"";
        else if (mode == 1)
            return table != null ? "\"" + table.toLowerCase() + "\"" + "." + "\""
                    + getSourceFieldName().toLowerCase() + "\""
                    : "\"" + getSourceFieldName().toLowerCase() + "\"";
        else
            return table != null ? table.toLowerCase() + "." + getSourceFieldName().toLowerCase()
                    : getSourceFieldName().toLowerCase();
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isAuditColumn() {
        return auditColumn;
    }

    public void setAuditColumn(boolean auditColumn) {
        this.auditColumn = auditColumn;
    }

    public boolean isNameField() {
        return nameField;
    }

    public void setNameField(boolean isNameField) {
        this.nameField = isNameField;
    }

    public boolean isCreateable() {
        return createable;
    }

    public void setCreateable(boolean createable) {
        this.createable = createable;
    }

    public boolean isUpdateable() {
        return updateable;
    }

    public void setUpdateable(boolean updateable) {
        this.updateable = updateable;
    }

    /**
     * Each instance hashes to 0, so hash-based collections of columns fall back to equals within
     * one bucket.
     */
    @Override
    public int hashCode() {
        // Equals can match columns that differ in mapping id, source field name or name, so the
        // hash uses none of them and equal columns always hash alike.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // A non-null result from the helper decides the outcome on its own; only null continues to
        // the field comparison below.
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (preCheck != null) {
            return preCheck;
        }
        ColumnDto other = (ColumnDto) obj;
        // Fallbacks apply only when either side lacks a mapping id. For example, this id 0 with
        // source "cust_id" and other id 7 with source "cust_id" gives true. The name is compared
        // only when a source field name is empty on at least one side.
        if (this.fieldMappingId == 0 || other.fieldMappingId == 0) {
            if (StringUtils.isNotEmpty(this.sourceFieldName) && this.sourceFieldName.equals(other.sourceFieldName)) {
                // Without a mapping id on one side, a matching source field name is enough
                return true;
            }
            else if ((StringUtils.isEmpty(this.sourceFieldName) || StringUtils.isEmpty(other.sourceFieldName))
                    && this.name != null && this.name.equals(other.name)) {
                // Without a source field name to compare, fall back to the name
                return true;
            }
        }
        // When neither fallback matched, or both ids are non-zero, only ids decide. Ids 5 and 5
        // are equal even if names differ. Two columns with id 0 and different non-empty source
        // names reach here as 0 == 0 and compare equal.
        return (this.fieldMappingId == other.fieldMappingId);
    }

    public Map<String, String> getFieldProperties() {
        return fieldProperties;
    }

    public void setFieldProperties(Map<String, String> fieldProperties) {
        this.fieldProperties = fieldProperties;
    }

    /**
     * @param sourceDatatype the sourceDatatype to set
     */
    public void setSourceDatatype(String sourceDatatype) {
        this.sourceDatatype = sourceDatatype;
    }

    /**
     * @return the sourceDatatype
     */
    public String getSourceDatatype() {
        return sourceDatatype;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    /**
     * Keeps the caller's JSONObject reference, so later changes to that object show through
     * getMetadata.
     */
    public void setMetadata(JSONObject jsonObject) {
        this.metadata = jsonObject;
    }

    public List<EnumValueDto> getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(List<EnumValueDto> enumValues) {
        this.enumValues = enumValues;
    }
}
