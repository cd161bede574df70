package com.solvavo.middleware.appservices.common.dataaccess.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.wellato.mobilefabric.util.EqualsHelper;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One UI property of a column (for example its widget or format) as a name and a value. Columns
 * keep these in a set, so two properties with the same name and value are the same.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UIPropertyDto {

    private String name;
    private String value;

    public UIPropertyDto() {
    }

    public UIPropertyDto(String name, String value) {
        this.name = name;
        this.value = value;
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

    @Override
    public int hashCode() {
        return EqualsHelper.buildHashCode(name, value);
    }

    @Override
    public boolean equals(Object obj) {
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (preCheck != null) {
            return preCheck;
        }
        UIPropertyDto other = (UIPropertyDto) obj;
        return EqualsHelper.checkEquals(true, name, other.name, value, other.value);
    }

    @Override
    public String toString() {
        return "UIPropertyDto [name=" + name + ", value=" + value + "]";
    }
}
