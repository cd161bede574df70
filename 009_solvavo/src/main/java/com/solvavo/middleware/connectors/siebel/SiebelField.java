/*
 * Holds one Siebel field, either as a name with a single string value or, when isMultiValued is
 * set, as a list of child records in mValue. selectFields names the child fields a query should
 * read, and the remaining public fields carry field metadata.
 */
package com.solvavo.middleware.connectors.siebel;

import java.util.List;

public class SiebelField {

	public String name;
	public String value;
	public List<SiebelRecord> mValue;
	public SiebelRecord selectFields;
	public boolean isMultiValued;

	// metadata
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
	 * selectFields is not among the parameters, so it stays null after this constructor.
	 */
	public SiebelField(String name, String value, List<SiebelRecord> mValue,
			boolean isMultiValued, String multiValuedGroup, String type,
			String length, boolean isCalculated, boolean isRequired,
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

	@Override
	public String toString() {
		// With isMultiValued false, name "City" and value "Austin" give "City=Austin"; with it
		// true the list prints with a trailing "*", such as "Account=null*" when mValue is null.
		return name + "=" + (isMultiValued ? mValue + "*" : value);
	}
}
