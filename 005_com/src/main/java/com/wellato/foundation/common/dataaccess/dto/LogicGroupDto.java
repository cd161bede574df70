/*
 * Base for a binary logical combination of two criteria: a subclass supplies the operator word,
 * and both renderings wrap left, operator and right in parentheses so nested groups keep their
 * grouping.
 */
package com.wellato.foundation.common.dataaccess.dto;

public abstract class LogicGroupDto extends CriteriaDto {

	private CriteriaDto left;
	private String operator;
	private CriteriaDto right;

	public CriteriaDto getLeftCriteria() {
		return left;
	}

	public String getOperator() {
		return operator;
	}

	public CriteriaDto getRightCriteria() {
		return right;
	}

	public LogicGroupDto(String operator, CriteriaDto left, CriteriaDto right) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	/**
	 * A null side renders as empty, e.g. (a = 1 OR ) when right is null and left renders as a = 1.
	 */
	public String toString() {
		return "(" + ((left != null) ? left.toString() : "") + " " + operator + " "
				+ ((right != null) ? right.toString() : "") + ")";
	}

	@Override
	public String toString(int mode) {
		return "(" + ((left != null) ? left.toString(mode) : "") + " " + operator + " "
				+ ((right != null) ? right.toString(mode) : "") + ")";
	}
}
