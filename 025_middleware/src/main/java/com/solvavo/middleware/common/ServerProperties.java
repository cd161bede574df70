/*
 * Declares the middleware server's configuration keys as typed constants, each pairing a
 * configuration name with the Java type of its value and the default used when nothing is
 * configured. Callers read a key's runtime value through getFromConfig, which these constants
 * inherit from ConfigProperty. The private constructor means the keys declared here are the only
 * instances of this class. isServicesWar combines two of the string keys to decide whether the
 * running application is deployed under the services context path.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.config.ConfigProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides the middleware server configuration properties to be used to fetch the runtime value
 * of a configuration.
 *
 */
public final class ServerProperties<T extends Comparable<T>> extends ConfigProperty<T> {

    public static final ServerProperties<Boolean> IS_RESPONSE_CONTENT_TYPE_PLAIN_TEXT =
            new ServerProperties<>(
                    "KONY_SERVER_RESPONSE_CONTENT_TYPE_PLAIN_TEXT", Boolean.class, false);

    /**
     * Unlike the other string keys this one defaults to null, so code that reads it must accept a
     * missing value; isServicesWar does so through stripStart.
     */
    public static final ServerProperties<String> CONTEXT_PATH =
            new ServerProperties<>(
                    "context-path", String.class, null);

    /**
     * The value is compared without leading slashes in isServicesWar, so it is expected to be a
     * bare path segment such as "services".
     */
    public static final ServerProperties<String> SERVICES_CONTEXT_PATH =
            new ServerProperties<>(
                    "KONY_SERVER_SERVICES_CONTEXT_PATH", String.class, "services");

    public static final ServerProperties<Boolean> HTTP_GET_SUPPORT =
            new ServerProperties<>(
                    "KONY_SERVER_HTTP_GET_SUPPORT", Boolean.class, false);

    public static final ServerProperties<String> DYNAMIC_WEB_CONFIGURATION =
            new ServerProperties<>(
                    "KONY_SERVER_DYNAMIC_WEB_CONFIGURATION", String.class, "");

    public static final ServerProperties<Boolean> USE_ENCRYPTION =
            new ServerProperties<>(
                    "use.encryption", Boolean.class, false);

    public static final ServerProperties<Boolean> LOG_REQUEST =
            new ServerProperties<>(
                    "logRequest", Boolean.class, false);

    public static final ServerProperties<Boolean> LOG_RESPONSE =
            new ServerProperties<>(
                    "logResponse", Boolean.class, false);

    public static final ServerProperties<Boolean> RECORD_SERVICES =
            new ServerProperties<>(
                    "KONY_SERVER_RECORD_SERVICE_REQUEST_RESPONSE", Boolean.class, false);

    public static final ServerProperties<String> RECORD_FILE_LOCATION =
            new ServerProperties<>(
                    "RECORD_FILE_LOCATION", String.class, null);

    /**
     * One of only two boolean keys here that default to true, so the feature stays on unless
     * configuration turns it off.
     */
    public static final ServerProperties<Boolean> ENABLE_JSON_ENCODING_IN_DATASET =
            new ServerProperties<>(
                    "KONY_SERVER_ENABLE_JSON_ENCODING", Boolean.class, true);

    public static final ServerProperties<Boolean> IS_SPA_WEB_APP =
            new ServerProperties<>(
                    "IS_WEB_APP", Boolean.class, false);

    public static final ServerProperties<Boolean> CLIENT_EVENTS_ENABLED =
            new ServerProperties<>(
                    "KONY_SERVER_CLIENT_EVENTS_ENABLED", Boolean.class, false);

    public static final ServerProperties<String> BACKEND_COOKIE_SPEC =
            new ServerProperties<>(
                    "KONY_SERVER_BACKEND_COOKIE_SPEC", String.class, "standard-strict");

    public static final ServerProperties<Boolean> PAYLOAD_METADATA_XSSFILTER_ENABLED =
            new ServerProperties<>(
                    "KONY_SERVER_PAYLOAD_METADATA_XSSFILTER_ENABLED", Boolean.class, true);

    /**
     * The default is an empty JSON array literal, so a reader that parses this value gets an empty
     * list when nothing is configured.
     */
    public static final ServerProperties<String> CUSTOM_SERVICE_RESPONSE_HEADERS =
            new ServerProperties<>(
                    "KONY_SERVER_SERVICES_RESPONSE_HEADERS", String.class, "[]");

    public static final ServerProperties<Integer> HEADER_SIZE_LIMIT =
            new ServerProperties<>(
                    "KONY_SERVER_HEADER_SIZE_LIMIT", Integer.class, 2048);
    public static final ServerProperties<Integer> NUMBER_OF_NODES =
            new ServerProperties<>(
                    "KONY_SERVER_NUMBER_OF_NODES", Integer.class, 1);


    /**
     * Checks if the application context path is the services context path
     * 
     * @return {@code true} if the context path, without leading slashes, equals the services context path
     */
    public static boolean isServicesWar() {
        String servicesContextPath = SERVICES_CONTEXT_PATH.getFromConfig();
        // stripStart removes every leading slash and returns null for null input, so "/services"
        // and "//Services" both match the default "services", while an unset context path gives
        // null and equalsIgnoreCase returns false.
        return servicesContextPath.equalsIgnoreCase(
                StringUtils.stripStart(CONTEXT_PATH.getFromConfig(), "/"));
    }

    /**
     * Only reachable from the constant initialisers above; the superclass stores the name, type
     * and default.
     */
    private ServerProperties(String name, Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
    }
}
