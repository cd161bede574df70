package com.solvavo.middleware.appservices.common.dataaccess.dto;

import com.wellato.mobilefabric.util.EqualsHelper;

/**
 * This class is a DTO that holds the value of enum as well the description of each enum field.
 */
public class EnumValueDto extends AbstractValueDto {

    public EnumValueDto() {

    }

    @Override
    public int hashCode() {
        // Default flag, label and value make up both the hash and equality, so they stay
        // consistent.
        return EqualsHelper.buildHashCode(this.isDefaultValue(), this.getLabel(), this.getValue());
    }

    @Override
    public boolean equals(Object obj) {
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (preCheck != null) {
            return preCheck;
        }
        EnumValueDto other = (EnumValueDto) obj;
        // The leading true is passed to EqualsHelper.checkEquals before the compared pairs of
        // default flag, label and value.
        return EqualsHelper.checkEquals(true, this.isDefaultValue(), other.isDefaultValue(), this.getLabel(),
                other.getLabel(), this.getValue(), other.getValue());
    }

    @Override
    public String toString() {
        return "EnumValueDto [value=" + getValue() + "]";
    }
}
