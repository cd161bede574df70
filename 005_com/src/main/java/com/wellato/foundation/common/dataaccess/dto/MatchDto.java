/*
 * Renders a single comparison between a column and either a literal value or another column as SQL
 * text. The matchType string becomes the operator, except that STARTSWITH, CONTAINS and ENDSWITH
 * are rewritten into LIKE patterns, and marker substrings in the value switch the operator to in
 * or not in. Three renderings share this pipeline: toString passes most literals through the
 * inherited sqlString helper, toString(mode) also turns null comparisons into IS NULL or IS NOT
 * NULL, and toString(boolean) bypasses sqlString entirely. The column must be set before any
 * rendering, since every variant dereferences it without a null check.
 */
package com.wellato.foundation.common.dataaccess.dto;

import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.wellato.foundation.common.enums.Operators;

public class MatchDto extends CriteriaDto {

	/**
	 * Left-hand side of the comparison; its datatype name also decides whether a literal is
	 * emitted raw.
	 */
	private ColumnDto column;
	/**
	 * Operator text, used verbatim unless it is one of the LIKE shorthands, or EQUALS/NOTEQUALS
	 * meeting a null value in toString(mode).
	 */
	private String matchType;
	private String value;
	/**
	 * Right-hand column, used only when value is null, because the instanceof test on value is
	 * false only for null.
	 */
	private ColumnDto columnValue;

	public MatchDto() {

	}

	public ColumnDto getColumnValueDto() {
		return columnValue;
	}

	public void setColumnValueDto(ColumnDto columnValue) {
		this.columnValue = columnValue;
	}

	public ColumnDto getColumn() {
		return column;
	}

	public void setColumn(ColumnDto column) {
		this.column = column;
	}

	public String getMatchType() {
		return matchType;
	}

	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		String constructedMatch = null;
		String constructedValue = null;
		String matchTypeStr = null;

		// instanceof is false only when value is null, so this branch covers every non-null
		// literal.
		if (value instanceof String) {
		    // Literals of these datatypes go out as written, without sqlString, so they carry
		    // whatever quoting the caller put in them.
		    if ("boolean".equalsIgnoreCase(getColumn().getDatatype())  || getColumn().getDatatype().equalsIgnoreCase("timestamp")  || getColumn().getDatatype().equalsIgnoreCase("datetime") || getColumn().getDatatype().equalsIgnoreCase("double") || getColumn().getDatatype().equalsIgnoreCase("currency") || getColumn().getDatatype().equalsIgnoreCase("percent") || getColumn().getDatatype().equalsIgnoreCase("date") || getColumn().getDatatype().equalsIgnoreCase("timestamp with time zone")) {
				constructedValue = value;
			} else if ((value != null && !value.equalsIgnoreCase("null") && !value.equals(""))
					|| !(matchType.equalsIgnoreCase(Operators.EQUALS.getName())
							|| matchType.equalsIgnoreCase(Operators.NOTEQUALS.getName()))) {
				// Reached for a non-empty literal other than the word null, or for any operator
				// besides EQUALS/NOTEQUALS; so under EQUALS an empty string or "null" falls
				// through and renders as the bare word null.
				constructedValue = sqlString(value);
			} else {
				constructedValue = "null";
			}
			// For the LIKE shorthands every single quote is stripped from the converted text
			// before it is requoted: if it is 'abc', STARTSWITH gives 'abc%', CONTAINS gives
			// '%abc%' and ENDSWITH gives '%abc'.
			if (matchType.equalsIgnoreCase("STARTSWITH")) {
				matchTypeStr = "LIKE";
				// With likeafnkey the text already holds the full pattern, so only the marker is
				// removed and the existing quoting is kept; containsafnkey turns a STARTSWITH into
				// a contains pattern.
				if (constructedValue.contains("likeafnkey")) {
					constructedValue = constructedValue.replace("likeafnkey", "");
				}else if(constructedValue.contains("containsafnkey")){
					constructedValue = constructedValue.replace("containsafnkey", "");
					constructedValue = "'%" + constructedValue.replaceAll("'", "") + "%'";
				} else {
					constructedValue = "'" + constructedValue.replaceAll("'", "") + "%'";
				}
			} else if (matchType.equalsIgnoreCase("CONTAINS")) {
				matchTypeStr = "LIKE";
				constructedValue = "'%" + constructedValue.replaceAll("'", "") + "%'";
			} else if (matchType.equalsIgnoreCase("ENDSWITH")) {
				matchTypeStr = "LIKE";
				constructedValue = "'%" + constructedValue.replaceAll("'", "") + "'";
			}
		} else if (columnValue != null) {
			constructedValue = columnValue.toString();
		} else if (value != null) {
			constructedValue = value.toString();
		} else {
			constructedValue = value;
		}

		// Any operator other than the three shorthands passes through exactly as given.
		if (matchTypeStr == null) {
			matchTypeStr = matchType;
		}
		// marker keys in the value turn the match into an IN / NOT IN list
		if (constructedValue != null && constructedValue.contains("{dynamicinafnkey")) {
			matchTypeStr = "in";
			constructedValue = constructedValue.replace("dynamicinafnkey", "");
			// Quotes are stripped so that the list items appear unquoted inside the added
			// parentheses.
			constructedValue = constructedValue.replaceAll("'", "");
			constructedValue = "(" + constructedValue + ")";
		} else if (constructedValue != null && constructedValue.contains("{dynamicnotinafnkey")) {
			matchTypeStr = "not in";
			constructedValue = constructedValue.replace("dynamicnotinafnkey", "");
			constructedValue = constructedValue.replaceAll("'", "");
			constructedValue = "(" + constructedValue + ")";
		}

		// Column, operator and value are joined by single spaces; a null value renders as the word
		// null through string concatenation.
		constructedMatch = column.toString() + " " + matchTypeStr + " " + constructedValue;
		return constructedMatch;
	}

	/**
	 * Unlike toString, only boolean literals skip sqlString here, and both the column and any
	 * right-hand column are rendered with the mode.
	 */
	@Override
	public String toString(int mode) {
		String constructedMatch = null;
		String constructedValue = null;
		String matchTypeStr = null;
		if (value instanceof String) {
			if ("boolean".equalsIgnoreCase(getColumn().getDatatype())) {
				constructedValue = value;
			} else if ((value != null && !value.equalsIgnoreCase("null") && !value.equals(""))
					|| !(matchType.equalsIgnoreCase(Operators.EQUALS.getName())
							|| matchType.equalsIgnoreCase(Operators.NOTEQUALS.getName()))) {
				constructedValue = sqlString(value);
			} else {
				constructedValue = "null";
			}
			if (matchType.equalsIgnoreCase("STARTSWITH")) {
				matchTypeStr = "LIKE";
				if (constructedValue.contains("likeafnkey")) {
					constructedValue = constructedValue.replace("likeafnkey", "");
				}else if(constructedValue.contains("containsafnkey")){
					constructedValue = constructedValue.replace("containsafnkey", "");
					constructedValue = "'%" + constructedValue.replaceAll("'", "") + "%'";
				} else {
					constructedValue = "'" + constructedValue.replaceAll("'", "") + "%'";
				}
			} else if (matchType.equalsIgnoreCase("CONTAINS")) {
				matchTypeStr = "LIKE";
				constructedValue = "'%" + constructedValue.replaceAll("'", "") + "%'";
			} else if (matchType.equalsIgnoreCase("ENDSWITH")) {
				matchTypeStr = "LIKE";
				constructedValue = "'%" + constructedValue.replaceAll("'", "") + "'";
			}
		} else if (columnValue != null) {
			constructedValue = columnValue.toString(mode);
		} else if (value != null) {
			constructedValue = value.toString();
		} else {
			constructedValue = value;
		}
		// Checked after the LIKE rewriting. A null or "null" value compared with EQUALS or
		// NOTEQUALS becomes IS NULL or IS NOT NULL, with a trailing space and no value; for
		// example, EQUALS with value "" yields <column> IS NULL.
		if ((constructedValue == null || "null".equalsIgnoreCase(constructedValue)) && (matchType.equalsIgnoreCase(Operators.EQUALS.getName())
				|| matchType.equalsIgnoreCase(Operators.NOTEQUALS.getName()))) {
			if (matchType.equalsIgnoreCase(Operators.EQUALS.getName())) {
				matchTypeStr = "IS NULL";
			} else if (matchType.equalsIgnoreCase(Operators.NOTEQUALS.getName())) {
				matchTypeStr = "IS NOT NULL";
			}
			constructedMatch = column.toString(mode) + " " + matchTypeStr + " ";
		} else {
		// Otherwise the same operator fallback and in/not in marker handling as toString apply.
		if (matchTypeStr == null) {
			matchTypeStr = matchType;
		}

		if (constructedValue != null && constructedValue.contains("{dynamicinafnkey")) {
			matchTypeStr = "in";
			constructedValue = constructedValue.replace("dynamicinafnkey", "");
			constructedValue = constructedValue.replaceAll("'", "");
			constructedValue = "(" + constructedValue + ")";
		} else if (constructedValue != null && constructedValue.contains("{dynamicnotinafnkey")) {
			matchTypeStr = "not in";
			constructedValue = constructedValue.replace("dynamicnotinafnkey", "");
			constructedValue = constructedValue.replaceAll("'", "");
			constructedValue = "(" + constructedValue + ")";
		}
		constructedMatch = column.toString(mode) + " " + matchTypeStr + " " + constructedValue;
		}
		return constructedMatch;
	}
	
	/**
	 * Renders with column.toString() and never calls sqlString. When true, every non-boolean
	 * literal is wrapped in single quotes whatever its datatype; when false, the literal is
	 * emitted raw, and the word null is used only for an empty or "null" value under
	 * EQUALS/NOTEQUALS.
	 */
	public String toString(boolean quotesAroundValue) {
		String constructedMatch = null;
		String constructedValue = null;
		String matchTypeStr = null;
		if (value instanceof String) {
			if(quotesAroundValue){
				if ("boolean".equalsIgnoreCase(getColumn().getDatatype())) {
					constructedValue = value;
				} else {
					constructedValue = "'" + value + "'";
				}
			}else{
			if ((value != null && !value.equalsIgnoreCase("null") && !value.equals(""))
					|| !(matchType.equalsIgnoreCase(Operators.EQUALS.getName())
							|| matchType.equalsIgnoreCase(Operators.NOTEQUALS.getName()))) {
				constructedValue = value;
			} else {
				constructedValue = "null";
			}
			}
			
			// The LIKE rewriting strips any quotes added above, so STARTSWITH turns abc into
			// 'abc%' whether quoting is on or off.
			if (matchType.equalsIgnoreCase("STARTSWITH")) {
				matchTypeStr = "LIKE";
				if (constructedValue.contains("likeafnkey")) {
					constructedValue = constructedValue.replace("likeafnkey", "");
				}else if(constructedValue.contains("containsafnkey")){
					constructedValue = constructedValue.replace("containsafnkey", "");
					constructedValue = "'%" + constructedValue.replaceAll("'", "") + "%'";
				} else {
					constructedValue = "'" + constructedValue.replaceAll("'", "") + "%'";
				}
			} else if (matchType.equalsIgnoreCase("CONTAINS")) {
				matchTypeStr = "LIKE";
				constructedValue = "'%" + constructedValue.replaceAll("'", "") + "%'";
			} else if (matchType.equalsIgnoreCase("ENDSWITH")) {
				matchTypeStr = "LIKE";
				constructedValue = "'%" + constructedValue.replaceAll("'", "") + "'";
			}
		} else if (columnValue != null) {
			constructedValue = columnValue.toString();
		} else if (value != null) {
			constructedValue = value.toString();
		} else {
			constructedValue = value;
		}

		if (matchTypeStr == null) {
			matchTypeStr = matchType;
		}
		if (constructedValue != null && constructedValue.contains("{dynamicinafnkey")) {
			matchTypeStr = "in";
			constructedValue = constructedValue.replace("dynamicinafnkey", "");
			constructedValue = constructedValue.replaceAll("'", "");
			constructedValue = "(" + constructedValue + ")";
		} else if (constructedValue != null && constructedValue.contains("{dynamicnotinafnkey")) {
			matchTypeStr = "not in";
			constructedValue = constructedValue.replace("dynamicnotinafnkey", "");
			constructedValue = constructedValue.replaceAll("'", "");
			constructedValue = "(" + constructedValue + ")";
		}
		// There is no IS NULL conversion here, so EQUALS against an empty value with quoting off
		// renders as the operator followed by the word null.
		constructedMatch = column.toString() + " " + matchTypeStr + " " + constructedValue;
		return constructedMatch;
	}
}
