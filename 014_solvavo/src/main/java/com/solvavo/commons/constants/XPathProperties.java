/*
 * Declares typed configuration properties, each made of a property name, a value type and a
 * default, all passed unchanged to the ConfigProperty constructor.
 */
package com.solvavo.commons.constants;

import com.solvavo.middleware.config.ConfigProperty;

public final class XPathProperties extends ConfigProperty {

    /**
     * Private, so the two constants below are the only instances.
     */
    private <T extends Comparable<T>> XPathProperties(String propName, Class<T> type, T defaultVal) {
        super(propName, type, defaultVal);
    }

    public static final XPathProperties JSON_NULL_MODE = new XPathProperties("KONY_SERVER_JSON_NULL_MODE", String.class,
            JsonNullModeEnum.IGNORE_NULL.name());

    public static final XPathProperties IGNORE_XPATH_RESPONSE_REORDER = new XPathProperties("KONY_SERVER_IGNORE_XPATH_RESPONSE_REORDER",
            Boolean.class, false);

}
