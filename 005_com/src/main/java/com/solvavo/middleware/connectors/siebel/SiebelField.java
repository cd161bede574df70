/*
 * Mutable value object for one named record field, with all state in public fields: a scalar
 * value, or for multi-valued fields a list of records or a single record, plus type, length and
 * status flags. Constructors fill progressively more of the fields. toString renders name=value
 * and marks multi-valued content with a trailing asterisk.
 */
package com.solvavo.middleware.connectors.siebel;

import java.util.List;

public class SiebelField {
    public String name;
    public String value;
    /**
     * Records of a multi-valued field; toString shows this list in preference to record whenever
     * it is non-null.
     */
    public List<SiebelRecord> mValue;
    public SiebelRecord record;
    public boolean isMultiValued;
    public String multiValuedGroup;
    public String type;
    public String length;
    public boolean isCalculated;
    public boolean isRequired;
    public boolean isReadonly;
    public boolean isInactive;
    public boolean isHidden;

    public SiebelField() {
    }

    public SiebelField(String name) {
        this.name = name;
    }

    public SiebelField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Sets every field except record, which stays null until assigned directly.
     */
    public SiebelField(String name, String value, List<SiebelRecord> mValue, boolean isMultiValued,
            String multiValuedGroup, String type, String length, boolean isCalculated, boolean isRequired,
            boolean isReadonly, boolean isInactive, boolean isHidden) {
        this.name = name;
        this.value = value;
        this.mValue = mValue;
        this.isMultiValued = isMultiValued;
        this.multiValuedGroup = multiValuedGroup;
        this.type = type;
        this.length = length;
        this.isCalculated = isCalculated;
        this.isRequired = isRequired;
        this.isReadonly = isReadonly;
        this.isInactive = isInactive;
        this.isHidden = isHidden;
    }

    public String toString() {
        // For a multi-valued field the value string is ignored. For example, name Phone with
        // mValue null and record R gives "Phone=R*", and an empty list gives "Phone=[]*".
        return name + "=" + (isMultiValued ? (mValue != null ? mValue : record) + "*" : value);
    }
}
