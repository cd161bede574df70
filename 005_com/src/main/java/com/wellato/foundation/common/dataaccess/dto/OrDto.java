/*
 * Logical OR of two criteria, rendered as (left OR right).
 */
package com.wellato.foundation.common.dataaccess.dto;

public class OrDto extends LogicGroupDto {

	public OrDto(CriteriaDto left, CriteriaDto right) {
		super("OR", left, right);
	}
}
