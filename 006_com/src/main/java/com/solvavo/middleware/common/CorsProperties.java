/*
 * Declares a fixed set of typed configuration keys for cross-origin and XSS-filter settings, each
 * pairing a property name with its value type and a default handed to ConfigProperty.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.config.ConfigProperty;

public final class CorsProperties extends ConfigProperty {

    public static final CorsProperties XSS_RULES_CONFIG_FILE = new CorsProperties("middleware.xssconfigfile", String.class, "antisamy-1.3.xml");
    public static final CorsProperties CORS_ENABLED = new CorsProperties("CORS_ENABLED", Boolean.class, true);
    public static final CorsProperties ACCESS_CONTROL_ALLOW_ORIGIN = new CorsProperties("KONY_SERVER_ACCESS_CONTROL_ALLOW_ORIGIN", String.class, "ALL");
    public static final CorsProperties ALLOW_ORIGIN_ECHO_WHITELIST = new CorsProperties("KONY_SERVER_ALLOW_ORIGIN_ECHO_WHITELIST", String.class, "");
    /**
     * Unlike CORS_ENABLED, this default is the string "true" rather than a Boolean.
     */
    public static final CorsProperties ACCESS_CONTROL_ALLOW_CREDENTIALS = new CorsProperties("KONY_SERVER_ACCESS_CONTROL_ALLOW_CREDENTIALS", String.class, "true");
    public static final CorsProperties ACCESS_CONTROL_VARY_HEADER = new CorsProperties("KONY_SERVER_ACCESS_CONTROL_VARY_HEADER", String.class, "Origin");

    /**
     * Private, so the constants above are the only instances.
     */
    private CorsProperties(final String name, final Class<?> type, final Object defaultValue) {
        super(name, type, defaultValue);
    }
}
