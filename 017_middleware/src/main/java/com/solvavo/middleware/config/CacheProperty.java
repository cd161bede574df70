package com.solvavo.middleware.config;

/**
 * The cache property that has to be read from the config.
 */
public class CacheProperty<T extends Comparable<T>> extends ConfigProperty<T> {

	/**
	 * Read from the config under the name cacheType; when it is missing or cannot be converted,
	 * getFromConfig falls back to EHCACHE.
	 */
	public static final CacheProperty<String> CACHE_TYPE = new CacheProperty<>("cacheType", String.class, "EHCACHE");

	/**
	 * @param name
	 *            The property name to be used while reading from config.
	 * @param type
	 *            The type of property.
	 * @param defaultValue
	 *            The default value that has to be used if there is an issue reading the property value
	 */
	protected CacheProperty(String name, Class<? extends T> type, T defaultValue) {
		super(name, type, defaultValue);
	}

}
