/*
 * Describes one column for the metadata DTOs. JAXB binds it to XML as a Fields element through its
 * fields, and Jackson binds it to JSON while skipping unknown properties. Beyond plain accessors,
 * it renders the column as a lowercased, optionally quoted SQL-style reference. It also defines
 * equality by field mapping id, falling back to source field name or name when either column is
 * unmapped. Nullability and the create and update permissions start true; all other flags start
 * false and numbers start at zero.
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

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "Fields")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnDto {
    private String           name;
    private String           description;
    private String           datatype;
    /**
     * Free-form field metadata held as a json-lib object; the local metadata DAO fills it from
     * FieldMetadata when that metadata is present.
     */
    private JSONObject       metadata;
    private boolean          hasIndex;
    private boolean          hasTranslation;
    private boolean          primaryKey;
    private boolean          auditColumn;
    /**
     * Columns are nullable unless set otherwise; the DAO overwrites this value from the field
     * metadata.
     */
    private boolean          nullable             = true;
    private String           table;
    private String           sourceFieldName;
    private String           operationType;
    /**
     * Zero means the column has no field mapping, and equals then tries the source field name and
     * the name before comparing ids.
     */
    private int              fieldMappingId;

    /**
     * Starts as an empty set so that addProperty works without a prior setProperties call; whether
     * two properties count as duplicates depends on UIPropertyDto's own equality.
     */
    private Set<UIPropertyDto> properties           = new HashSet<UIPropertyDto>();
    private int               entityPageTemplateId;
    private int               uiSequence;
    private boolean          nameField;
    private boolean          custom;
    private String           defaultValue;
    /**
     * Both permissions default to true, and the no-argument constructor sets them to true again.
     */
    private boolean          createable           = true;
    private boolean          updateable           = true;
    private String           displayName;
    private boolean          customizable;
    private List<PicklistValueDto> picklistValues;
    private int              length;
    private Map<String, String> fieldProperties;
    private String sourceDatatype;
    private boolean          unique;
    /**
     * Read-only flags of the older object-data API, filled only where serialized metadata carries
     * them (JAXB binds the field, Jackson infers the mutator from the getter); otherwise false and
     * 0, and a data provider id of 0 means the query's own provider.
     */
    private boolean          foreignKey;
    private int              dataProviderId;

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
        return this.customizable;
    }

    public void setCustomizable(boolean customizable) {
        this.customizable = customizable;
    }

    /**
     * Boolean.TRUE is auto-unboxed, so both permission flags are true after construction until a
     * setter changes them.
     */
    public ColumnDto() {
        super();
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
     * Adds to whichever set is current, so after setProperties it modifies the set the caller
     * passed in.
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
        return sourceFieldName;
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
        return this.datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * The argument is stored unchanged as the nullable flag: passing true makes the column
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

    /**
     * Joins the lowercased table and source field name with a dot. For example, table Orders with
     * source field ORDER_ID gives orders.order_id; with no table, the result is just order_id.
     */
    @Override
    public String toString() {
        return ((table != null ? (table.toLowerCase() + ".") : "") + getSourceFieldName().toLowerCase());
    }

    /**
     * With table Orders, source field ORDER_ID and name OrderId, mode 0 yields "orders"."order_id"
     * AS "OrderId", keeping the alias's case, and mode 1 yields "orders"."order_id". Without a
     * table, both modes give "order_id" with no alias.
     */
    public String toString(int mode) { // 0: quoted column with alias, 1: quoted column, default: unquoted column
        if (mode == 0) {
            return ((table != null
                    ? "\"" + table.toLowerCase() + "\".\"" + getSourceFieldName().toLowerCase() + "\" AS \""
                            + getName() + "\""
                    : "\"" + getSourceFieldName().toLowerCase() + "\""));
        } else if (mode == 1) {
            return ((table != null
                    ? ("\"" + table.toLowerCase() + "\".\"" + getSourceFieldName().toLowerCase() + "\"")
                    : "\"" + getSourceFieldName().toLowerCase() + "\""));
        }
        // Any mode other than 0 or 1 gives the same text as toString().
        return ((table != null ? (table.toLowerCase() + ".") : "") + getSourceFieldName().toLowerCase());
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isForeignKey() {
        return foreignKey;
    }

    public int getDataProviderId() {
        return dataProviderId;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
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
        return this.createable;
    }

    public void setCreateable(boolean createable) {
        this.createable = createable;
    }

    public boolean isUpdateable() {
        return this.updateable;
    }

    public void setUpdateable(boolean updateable) {
        this.updateable = updateable;
    }

    @Override
    public int hashCode() {
        // Equals can match columns that differ in mapping id, source field name or name, so the
        // hash uses none of them and equal columns always hash alike.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // A non-null answer from the helper decides the result outright; only a null lets the
        // ColumnDto comparison below run, so the cast follows it.
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (preCheck != null) {
            return preCheck;
        }

        ColumnDto other = (ColumnDto) obj;

        // When either side is unmapped, a shared non-empty source field name matches first.
        // Failing that, equal non-null names match only if either side's source field name is
        // empty.
        if (this.fieldMappingId == 0 || other.fieldMappingId == 0) {

            if (StringUtils.isNotEmpty(this.sourceFieldName) && this.sourceFieldName.equals(other.sourceFieldName)) {
                return true;
            }
            if ((StringUtils.isEmpty(this.sourceFieldName) || StringUtils.isEmpty(other.sourceFieldName))
                    && this.name != null && this.name.equals(other.name)) {
                return true;
            }
        }

        // Otherwise the mapping ids decide. Ids 5 and 5 are equal whatever the names; ids 5 and 0
        // with source names ORDER_ID and CUSTOMER_ID are not, because neither name check matched.
        return (this.fieldMappingId == other.fieldMappingId);
    }
    
    public Map<String, String> getFieldProperties() {
        return fieldProperties;
    }

    public void setFieldProperties(Map<String, String> fieldProperties) {
        this.fieldProperties = fieldProperties;
    }

	   public String getSourceDatatype() {
			return sourceDatatype;
	   }
	
		public void setSourceDatatype(String sourceDatatype) {
			this.sourceDatatype = sourceDatatype;
	   }
           
        public JSONObject getMetadata() {
            return this.metadata;
        }
        
        public void setMetadata(JSONObject jsonObject) {
            this.metadata = jsonObject;
        }
}
