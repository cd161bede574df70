package com.wellato.mobilefabric.util;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Optionals of strings that treat empty or blank strings as absent.
 */
public final class Optionals {

    private Optionals() {
    }

    /** The string, or empty when it is null, empty or only whitespace. */
    public static Optional<String> ofStringBlank(final String value) {
        return StringUtils.isBlank(value) ? Optional.<String>empty() : Optional.of(value);
    }

    /** The string, or empty when it is null or empty. */
    public static Optional<String> ofStringEmpty(final String value) {
        return StringUtils.isEmpty(value) ? Optional.<String>empty() : Optional.of(value);
    }
}
