/*
 * Groups two conditions by handing LogicGroupDto the keyword "AND" and both conditions.
 */
package com.wellato.foundation.common.dataaccess.dto;

/**
 * Both conditions must hold.
 */
public class AndDto extends LogicGroupDto {

    public AndDto(CriteriaDto left, CriteriaDto right) {
        super("AND", left, right);
    }
}
