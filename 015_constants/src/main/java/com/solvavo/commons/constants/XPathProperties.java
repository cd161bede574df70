/*
 * Declares typed configuration properties as shared constants, each binding a key, a value type
 * and a default.
 */
package com.solvavo.commons.constants;

import com.solvavo.middleware.config.ConfigProperty;

/**
 * Class containing XPath properties.
 */
public final class XPathProperties extends ConfigProperty {

    public static final XPathProperties IGNORE_XPATH_RESPONSE_REORDER = new XPathProperties("KONY_SERVER_IGNORE_XPATH_RESPONSE_REORDER", Boolean.class, false);

    /**
     * Stored as a String holding the enum constant's name, defaulting to IGNORE_NULL's name.
     */
    public static final XPathProperties JSON_NULL_MODE =
            new XPathProperties("KONY_SERVER_JSON_NULL_MODE", String.class, JsonNullModeEnum.IGNORE_NULL.name());

    /**
     * Being private, only this class creates instances, and the generic T makes each default match
     * its declared type at compile time.
     */
    private <T> XPathProperties(String key, Class<T> type, T defaultValue) {
        super(key, type, defaultValue);
    }
}
