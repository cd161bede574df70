/*
 * Describes how an object marks records as soft-deleted: the field name plus the values meaning
 * deleted and active.
 */
package com.solvavo.middleware.objservices.runtime.metadata;

public class SoftDeleteFieldObject {
    private String softDeleteFieldName = "";
    /**
     * When non-null, isRowDeleted compares against this value alone; when null, any value
     * differing from activeValue counts as deleted, so at least one of the two must be set.
     */
    private String deletedValue;
    private String activeValue;

    /**
     * @return the SoftDeleteFieldName
     */
    public String getSoftDeleteFieldName() {
        return softDeleteFieldName;
    }

    /**
     * @param softDeleteName the SoftDeleteFieldName to set
     */
    public void setSoftDeleteFieldName(String softDeleteName) {
        this.softDeleteFieldName = softDeleteName;
    }

    public String getDeletedValue() {
        return deletedValue;
    }

    public void setDeletedValue(String deletedVal) {
        this.deletedValue = deletedVal;
    }

    public String getActiveValue() {
        return activeValue;
    }

    public void setActiveValue(String activeVal) {
        this.activeValue = activeVal;
    }

}
