/*
 * A mutable holder for one configuration-table row: name, value, optional type and last update
 * time, set and read through plain accessors with no checks or defaults, so each field stays null
 * until it is set.
 */
package com.wellato.middleware.dbcommons.entity;

import java.sql.Timestamp;

/**
 * A setting kept in a configuration table (prop_name, prop_value, prop_type, updated_date).
 */
public class DatabaseProperties {

    private String propertyName;
    private String propertyValue;
    private String propertyType;
    /**
     * The updated_date of the row, usable for comparing which settings changed since an earlier
     * read.
     */
    private Timestamp lastUpdatedTime;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    /**
     * For example "CustomLogger" for logger levels; may be null.
     */
    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public Timestamp getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(Timestamp lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }
}
