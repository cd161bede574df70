package com.solvavo.middleware.config;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.TypeConverter;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * A parent class for the properties that will be read from the config. Subclasses of this can specify the static fields
 * used in this application to read values from the config.
 */
public abstract class ConfigProperty<T extends Comparable<T>> {

	private static final Logger LOGGER = Logger.getLogger(ConfigProperty.class);

	/**
	 * Computed once, when the class loads, from the loading thread's stack, so it is true only if
	 * the first use of ConfigProperty happens under a JUnit frame.
	 */
	private static final boolean IS_UNIT_TEST = Arrays.stream(Thread.currentThread().getStackTrace())
			.anyMatch(ste -> ste.getClassName().startsWith("org.junit."));

	/** The property name. */
	private final String name;

	/** The property type. */
	private final Class<? extends T> type;

	/** This value is used whenever the property is not configured and/or invalid. */
	private final T defaultValue;

	/** The value to be returned from {@link #getFromConfig()} while running unit tests. */
	private T valueForUnitTest;

	/**
	 * @param name
	 *            The property name to be used while reading from config.
	 * @param type
	 *            The type of property.
	 * @param defaultValue
	 *            The default value that has to be used if there is an issue reading the property value
	 */
	protected ConfigProperty(String name, Class<? extends T> type, T defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/**
	 * Gets the {@link #name}
	 *
	 * @return {@link #name}
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Gets the {@link #type}
	 *
	 * @return {@link #type}
	 */
	public Class<? extends T> getType() {
		return this.type;
	}

	/**
	 * Gets the {@link #defaultValue}
	 *
	 * @return {@link #defaultValue}
	 */
	public T getDefaultValue() {
		return this.defaultValue;
	}

	/**
	 * Checks if this property name equals the passed string (<b>case insensitive</b>).
	 * 
	 * @param propName
	 *            The property name
	 * @return <code>true</code> if the passed string matches this {@link #name} else <code>false</code>
	 */
	public boolean nameEquals(String propName) {
		return this.name.equalsIgnoreCase(propName);
	}

	public void setValueForUnitTest(T valueForUnitTest) {

		// Outside tests the override is refused with an error, so production reads always go
		// through ConfigUtility.
		if (!IS_UNIT_TEST) {
			throw new IllegalAccessError("ConfigProperty.setValueForUnitTest() method can be called only from unit tests.");
		}

		this.valueForUnitTest = valueForUnitTest;
	}

	public void clearValueForUnitTest() {
		// A null override makes getFromConfig read the config again, since only a non-null
		// override is returned.
		setValueForUnitTest(null);
	}

	/**
	 * @return if valid the configuration value read from the config else if there is an issue then the default value
	 */
	public T getFromConfig() {

		// A test override wins over both the configured value and the default.
		if (this.valueForUnitTest != null) {
			return this.valueForUnitTest;
		}

		// Get the configuration value for the given property
		String value = ConfigUtility.getProperty(getName());

		// A missing or unconvertible string yields the default value through TypeConverter.
		return getTypeCastedValue(TypeConverter.toType(value, getType(), getDefaultValue()));
	}

	/**
	 * Get the value from the config and validate the it against the given bounds. The default value is returned if
	 * validation fails.
	 * 
	 * @return the value that is within the given range, if issue with value then the default value
	 */
	public T getFromConfig(T lowerBound, T upperBound) {

		T value = getFromConfig();
		// Both bounds are inclusive; with bounds 1 and 10, a value of 0 or 11 returns the default
		// while 1 and 10 are kept.
		return (value.compareTo(lowerBound) >= 0 && value.compareTo(upperBound) <= 0 ? value : getDefaultValue());
	}

	/**
	 * Calls updateFunc only when the map holds this property's exact name, and returns null when
	 * it does not.
	 */
	public T applyUpdateFromMap(Map<String, Object> updatedValues, Consumer<T> updateFunc) {

		T updatedValue = null;

		if (updatedValues.containsKey(getName())) {

			// The map value is cast to String, so a non-string entry under this name throws
			// ClassCastException.
			String value = (String) updatedValues.get(getName());

			LOGGER.D().debugLog(Logger.T, "Updating property {} with value {}", new Object[] { getName(), value });

			// An unconvertible value becomes the default before updateFunc receives it.
			updatedValue = getTypeCastedValue(TypeConverter.toType(value, getType(), getDefaultValue()));
			updateFunc.accept(updatedValue);
		}

		return updatedValue;
	}

	public boolean validateConfig() {

		String propValue = ConfigUtility.getProperty(getName());
		return validate(propValue);
	}

	protected boolean validate(String propValue) {

		LOGGER.D().debugLog(Logger.T, "Looking up for {} property in config.", new Object[] { getName() });

		// Get the configuration value for the given property
		if (StringUtils.isBlank(propValue)) {
			LOGGER.W().warnLog(Logger.T, "Unable to find value for property: {}, using default: {}",
					new Object[] { getName(), getDefaultValue() });
			return false;
		}

		// Validate non-string types
		if (getType() != String.class) {
			try {
				TypeConverter.toType(propValue, getType());
			} catch (NumberFormatException e) {
				LOGGER.E().errorLog(Logger.T, "Invalid value {} for {}", new Object[] { propValue, getName() });
				LOGGER.E().errorLog(Logger.T, "{}", e);
				return false;
			}
		}
		LOGGER.D().debugLog(Logger.T, "Successfully validated property: {}, value: {}",
				new Object[] { getName(), propValue });
		return true;
	}

	/**
	 * Unchecked cast; it relies on TypeConverter returning an instance of the requested type.
	 */
	private T getTypeCastedValue(Object value) {
		@SuppressWarnings("unchecked")
		T result = (T) value;
		return result;
	}
}
