/*
 * Lists the column data types the code recognizes, each with a name and a value string set at
 * construction. Most constants use the same string for both. The setters replace them on the
 * single shared enum constant, so a change is seen everywhere that constant is used.
 */
package com.wellato.foundation.common.enums;

/**
 * Enumeration for Datatypes 
 * 
 *          
 */
public enum Datatype {
	
	NUMBER("number","number"),
	SERIAL("serial","serial"),
	INT2("int2","int2"),
	INT4("int4","int4"),
	INT8("int8","int8"),
	VARCHAR("varchar","varchar"),
	STRING("string","string"),
	FLOAT("float8","float8"),
	TIMESTAMP("timestamp", "timestamp"),
	DATE("date","date"),
	SMALLINT("smallint","smallint"),
	BIGINT("bigint","bigint"),
	DECIMAL("decimal","decimal"),
	NUMERIC("numeric","numeric"),
	REAL("real","real"),
	DOUBLEPRECISION("double precision","double precision"),
	SMALLSERIAL("smallserial","smallserial"),
	BIGSERIAL("bigserial","bigserial"),
	BOOLEAN("boolean","boolean"),
	INTEGER("integer","integer"),
    /**
     * Here the name and value differ: both picklist kinds have the value "text" and REFERENCE
     * below has "int8", so getName and getValue return different strings for these three.
     */
    PICKLIST("picklist","text"),
    PICKLIST_MULTISELECT("multipicklist","text"),
    REFERENCE("reference","int8"),
    EXTENDED("extendedfield","extendedfield"),
	TIMESTAMP_WITH_TIMEZONE("timestamp with time zone","timestamp with time zone");

	private String name;
	private String value;

	private Datatype(String name, String value) {
		this.setName(name);
		this.setValue(value);
	}

	/**
	 * Get the name.
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get the value.
	 * 
	 * @return
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets value
	 * 
	 * @param value
	 */
	public void setValue(String value) {
		this.value = value;
	}	
}
