/*
 * Models one named, typed configuration key with a default. Reads look the name up through
 * ConfigUtility and convert the text to the declared type with TypeConverter, passing the default
 * as the fallback. Values reach callers through unchecked generic casts, so the caller's target
 * type must match the declared type.
 */
package com.solvavo.middleware.config;

import com.wellato.mobilefabric.util.TypeConverter;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ConfigProperty {
    private static final Logger LOGGER = LogManager.getLogger(ConfigProperty.class);
    private final String name;
    private final Class<?> type;
    private final Object defaultValue;

    /**
     * The shared T ties the default to the declared class, so a constant cannot pair Long.class
     * with a String default.
     */
    protected <T> ConfigProperty(final String name, final Class<T> type, final T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public <T> T getDefaultValue() {
        return getTypeCastedValue(defaultValue);
    }

    /**
     * The match ignores case, unlike applyUpdateFromMap, whose map lookup is exact.
     */
    public boolean nameEquals(final String propName) {
        return name.equalsIgnoreCase(propName);
    }

    public <T> T getFromConfig() {
        String value = ConfigUtility.getProperty(name);
        return getTypeCastedValue(TypeConverter.toType(value, type, defaultValue));
    }

    /**
     * Both bounds are inclusive, and an out-of-range value is replaced by the default without
     * checking the default itself; with bounds 1000L and 60000L, a configured 500 yields the
     * default rather than a clamped 1000.
     */
    public <T extends Comparable<T>> T getFromConfig(final T lowerBound, final T upperBound) {
        T value = this.getFromConfig();

        return value.compareTo(lowerBound) >= 0 && value.compareTo(upperBound) <= 0 ? value
                : getTypeCastedValue(defaultValue);
    }

    public <T> T applyUpdateFromMap(final Map<String, Object> updatedValues, final Consumer<T> updateFunc) {
        // the map may hold values for other properties than this one
        final T updatedValue;

        if (updatedValues.containsKey(name)) {
            // Map values must be strings, and any other type throws ClassCastException here.
            String value = (String) updatedValues.get(name);

            LOGGER.debug("Updating property {} with value {}", name, value);
            updatedValue = getTypeCastedValue(TypeConverter.toType(value, type, defaultValue));
            updateFunc.accept(updatedValue);
        } else
            updatedValue = null;

        return updatedValue;
    }

    public boolean validateConfig() {
        return validate(ConfigUtility.getProperty(name));
    }

    protected boolean validate(final String propValue) {
        LOGGER.debug("Looking up for {} property in config.", name);

        if (StringUtils.isBlank(propValue)) {
            LOGGER.warn("Unable to find value for property: {}, using default: {}", name, defaultValue);
            return false;
        }

        // A String value passes once it is non-blank; other types must survive conversion, and
        // only NumberFormatException counts as invalid.
        if (type != String.class) {
            try {
                TypeConverter.toType(propValue, type);
            } catch (NumberFormatException e) {
                LOGGER.error("Invalid value {} for {}", propValue, name, e);
                return false;
            }
        }

        LOGGER.debug("Successfully validated property: {}, value: {}", name, propValue);
        return true;
    }

    /**
     * A mismatch with the declared type surfaces as ClassCastException where the caller assigns
     * the result.
     */
    private <T> T getTypeCastedValue(final Object value) {
        return (T) value;
    }
}
