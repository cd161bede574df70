/*
 * Declares the server's typed configuration keys, each a constant holding a property name, the
 * value type and a default, all passed on to ConfigProperty.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.config.ConfigProperty;

public class ServerProperties extends ConfigProperty {

    public static final ServerProperties IS_RESPONSE_CONTENT_TYPE_PLAIN_TEXT =
            new ServerProperties(
                    "KONY_SERVER_RESPONSE_CONTENT_TYPE_PLAIN_TEXT", Boolean.class, true);

    /**
     * Unlike most keys here, this name is lowercase and hyphenated, and it has no default value.
     */
    public static final ServerProperties CONTEXT_PATH =
            new ServerProperties("context-path", String.class, null);

    public static final ServerProperties SERVICES_CONTEXT_PATH =
            new ServerProperties("KONY_SERVER_SERVICES_CONTEXT_PATH", String.class, "services");

    public static final ServerProperties HTTP_GET_SUPPORT =
            new ServerProperties("KONY_SERVER_HTTP_GET_SUPPORT", Boolean.class, false);

    /**
     * Defaults to an empty string rather than null.
     */
    public static final ServerProperties DYNAMIC_WEB_CONFIGURATION =
            new ServerProperties("KONY_SERVER_DYNAMIC_WEB_CONFIGURATION", String.class, "");

    public static final ServerProperties USE_ENCRYPTION =
            new ServerProperties("use.encryption", Boolean.class, false);

	public static final ServerProperties LOG_REQUEST =
		new ServerProperties("logRequest", Boolean.class, false);
	
	public static final ServerProperties LOG_RESPONSE =
	    new ServerProperties("logResponse", Boolean.class, false);

	public static final ServerProperties RECORD_SERVICES =
	    new ServerProperties("KONY_SERVER_RECORD_SERVICE_REQUEST_RESPONSE", Boolean.class, false);

	/**
	 * No default, so a location must be configured before it can be used.
	 */
	public static final ServerProperties RECORD_FILE_LOCATION =
	    new ServerProperties("RECORD_FILE_LOCATION", String.class, null);

	/**
	 * The configuration name read is IS_WEB_APP, not the constant's name.
	 */
	public static final ServerProperties IS_SPA_WEB_APP =
	    new ServerProperties("IS_WEB_APP", Boolean.class, false);

    /**
     * The type parameter ties the default to the declared class, so a Boolean key cannot be given
     * a String default; the private constructor means the constants declared here are the only
     * instances.
     */
    private <T> ServerProperties(String name, Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
    }

}
