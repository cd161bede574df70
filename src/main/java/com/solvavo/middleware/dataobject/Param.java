package com.solvavo.middleware.dataobject;

import java.io.Serializable;

/**
 * One named value of a Result, Dataset or Record: the name, the value as text, its data type
 * ("string", "int", "boolean", "collection"...), an optional format with its format value, and an
 * optional object form of the value for callers that keep a non-text value.
 */
public class Param implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String STRING_TYPE = "string";

    private String name;
    private String value;
    private String type = STRING_TYPE;
    private String format;
    private String formatValue;
    private Object objectValue;
    private boolean objectSet;
    /** Comma-separated access types of a backend field, e.g. "editable" or "readonly,calculated". */
    private String accessType = "";

    public Param() {
    }

    public Param(String name, String value) {
        this(name, value, STRING_TYPE);
    }

    public Param(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public Param(String name, String value, String type, String format, String formatValue) {
        this(name, value, type);
        this.format = format;
        this.formatValue = formatValue;
    }

    public Param(String name, String value, String type, String format, String formatValue, String accessType) {
        this(name, value, type, format, formatValue);
        this.accessType = accessType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(String formatValue) {
        this.formatValue = formatValue;
    }

    /**
     * The value in object form, as given to setObjectValue (null when none was set).
     */
    public Object getObjectValue() {
        return objectValue;
    }

    public void setObjectValue(Object objectValue) {
        this.objectValue = objectValue;
        this.objectSet = true;
    }

    /**
     * True once setObjectValue was called, even with null.
     */
    public boolean isObjectSet() {
        return objectSet;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    /**
     * A copy with the same fields; the object value itself is shared, not cloned.
     */
    public Param getCopy() {
        Param copy = new Param(name, value, type);
        copy.format = format;
        copy.formatValue = formatValue;
        copy.objectValue = objectValue;
        copy.objectSet = objectSet;
        copy.accessType = accessType;
        return copy;
    }

    @Override
    public String toString() {
        return "Param [name=" + name + ", value=" + value + ", type=" + type + "]";
    }
}
