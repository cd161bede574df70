package com.wellato.foundation.common.enums;

/**
 * Enumeration for relative date/time types 
 * 
 *          
 */
public enum DateTimeType {
	
	/**
	 * The name strings drop the underscore, so CURRENT_WEEK is looked up as CURRENTWEEK, not by
	 * the constant name.
	 */
	TODAY("TODAY"),
	YESTERDAY("YESTERDAY"),
	CURRENT_WEEK("CURRENTWEEK"),
	LAST_WEEK("LASTWEEK"),
	CURRENT_MONTH("CURRENTMONTH"),
	LAST_MONTH("LASTMONTH"),
	TOMORROW("TOMORROW"),
	NEXT_WEEK("NEXTWEEK"),
	NEXT_MONTH("NEXTMONTH"),
	LAST_N_DAYS("LASTNDAYS"),
	NEXT_N_DAYS("NEXTNDAYS");

	private String name;

	private DateTimeType(String name) {
		this.setName(name);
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

}
