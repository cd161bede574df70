package com.solvavo.middleware.common;

import com.solvavo.middleware.config.ConfigProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * Configurations related to server.<br>
 * 
 */
public final class ServerProperties<T extends Comparable<T>> extends ConfigProperty<T> {

    /**
     * The services artifact is identified by its context path matching the services context path,
     * compared without case. Example: context-path "/services" with the default "services" gives
     * true. A leading slash on the configured context path is ignored, but one on the services
     * path is not.
     */
    public static boolean isServicesWar() {
        // Declared after this method but read only when it runs, so by then the static fields are
        // set.
        String serviceContextPath = SERVICES_CONTEXT_PATH.getFromConfig();
        // CONTEXT_PATH defaults to null; stripStart keeps null, and equalsIgnoreCase(null) then
        // gives false instead of throwing.
        String webContextPath = StringUtils.stripStart(CONTEXT_PATH.getFromConfig(), "/");
        // A null SERVICES_CONTEXT_PATH here would throw a NullPointerException, so that property
        // must always resolve to a value.
        return serviceContextPath.equalsIgnoreCase(webContextPath);
    }

    /**
     * Private so that the constants below are the only instances; each one binds a property name
     * to its type and default.
     */
    private ServerProperties(String name, Class<T> type, T defaultVal) {
        super(name, type, defaultVal);
    }

    /**
     * If true all response content-type will be <b>plain/text</b><br>
     * <b>Property Name :</b> KONY_SERVER_RESPONSE_CONTENT_TYPE_PLAIN_TEXT<br>
     * <b>Default Value :</b> <i>false</i><br>
     */
    public static final ServerProperties<Boolean> IS_RESPONSE_CONTENT_TYPE_PLAIN_TEXT = new ServerProperties<Boolean>(
            "KONY_SERVER_RESPONSE_CONTENT_TYPE_PLAIN_TEXT", Boolean.class, false);

    /**
     * Context of the web application <br>
     * <b>Property Name :</b> context-path<br>
     * <b>Default Value :</b> <i>null</i><br>
     */
    public static final ServerProperties<String> CONTEXT_PATH = new ServerProperties<String>("context-path",
            String.class, null);

    /**
     * Context of the services<br>
     * <b>Property Name :</b> KONY_SERVER_SERVICES_CONTEXT_PATH<br>
     * <b>Default Value :</b> <i>services</i><br>
     */
    public static final ServerProperties<String> SERVICES_CONTEXT_PATH = new ServerProperties<String>(
            "KONY_SERVER_SERVICES_CONTEXT_PATH", String.class, "services");

    /**
     * If false, Returns an error for GET method related requests <br>
     * <b>Property Name :</b> KONY_SERVER_HTTP_GET_SUPPORT<br>
     * <b>Default Value :</b> <i>false</i><br>
     */
    public static final ServerProperties<Boolean> HTTP_GET_SUPPORT = new ServerProperties<Boolean>(
            "KONY_SERVER_HTTP_GET_SUPPORT", Boolean.class, false);

    /**
     * <b>Property Name :</b> KONY_SERVER_DYNAMIC_WEB_CONFIGURATION <br>
     * <b>Default Value :</b> <i>""</i><br>
     */
    public static final ServerProperties<String> DYNAMIC_WEB_CONFIGURATION = new ServerProperties<String>(
            "KONY_SERVER_DYNAMIC_WEB_CONFIGURATION", String.class, "");

    /**
     * <b>Property Name :</b> use.encryption <br>
     * <b>Default Value :</b> <i>false</i>
     */
    public static final ServerProperties<Boolean> USE_ENCRYPTION = new ServerProperties<Boolean>("use.encryption",
            Boolean.class, false);

    /**
     * <b>Property Name :</b> logRequest <br>
     * <b>Default Value :</b> <i>false</i>
     */
    public static final ServerProperties<Boolean> LOG_REQUEST = new ServerProperties<Boolean>("logRequest",
            Boolean.class, false);

    /**
     * <b>Property Name :</b> logResponse <br>
     * <b>Default Value :</b> <i>false</i>
     */
    public static final ServerProperties<Boolean> LOG_RESPONSE = new ServerProperties<Boolean>("logResponse",
            Boolean.class, false);

    /**
     * <b>Property Name :</b> KONY_SERVER_RECORD_SERVICE_REQUEST_RESPONSE <br>
     * <b>Default Value :</b> <i>false</i>
     */
    public static final ServerProperties<Boolean> RECORD_SERVICES = new ServerProperties<Boolean>(
            "KONY_SERVER_RECORD_SERVICE_REQUEST_RESPONSE", Boolean.class, false);

    /**
     * <b>Property Name :</b> RECORD_FILE_LOCATION <br>
     * <b>Default Value :</b> <i>null</i>
     */
    public static final ServerProperties<String> RECORD_FILE_LOCATION = new ServerProperties<String>(
            "RECORD_FILE_LOCATION", String.class, null);

    /**
     * Whether to construct dataset as json string <br>
     * <b>Property Name :</b> KONY_SERVER_ENABLE_JSON_ENCODING<br>
     * <b>Default Value :</b><i>true</i><br>
     */
    public static final ServerProperties<Boolean> ENABLE_JSON_ENCODING_IN_DATASET = new ServerProperties<Boolean>(
            "KONY_SERVER_ENABLE_JSON_ENCODING", Boolean.class, true);

    /**
     * Whether web app deployed as a spa application in the server <br>
     * <b>Property Name :</b> IS_WEB_APP<br>
     * <b>Default Value :</b><i>false</i><br>
     */
    public static final ServerProperties<Boolean> IS_SPA_WEB_APP = new ServerProperties<Boolean>("IS_WEB_APP",
            Boolean.class, false);

    /**
     * Whether client events are enabled to send events back <br>
     * <b>Property Name :</b> KONY_SERVER_CLIENT_EVENTS_ENABLED<br>
     * <b>Default Value :</b><i>true</i><br>
     */
    public static final ServerProperties<Boolean> CLIENT_EVENTS_ENABLED = new ServerProperties<Boolean>(
            "KONY_SERVER_CLIENT_EVENTS_ENABLED", Boolean.class, true);

    /**
     * Cookie specification used by CookieStore in the backend<br>
     * <b>Property Name :</b> KONY_SERVER_BACKEND_COOKIE_SPEC<br>
     * <b>Default Value :</b><i>standard-strict</i><br>
     */
    public static final ServerProperties<String> BACKEND_COOKIE_SPEC = new ServerProperties<String>(
            "KONY_SERVER_BACKEND_COOKIE_SPEC", String.class, "standard-strict");

    /**
     * Whether XSS Filter needs to be added on payload or metadata. <br>
     * <b>Property Name :</b> KONY_SERVER_PAYLOAD_METADATA_XSSFILTER_ENABLED<br>
     * <b>Default Value :</b><i>true</i><br>
     */
    public static final ServerProperties<Boolean> PAYLOAD_METADATA_XSSFILTER_ENABLED = new ServerProperties<Boolean>(
            "KONY_SERVER_PAYLOAD_METADATA_XSSFILTER_ENABLED", Boolean.class, true);

    /**
     * Custom response headers sent for service call responses<br>
     * <b>Property Name :</b> KONY_SERVER_SERVICES_RESPONSE_HEADERS<br>
     * <b>Default Value :</b><i>[]</i><br>
     */
    public static final ServerProperties<String> CUSTOM_SERVICE_RESPONSE_HEADERS = new ServerProperties<String>(
            "KONY_SERVER_SERVICES_RESPONSE_HEADERS", String.class, "[]");

    /**
     * Header size limit<br>
     * <b>Property Name :</b> KONY_SERVER_HEADER_SIZE_LIMIT<br>
     * <b>Default Value :</b><i>2048(2KB)</i><br>
     */
    public static final ServerProperties<Integer> HEADER_SIZE_LIMIT = new ServerProperties<Integer>(
            "KONY_SERVER_HEADER_SIZE_LIMIT", Integer.class, 2048);

    /**
     * Number of nodes<br>
     * <b>Property Name :</b> KONY_SERVER_NUMBER_OF_NODES<br>
     * <b>Default Value :</b><i>1</i><br>
     */
    public static final ServerProperties<Integer> NUMBER_OF_NODES = new ServerProperties<Integer>(
            "KONY_SERVER_NUMBER_OF_NODES", Integer.class, 1);

}
