package com.solvavo.middleware.appservices.common.dataaccess.dto;

import com.wellato.mobilefabric.util.EqualsHelper;

/**
 * This class is a DTO that holds the value of picklist_values
 */

public class PicklistValueDto extends AbstractValueDto {

    private int id;
    private String validFor;
    private int fieldMappingId;
    /**
     * Picklist values are active unless set otherwise; setActive(null) keeps this default.
     */
    private boolean active = Boolean.TRUE;
    private int sequenceId;

    /**
     * no-arg constructor
     */
    public PicklistValueDto() {
    }

    /**
     * 
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * 
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the validFor
     */
    public String getValidFor() {
        return validFor;
    }

    /**
     * @param validFor
     *            the validFor to set
     */
    public void setValidFor(String validFor) {
        this.validFor = validFor;
    }

    /**
     * 
     * @return fieldMappingId
     */
    public int getFieldMappingId() {
        return fieldMappingId;
    }

    /**
     * 
     * @param fieldMappingId
     *            the fieldMappingId to set
     */
    public void setFieldMappingId(int fieldMappingId) {
        this.fieldMappingId = fieldMappingId;
    }

    /**
     * 
     * @return active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * 
     * @param active
     *            active to set; null leaves the current value
     */
    public void setActive(Boolean active) {
        if (active != null) {
            this.active = active;
        }
    }

    /**
     * 
     * @return the sequenceId
     */
    public int getSequenceId() {
        return sequenceId;
    }

    /**
     * @param sequenceId
     *            the sequenceId to set
     */
    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals: active, default flag, id, label, validFor and value;
        // fieldMappingId and sequenceId affect neither.
        return EqualsHelper.buildHashCode(this.isActive(), this.isDefaultValue(), this.id, this.getLabel(),
                this.validFor, this.getValue());
    }

    @Override
    public boolean equals(Object obj) {
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (preCheck != null) {
            return preCheck;
        }
        PicklistValueDto other = (PicklistValueDto) obj;
        // Two entries that differ only in fieldMappingId or sequenceId are considered equal.
        return EqualsHelper.checkEquals(true, this.isActive(), other.isActive(), this.isDefaultValue(), other.isDefaultValue(),
                this.id, other.id, this.getLabel(), other.getLabel(), this.validFor, other.validFor, this.getValue(),
                other.getValue());
    }

    @Override
    public String toString() {
        return "PicklistValueDto [value=" + getValue() + "]";
    }
}
