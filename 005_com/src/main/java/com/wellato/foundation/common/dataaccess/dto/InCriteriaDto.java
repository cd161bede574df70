/*
 * Renders an SQL IN predicate for one column as text, built either from a list of literal values
 * or from a nested select. Callers set the column, then either the values list or the subSelect,
 * and then call toString or toString(mode). Each element is converted according to the column's
 * datatype name and joined with commas. A non-empty values list takes precedence over the
 * subSelect, and a bad literal for a numeric, date or float column is logged and rethrown as
 * IllegalArgumentException.
 */
package com.wellato.foundation.common.dataaccess.dto;

import com.solvavo.middleware.appservices.common.dataaccess.dto.ColumnDto;
import com.wellato.foundation.common.enums.Datatype;
import com.wellato.foundation.common.enums.DateFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class InCriteriaDto extends CriteriaDto {

	/**
	 * Supplies both the rendered column text and the datatype name that picks how each value is
	 * converted; it must be set before either toString runs, since both dereference it without a
	 * null check.
	 */
	private ColumnDto column;
	/**
	 * Nested query placed inside the parentheses only when values is null or empty.
	 */
	private SelectQueryDto subSelect;
	/**
	 * Raw literals held as text; starts as an empty list, so without setValues or a subSelect the
	 * output is the column followed by IN ().
	 */
	private List<String> values = new ArrayList<String>();

	private static final Logger logger = Logger
			.getLogger(InCriteriaDto.class);

	public ColumnDto getColumn() {
		return column;
	}

	public void setColumn(ColumnDto column) {
		this.column = column;
	}

	public SelectQueryDto getSubSelect() {
		return subSelect;
	}

	public void setSubSelect(SelectQueryDto subSelect) {
		this.subSelect = subSelect;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	@Override
	public String toString() {
		// Builds e.g. <column> IN (1, 2, 3): elements are converted one at a time, and a comma and
		// space are added only when another element follows.
		StringBuffer result = new StringBuffer();
		Object value;
		result.append(column.toString() + " IN (");
		if (values != null && values.size() > 0) {
			for (Iterator iterator = values.iterator(); iterator.hasNext();) {
				value = iterator.next();
				// Datatype names are compared case-insensitively; a datatype outside every branch
				// leaves the element appended unchanged.
				if (column.getDatatype().equalsIgnoreCase(Datatype.INT2.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.INT4.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.SERIAL.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.INT8.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.INTEGER.getName())) {
					try {
						// Reparsing normalises the text, so "007" is appended as 7; null or
						// non-numeric text fails parseLong and is rethrown wrapped.
						value = Long.parseLong((String) value);
					} catch (Exception e) {
						logger.error("Invalid integer format entered in the in clause expected format expected format is integer only");
						throw new IllegalArgumentException(e);
					}
				} else if (column.getDatatype().equalsIgnoreCase(Datatype.VARCHAR.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.STRING.getName())) {
					try {
						// Conversion is delegated to the sqlString helper inherited from
						// CriteriaDto.
						value = sqlString((String) value);
					} catch (Exception e) {
						logger.error("Invalid string format entered in the in clause expected format expected format is string only");
						throw new IllegalArgumentException(e);
					}
				} else if (column.getDatatype().equalsIgnoreCase(Datatype.TIMESTAMP.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.DATE.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.TIMESTAMP_WITH_TIMEZONE.getName())) {
					// A new formatter is made for each element. parse(String) reads only the
					// leading yyyy-MM-dd portion, so any time part of a timestamp value is dropped
					// before the date is written back inside single quotes.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					try {
						value = "'" + formatter.format(formatter.parse((String) value)) + "'";
					} catch (ParseException e) {
						logger.error("Invalid date format entered in the in clause expected format expected format is"
								+ DateFormatter.DATE.getName());
						throw new IllegalArgumentException(e);
					}
				} else if (column.getDatatype().equalsIgnoreCase(Datatype.FLOAT.getName())) {
					try {
						// "1.50" is appended as 1.5; null or non-numeric text is caught and
						// rethrown wrapped.
						value = Float.parseFloat((String) value);
					} catch (Exception e) {
						logger.error("Invalid float format entered in the in clause expected format expected format is floatonly");
						throw new IllegalArgumentException(e);
					}
				}
				result.append(value);
				if (iterator.hasNext())
					result.append(", ");
			}
		} else if (subSelect != null)
			result.append(subSelect);
		result.append(")");

		return result.toString();
	}

	/**
	 * Same element conversion as toString, but the column is rendered through toString(mode); the
	 * subSelect is still appended with its plain toString.
	 */
	@Override
	public String toString(int mode) {
		StringBuffer result = new StringBuffer();
		Object value;
		result.append(column.toString(mode) + " IN (");
		if (values != null && values.size() > 0) {
			for (Iterator iterator = values.iterator(); iterator.hasNext();) {
				value = iterator.next();
				if (column.getDatatype().equalsIgnoreCase(Datatype.INT2.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.INT4.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.SERIAL.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.INT8.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.INTEGER.getName())) {
					try {
						value = Long.parseLong((String) value);
					} catch (Exception e) {
						logger.error("Invalid integer format entered in the in clause expected format expected format is integer only");
						throw new IllegalArgumentException(e);
					}
				} else if (column.getDatatype().equalsIgnoreCase(Datatype.VARCHAR.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.STRING.getName())) {
					try {
						value = sqlString((String) value);
					} catch (Exception e) {
						logger.error("Invalid string format entered in the in clause expected format expected format is string only");
					}
				} else if (column.getDatatype().equalsIgnoreCase(Datatype.TIMESTAMP.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.DATE.getName())
						|| column.getDatatype().equalsIgnoreCase(Datatype.TIMESTAMP_WITH_TIMEZONE.getName())) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					try {
						value = "'" + formatter.format(formatter.parse((String) value)) + "'";
					} catch (ParseException e) {
						logger.error("Invalid date format entered in the in clause expected format expected format is"
								+ DateFormatter.DATE.getName());
						throw new IllegalArgumentException(e);
					}
				} else if (column.getDatatype().equalsIgnoreCase(Datatype.FLOAT.getName())) {
					try {
						value = Float.parseFloat((String) value);
					} catch (Exception e) {
						logger.error("Invalid float format entered in the in clause expected format expected format is floatonly");
						throw new IllegalArgumentException(e);
					}
				}
				result.append(value);
				if (iterator.hasNext())
					result.append(", ");
			}
		} else if (subSelect != null)
			result.append(subSelect);
		result.append(")");

		return result.toString();
	}
}
