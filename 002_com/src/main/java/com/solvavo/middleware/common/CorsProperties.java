/*
 * Typed configuration keys, each with its key name, value type and default, read through
 * getFromConfig from ConfigProperty. The private constructor limits the set to these constants.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.config.ConfigProperty;

public final class CorsProperties< T extends Comparable<T> > extends ConfigProperty<T> {

    public static final CorsProperties<String> XSS_RULES_CONFIG_FILE =
            new CorsProperties<>("middleware.xssconfigfile", String.class, "antisamy-1.3.xml");


    public static final CorsProperties<Boolean> XSS_CHECK_ENABLED =
            new CorsProperties<>("KONY_SERVER_XSS_CHECK_ENABLED", Boolean.class, true);

    public static final CorsProperties<Boolean> CORS_ENABLED =
            new CorsProperties<>("CORS_ENABLED", Boolean.class, true);

    /**
     * The default ALL makes the header filter send Access-Control-Allow-Origin: *, which in turn
     * suppresses the credentials and Vary headers.
     */
    public static final CorsProperties<String> ACCESS_CONTROL_ALLOW_ORIGIN =
            new CorsProperties<>("KONY_SERVER_ACCESS_CONTROL_ALLOW_ORIGIN", String.class, "ALL");

    /**
     * Only consulted in ECHO mode; the empty default lets every Origin through.
     */
    public static final CorsProperties<String> ALLOW_ORIGIN_ECHO_WHITELIST =
            new CorsProperties<>("KONY_SERVER_ALLOW_ORIGIN_ECHO_WHITELIST", String.class, "");

    public static final CorsProperties<String> ACCESS_CONTROL_ALLOW_CREDENTIALS =
            new CorsProperties<>("KONY_SERVER_ACCESS_CONTROL_ALLOW_CREDENTIALS", String.class, "true");

    public static final CorsProperties<String> ACCESS_CONTROL_VARY_HEADER =
            new CorsProperties<>("KONY_SERVER_ACCESS_CONTROL_VARY_HEADER", String.class, "Origin");


    private CorsProperties(String name, Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
    }
}
