package com.solvavo.middleware.config;

/**
 * The encoding properties that has to be read from the config.
 */
public final class EncodingProperties<T extends Comparable<T>> extends ConfigProperty<T> {

	/**
	 * The default is an empty string, which is also what getFromConfig returns when the property
	 * is missing.
	 */
	public static final EncodingProperties<String> DONT_ESCAPE_XML_SPECIAL_CHARS_LIST = new EncodingProperties<>(
			"dontEscapeXMLSpecialChars", String.class, "");

	/**
	 * A private constructor since we don't instantiate this class directly. We use a set of static fields to specify
	 * names of all the properties of type {@link EncodingProperties}
	 * 
	 * @param name
	 *            The property name to be used while reading from config.
	 * @param type
	 *            The type of property.
	 * @param defaultValue
	 *            The default value that has to be used if there is an issue reading the property value
	 */
	private EncodingProperties(String name, Class<T> type, T defaultValue) {
		// The constructor is private, so the static fields above are the only instances.
		super(name, type, defaultValue);
	}
}
