package com.wellato.mobilefabric.util;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Converts configuration strings to typed values (String, Boolean, Integer, Long, Short, Byte, Double, Float,
 * BigDecimal, BigInteger, Character and enums; primitive classes too).
 */
public final class TypeConverter {

    private TypeConverter() {
    }

    /**
     * Converts the string.
     *
     * @return the value, or null for a null or blank string (an empty string stays as it is for String)
     * @throws NumberFormatException when the string is not a valid value of the type
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> T toType(final String value, final Class<? extends T> type) {
        if (type == null) {
            throw new IllegalArgumentException("No type to convert to");
        }
        if (type == String.class || type == Object.class) {
            return (T) value;
        }
        if (StringUtils.isBlank(value)) {
            return null;
        }
        final String text = value.trim();
        final Object converted;
        if (type == Boolean.class || type == boolean.class) {
            final Boolean bool = BooleanUtils.toBooleanObject(text);
            if (bool == null) {
                throw new NumberFormatException("Not a boolean: " + text);
            }
            converted = bool;
        } else if (type == Integer.class || type == int.class) {
            converted = Integer.valueOf(text);
        } else if (type == Long.class || type == long.class) {
            converted = Long.valueOf(text);
        } else if (type == Short.class || type == short.class) {
            converted = Short.valueOf(text);
        } else if (type == Byte.class || type == byte.class) {
            converted = Byte.valueOf(text);
        } else if (type == Double.class || type == double.class) {
            converted = Double.valueOf(text);
        } else if (type == Float.class || type == float.class) {
            converted = Float.valueOf(text);
        } else if (type == BigDecimal.class) {
            converted = new BigDecimal(text);
        } else if (type == BigInteger.class) {
            converted = new BigInteger(text);
        } else if (type == Character.class || type == char.class) {
            if (text.length() != 1) {
                throw new NumberFormatException("Not a single character: " + text);
            }
            converted = Character.valueOf(text.charAt(0));
        } else if (type.isEnum()) {
            try {
                converted = Enum.valueOf((Class<? extends Enum>) type, text);
            } catch (IllegalArgumentException e) {
                throw new NumberFormatException("Not a constant of " + type.getName() + ": " + text);
            }
        } else {
            throw new IllegalArgumentException("Cannot convert to " + type.getName());
        }
        return (T) converted;
    }

    /**
     * Converts the string, giving the default value when it is null, blank or not a valid value of the type.
     */
    public static <T> T toType(final String value, final Class<? extends T> type, final T defaultValue) {
        try {
            final T converted = toType(value, type);
            return converted == null ? defaultValue : converted;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
