/*
 * Lists the field parameter names understood in field metadata. getFiledParamByValue maps a name
 * to its constant by exact, case-sensitive match and returns null for unknown names.
 */
package com.solvavo.middleware.appservices.common.constants;

public enum FieldparamEnum {

	auditColumn, hasIndex, hasTranslation, customizable, sourceFieldName, table, updateable, description, sourceDatatype, namefield, nullable, creatable, fieldlength;
	
	public static FieldparamEnum getFiledParamByValue(String fieldParamName) {
		for (FieldparamEnum fieldparamEnum : FieldparamEnum.values()) {
			if(fieldparamEnum.name().equals(fieldParamName)) {
				return fieldparamEnum;
			}
		}
		return null;
	}
}
