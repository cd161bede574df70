/*
 * Loads a class by name and returns the fields it declares as a list.
 */
package com.solvavo.middleware.utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ReflectionUtils {
	
	private static final Logger log = Logger.getLogger(ReflectionUtils.class);
	
	/**
	 * Returns null for a blank name. Otherwise it lists only the fields the class itself declares,
	 * not inherited ones, and Class.forName also initializes the class.
	 */
	public static List<Field> getAllFields(String nameOfClass)
			throws SecurityException, ClassNotFoundException {
		List<Field> fields = null;
		if (StringUtils.isNotBlank(nameOfClass)) {
			Field[] allFields = Class.forName(nameOfClass).getDeclaredFields();
			fields = arrayToList(allFields);			
		}
		return fields;
	}
	
	public static List<Field> arrayToList(Field[] allFields) {
		List<Field> fields = new ArrayList<>();
		for (Field field : allFields) {
			fields.add(field);
		}
		return fields;
	}
}
