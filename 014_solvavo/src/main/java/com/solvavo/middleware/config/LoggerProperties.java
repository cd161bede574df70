/*
 * Lists logging settings as typed config keys, alongside plain String constants for a log option
 * value, a default admin JNDI name and other fixed names. Only the LoggerProperties instances go
 * through ConfigProperty lookup and validation; the plain constants are ordinary strings.
 */
package com.solvavo.middleware.config;

public final class LoggerProperties extends ConfigProperty {
    public static final String FILE_LOG_OPTION = "logfile";
    public static final String SERVER_DEFAULT_ADMIN_JNDI_NAME = "jdbc/konyadmindb";
    public static final String KONY_SERVER_DYNAMIC_LOG_LEVEL = "KONY_SERVER_DYNAMIC_LOG_LEVEL";
    public static final String X_KONY_DEVICE_LOGLEVEL_HEADER = "X-KONY-DEVICE-LOG-LEVEL";
    public static final String LOG_FILE_EXTENSION = ".log";
    public static final String TEST_API_LOG_FOLDER = "/testapi/";
    /**
     * This default is built once at class load from the JVM user.home property; if that property
     * is unset, string concatenation puts the text null at the front.
     */
    public static final LoggerProperties SERVER_LOG_LOCATION = new LoggerProperties("SERVER_LOG_LOCATION", String.class, System.getProperty("user.home") + "/konymflogs");
    public static final LoggerProperties SPA_LOG_LOCATION = new LoggerProperties("SPA_LOG_LOCATION", String.class, System.getProperty("java.io.tmpdir") + "/konymflogs");
    /**
     * The default reuses FILE_LOG_OPTION, so both hold the same literal.
     */
    public static final LoggerProperties SERVER_LOG_OPTION = new LoggerProperties("SERVER_LOG_OPTION", String.class, FILE_LOG_OPTION);
    public static final LoggerProperties SERVER_SERVICES_LOG_FILE_NAME = new LoggerProperties("SERVER_SERVICES_LOG_FILE_NAME", String.class, "middleware.log");
    public static final LoggerProperties SERVER_LOG_FILE_NAME = new LoggerProperties("SERVER_LOG_FILE_NAME", String.class, "");
    /**
     * The default prefixes the admin JNDI constant with java:comp/env/, the same environment
     * prefix that MiddlewareDbManager.getDataSource adds to bare names.
     */
    public static final LoggerProperties SERVER_LOGGER_JNDI_NAME = new LoggerProperties("SERVER_LOGGER_JNDI_NAME", String.class, "java:comp/env/" + SERVER_DEFAULT_ADMIN_JNDI_NAME);
    public static final LoggerProperties APPS_LOG_FILE_NAME = new LoggerProperties("APPS_LOG_FILE_NAME", String.class, "apps.log");
    public static final LoggerProperties SERVER_LOG_LEVEL = new LoggerProperties("SERVER_LOG_LEVEL", String.class, "ERROR");
    public static final LoggerProperties TIMER_LOG_LEVEL = new LoggerProperties("TIMER_LOG_LEVEL", String.class, "ERROR");
    /**
     * These flags are String-typed with the text false as their default, so reads return a String
     * the caller must parse, unlike the Boolean-typed keys below.
     */
    public static final LoggerProperties LOG_DEVICE_PAYLOAD = new LoggerProperties("LOG_DEVICE_PAYLOAD", String.class, "false");
    public static final LoggerProperties LOG_DATASOURCE_PAYLOAD = new LoggerProperties("LOG_DATASOURCE_PAYLOAD", String.class, "false");
    public static final LoggerProperties LOG_AUDIT_INFO = new LoggerProperties("LOG_AUDIT_INFO", String.class, "false");
    /**
     * All of the log filter criteria default to empty strings.
     */
    public static final LoggerProperties TENANT_ID_LOG_CRITERIA = new LoggerProperties("KONY_SERVER_LOGFILTER_TENANT_ID", String.class, "");
    public static final LoggerProperties USER_ID_LOG_CRITERIA = new LoggerProperties("KONY_SERVER_LOGFILTER_USER_ID", String.class, "");
    public static final LoggerProperties CLIENT_IP_LOG_CRITERIA = new LoggerProperties("KONY_SERVER_LOGFILTER_CLIENT_IP", String.class, "");
    public static final LoggerProperties DEVICE_ID_LOG_CRITERIA = new LoggerProperties("KONY_SERVER_LOGFILTER_DEVICE_ID", String.class, "");
    public static final LoggerProperties SERVICE_NAME_LOG_CRITERIA = new LoggerProperties("KONY_SERVER_LOGFILTER_SERVICE_NAME", String.class, "");
    public static final LoggerProperties MFAPP_NAME_LOG_CRITERIA = new LoggerProperties("KONY_SERVER_LOGFILTER_APP_NAME", String.class, "");
    /**
     * These keys are Boolean-typed, so getFromConfig yields a Boolean, and validate converts the
     * text before accepting it.
     */
    public static final LoggerProperties CLIENT_LOG_LEVEL_OVERRIDE = new LoggerProperties("KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE", Boolean.class, true);
    public static final LoggerProperties KONY_SERVER_LOG_DEVICE_LOGS = new LoggerProperties("KONY_SERVER_LOG_DEVICE_LOGS", Boolean.class, true);

    private <T extends Comparable<T>> LoggerProperties(final String name, final Class<T> type, final T defaultValue) {
        super(name, type, defaultValue);
    }
}
