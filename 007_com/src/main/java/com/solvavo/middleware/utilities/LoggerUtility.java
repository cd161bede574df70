/*
 * Configures Log4j 2 at runtime for the middleware: it loads an XML configuration file, then
 * builds rolling-file, UDP socket or JDBC appenders from server properties and attaches them to
 * package loggers and to two payload loggers. Later level changes edit the shared LoggerContext
 * configuration. The public level updaters hold one static lock, and each change is followed by
 * updateLoggers so live loggers see it. A static dynamic log manager holds filter criteria read
 * from properties, and each request is matched against them by client IP, service id and an
 * override header.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.logger.CustomRollingFileAppender;
import com.wellato.mobilefabric.logger.DynamicLogCriteriaHelper;
import com.wellato.mobilefabric.logger.DynamicLogFilter;
import com.wellato.mobilefabric.logger.DynamicLogManager;
import com.wellato.mobilefabric.util.HttpUtil;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.config.DatasourcePayloadLogger;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.environment.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.SocketAppender;
import org.apache.logging.log4j.core.appender.db.jdbc.ColumnConfig;
import org.apache.logging.log4j.core.appender.db.jdbc.DataSourceConnectionSource;
import org.apache.logging.log4j.core.appender.db.jdbc.JdbcAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

public final class LoggerUtility {

    /** The lock. */
    private static Object lock = new Object();

    /**
     * Shared by every caller. Its criteria are filled by updateLogFiltersInDynamicLogManager and
     * matched by matchAndSetDynamicLogLevel. The same key string is given to the context filter
     * created in loadLog4jProperties.
     */
    public static final DynamicLogManager DYNAMIC_LOG_MANAGER = DynamicLogManager
            .create("KONY_SERVER_DYNAMIC_LOG_LEVEL");

    /**
     * Private Constructor.
     */
    private LoggerUtility() {
        // Private constructor
    }

    /**
     * Sets the log4j properties.
     * 
     * @param log4jPropsFile
     *            the log4j props file
     * @param replaceLogProps
     *            whether or not we want to replace
     *            existing log conguration
     */
    public static void loadLog4jProperties(final String log4jPropsFile, final boolean replaceLogProps) {

        // Declared outside the try so the finally block can close whichever stream is open at the
        // end, including the second one opened in the non-replace branch.
        InputStream log4JConfig = null;

        try {
            System.out.println("Setting isThreadContextMapInheritable to true as System property");

            // Log4j reads this property when it creates its thread context map, so it must be set
            // before the context is initialized below. It makes ThreadContext values visible to
            // child threads.
            System.setProperty("isThreadContextMapInheritable", "true");
            System.out.println("Loading the log4j (for middleware) from  : " + log4jPropsFile);
            log4JConfig = new FileInputStream(log4jPropsFile);

            // Configures log4j w/o being associated with parent hierarchy
            System.out.println("Start - Initializing log4j (without log4j hierarchy)...");
            ConfigurationSource source = new ConfigurationSource(log4JConfig, new File(log4jPropsFile));
            // The null class loader argument leaves the choice of loader to Log4j. The source
            // supplies both the stream and the file location.
            LoggerContext loggerCtx = Configurator.initialize(null, source);
            // Added at context level so the dynamic log criteria are consulted for every event,
            // whatever appenders are configured afterwards.
            loggerCtx.addFilter(DynamicLogFilter.create("KONY_SERVER_DYNAMIC_LOG_LEVEL"));
            // When true, appenders are rebuilt from server properties, and initializeLog4j also
            // refreshes dynamic filters and levels. When false, the file is parsed again into the
            // current context and only levels are refreshed.
            if (replaceLogProps) {
                initializeLog4j(false);
            } else {
                LoggerContext ctx = (LoggerContext) LogManager.getContext(true);
                // The first stream has already been consumed by the first ConfigurationSource, so
                // it is closed and the file is reopened for the second parse. The finally block
                // closes this new stream.
                Closer.closeQuietly(log4JConfig);
                log4JConfig = new FileInputStream(log4jPropsFile);
                ctx.start(XmlConfigurationFactory.getInstance().getConfiguration(
                        new ConfigurationSource(log4JConfig, new File(log4jPropsFile))));
                updateLog4jLogLevel(false);
            }
            System.out.println("End - Initializing log4j...");
        } catch (Exception e) {
            System.out.println("Exception while loading middleware log4j properties ");
            e.printStackTrace();
        } finally {
            Closer.closeQuietly(log4JConfig);
        }
    }

    /**
     * Builds appenders for the configured SERVER_LOG_OPTION and attaches them to the com.wellato and
     * com.solvavo loggers. An option other than logfile, SYSLOG or database adds no main
     * appender. Admin mode writes admin.log with a different prefix and skips the payload loggers.
     */
    public static void initializeLog4j(boolean isAdmin) {
        // Get the log file location from the server properties
        String logFileLocation = ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.SERVER_LOG_LOCATION.name(), null);

        // Defaults to file logging. Any value other than logfile, SYSLOG or database matches no
        // branch below.
        String logOption = ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.SERVER_LOG_OPTION.name(), "logfile");

        String logLevel = ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.SERVER_LOG_LEVEL.name(),
                Level.ERROR.toString());

        System.out.println("Log location property value : " + logFileLocation);
        System.out.println("Log option property value : " + logOption);

        // All appenders and logger configs built below are added to this context's current
        // configuration rather than to a new one.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        // A blank or missing property falls back to catalina.home/logs in cloud mode, otherwise to
        // the user's home directory.
        if (StringUtils.isBlank(logFileLocation)) {
            if (MiddlewareValidationListener.isCloudSupport()) {
                logFileLocation = System.getProperty("catalina.home") + "/logs";
            } else {
                logFileLocation = System.getProperty("user.home") + "/konymflogs";
            }
        }
        // The regex matches one backslash, so "C:\logs" becomes "C:/logs" and appending
        // "/middleware.log" gives a consistent path.
        logFileLocation = logFileLocation.replaceAll("\\\\", "/");

        String logFileName = "/middleware.log";
        String logPatternPrefix = "[app.services]";

        if (isAdmin) {
            logFileName = "/admin.log";
            logPatternPrefix = "[server.console]";
        }

        // Create LayOut
        Layout<?> layout = (Layout<?>) PatternLayout.createLayout(
                logPatternPrefix
                        + "[%5p][%d{dd MMM yyyy HH:mm:ss,SSS}]:%x:[%t]:[%c:%M:%L]:%m%n",
                config, null, null, true, false, null, null);

        // Each name gets its own LoggerConfig carrying the main appender. updateRootLogger sets
        // these same names so their levels follow the root level.
        String[] defaultKonyLoggerNames = new String[] {
                "com.wellato",
                "com.solvavo" };

        // creating the logfile appender
        if ("logfile".equalsIgnoreCase(logOption)) {
            // Make sure the log directory exists
            new File(logFileLocation).mkdirs();
            System.out.println("Using log file for log4j : " + logFileLocation + logFileName);

            // For example, location "/opt/logs" yields "/opt/logs/middleware.log". A missing
            // directory was created just above.
            configureLogger(logFileLocation + logFileName, logOption, logLevel, config, layout,
                    "logfileappender", defaultKonyLoggerNames, logPatternPrefix);

        } else if ("SYSLOG".equalsIgnoreCase(logOption)) {

            // Create a Socket appender to connect to the syslog

            configureLogger(null, logOption, logLevel, config, layout, "SYSLOGappender",
                    defaultKonyLoggerNames, logPatternPrefix);

        } else if ("database".equalsIgnoreCase(logOption)) {

            // The null file path and non-file option send createLogAppender to its JDBC branch.
            configureLogger(null, logOption, logLevel, config, layout, "databaseappender",
                    defaultKonyLoggerNames, logPatternPrefix);
        }

        // The payload loggers always write to their own files, whatever the main log option is.
        // Their levels are then set to DEBUG or OFF by updateLog4jLogLevel.
        if (!isAdmin) {
            configureLogger(logFileLocation + "/server-device-payload.log", "logfile", logLevel, config, layout,
                    "DEVICEappender", new String[] { DevicePayloadLogger.class.getName() }, logPatternPrefix);
            configureLogger(logFileLocation + "/server-datasource-payload.log", "logfile", logLevel, config, layout,
                    "DATASOURCEappender", new String[] { DatasourcePayloadLogger.class.getName() }, logPatternPrefix);
        }

        // Pushes the newly added LoggerConfigs to loggers that already exist.
        ctx.updateLoggers();

        // Levels are applied last, so the levels read from properties replace the level each
        // logger config was created with.
        updateLogFiltersInDynamicLogManager();
        updateLog4jLogLevel(isAdmin);

    }

    /**
     * Creates and starts the appender, registers it in the configuration under appenderName, then
     * gives each listed logger name a LoggerConfig that references it. One appender instance is
     * shared by all the names.
     */
    private static void configureLogger(String logFile, String logOption, String logLevel, Configuration config,
            Layout<?> layout, String appenderName, String[] loggerNames, String logPatternPrefix) {
        Appender middlewareLogAppender = createLogAppender(logFile, config, layout, appenderName, logOption,
                logPatternPrefix);
        // Appenders added to an already running configuration are not started by it, so the
        // appender is started here before it receives events.
        middlewareLogAppender.start();
        config.addAppender(middlewareLogAppender);

        // The reference resolves by name, so it must equal the name used when the appender was
        // created.
        AppenderRef middlewareRef = AppenderRef.createAppenderRef(appenderName, null, null);

        AppenderRef[] middlewareRefs = {
                middlewareRef
        };

        for (String loggerName : loggerNames) {
            createAndAddLogger(middlewareLogAppender, middlewareRefs,
                    config, loggerName, logLevel);
        }
    }

    /**
     * Update log4j log level.
     */
    public static void updateLog4jLogLevel(boolean isAdmin) {
        // Defaults to ERROR when the property is missing.
        String persistedLevel = ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.SERVER_LOG_LEVEL.name(),
                Level.ERROR.toString());
        updateRootLogger(persistedLevel);
        // Payload loggers are configured only outside admin mode, so admin skips their toggles.
        if (!isAdmin) {
            // device and datasource payload logging controls
            String logDevicePayloads = ConfigUtility.getProperty(
                    Environment.ENV_COFIG_PROPS.LOG_DEVICE_PAYLOAD.name(), "false");
            updatePayloadLogger(logDevicePayloads, DevicePayloadLogger.class.getName());
            String logDatasourcePayloads = ConfigUtility.getProperty(
                    Environment.ENV_COFIG_PROPS.LOG_DATASOURCE_PAYLOAD.name(), "false");
            updatePayloadLogger(logDatasourcePayloads, DatasourcePayloadLogger.class.getName());
        }
    }

    /**
     * Update root logger.
     *
     * @param persistedLevel
     *            the persisted level
     */
    public static void updateRootLogger(String persistedLevel) {
        // A null level leaves every logger unchanged.
        if (persistedLevel != null) {
            // The same lock is held in updateLoggerLevel and removeLoggerLevel, so edits to the
            // configuration's logger map and the updateLoggers that follows do not interleave
            // between these methods.
            synchronized (lock) {
                LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                // The empty name is the root logger. com.wellato and com.solvavo are set as well
                // because initializeLog4j gives them their own LoggerConfigs, which would
                // otherwise keep the level they were created with.
                updateLogLevel(ctx, "", persistedLevel);
                updateLogLevel(ctx, "com.wellato", persistedLevel);
                updateLogLevel(ctx, "com.solvavo", persistedLevel);
                ctx.updateLoggers();
            }
        }
    }

    /**
     * Update payload logging.
     *
     * @param logPayload
     *            whether or not logging that payload
     * @param loggerName
     *            the name of the logger
     */
    public static void updatePayloadLogger(String logPayload, String loggerName) {
        // "1", or "true" in any case, enables DEBUG. Anything else, including null or "yes", turns
        // the logger OFF.
        if ("1".equals(logPayload) || "true".equalsIgnoreCase(logPayload)) {
            updateLoggerLevel(loggerName, Level.DEBUG.name());
        } else {
            updateLoggerLevel(loggerName, Level.OFF.name());
        }
    }

    /**
     * Update logger level.
     *
     * @param loggerName
     *            the name of the logger
     * @param logLevel
     *            the log level
     */
    public static void updateLoggerLevel(String loggerName, String logLevel) {
        synchronized (lock) {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            updateLogLevel(ctx, loggerName, logLevel);
            ctx.updateLoggers();
        }
    }

    /**
     * Remove logger.
     *
     * @param loggerName
     *            the name of the logger
     */
    public static void removeLoggerLevel(String loggerName) {
        synchronized (lock) {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            // Once the exact entry is removed, that name inherits from its nearest configured
            // ancestor.
            removeLogLevel(ctx, loggerName);
            ctx.updateLoggers();
        }
    }

    /**
     * Update log level.
     * 
     * @param ctx
     *            the context
     * @param loggerName
     *            the name of the logger
     * @param logLevel
     *            the log level
     */
    public static void updateLogLevel(LoggerContext ctx, String loggerName, String logLevel) {
        Configuration config = ctx.getConfiguration();
        // The exact-name map lookup matters because getLoggerConfig returns the nearest ancestor.
        // Setting "a.b.c" when only "a" is configured creates a new config instead of changing the
        // level of "a".
        if (config.getLoggers().get(loggerName) != null) {
            LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
            // The level is written only when the name differs. An unrecognized string such as
            // "verbose" becomes ERROR.
            if (loggerConfig != null && !loggerConfig.getLevel().toString().equalsIgnoreCase(logLevel)) {
                loggerConfig.setLevel(Level.toLevel(logLevel, Level.ERROR));
            }
        } else {
            // Additive, so events at this logger still reach the parent's appenders.
            final LoggerConfig loggerConfig = new LoggerConfig(loggerName, Level.toLevel(logLevel, Level.ERROR), true);
            config.addLogger(loggerName, loggerConfig);
        }
    }

    /**
     * Remove log level.
     * 
     * @param ctx
     *            the ctx
     * @param loggerName
     *            the name of the logger
     */
    public static void removeLogLevel(LoggerContext ctx, String loggerName) {
        Configuration config = ctx.getConfiguration();
        // Only an exact entry is removed. Removing a name with no entry does nothing, so an
        // ancestor config is never removed by mistake.
        if (config.getLoggers().get(loggerName) != null) {
            config.removeLogger(loggerName);
        }

    }

    private static Appender createLogAppender(String logFile, Configuration loggerConfig, Layout<?> layout,
            String appenderName, String logOption, String logPatternPrefix) {

        // Files roll at 10MB, keeping up to 10 numbered backups named from logFile plus ".%i",
        // such as middleware.log.1.
        final String MAX_FILE_SIZE = "10MB";
        final String MAX_FILE_COUNT = "10";
        final String BUFFERED_SIZE_STR = "8192";

        final String SYS_LOG_HOST = "localhost";
        final String SYS_LOG_PORT = "514";
        final String SYS_LOG_PROTOCOL = "UDP";
        final String TIMEOUT = "10000";

        if ("logfile".equalsIgnoreCase(logOption) && logFile != null) {
            DefaultRolloverStrategy rolloverStrategy = DefaultRolloverStrategy.createStrategy(MAX_FILE_COUNT, null,
                    null,
                    null, loggerConfig);
            SizeBasedTriggeringPolicy sizeBasedPolicy = SizeBasedTriggeringPolicy.createPolicy(MAX_FILE_SIZE);
            return CustomRollingFileAppender.createAppender(logFile, logFile + ".%i", "true", appenderName, "true",
                    BUFFERED_SIZE_STR, "true", sizeBasedPolicy, rolloverStrategy, layout,
                    null, "true", "false", "false", loggerConfig);
        } else if ("SYSLOG".equalsIgnoreCase(logOption)) {
            // Sends layout-formatted events over UDP to port 514 on localhost. The 10000 ms
            // timeout is passed both as an int and as a string.
            return SocketAppender.createAppender(SYS_LOG_HOST, SYS_LOG_PORT, SYS_LOG_PROTOCOL, null,
                    Integer.parseInt(TIMEOUT), TIMEOUT, "true", "SYSLOGappender",
                    "false", "true", layout, null, "false", loggerConfig);
        } else {

            // The JNDI name of the data source comes from server properties. Each event becomes a
            // row in server_application_log.
            String databaseLoggerJndi = ConfigUtility
                    .getProperty(Environment.ENV_COFIG_PROPS.SERVER_LOGGER_JNDI_NAME.name(), null);
            // Each column value is produced by a pattern. "%.-4000message" keeps at most the first
            // 4000 characters of the message, and the service_name column stores the admin or
            // middleware prefix.
            return JdbcAppender.createAppender("databaseappender", "false", null,
                    DataSourceConnectionSource.createConnectionSource(databaseLoggerJndi), "0",
                    "server_application_log",
                    new ColumnConfig[] { createColumnConfig("service_name", logPatternPrefix, loggerConfig),
                            createColumnConfig("log_level", "%level", loggerConfig),
                            createColumnConfig("event_date", "%d{dd MMM yyyy HH:mm:ss,SSS}", loggerConfig),
                            createColumnConfig("request_id", "%x", loggerConfig),
                            createColumnConfig("thread_name", "%t", loggerConfig),
                            createColumnConfig("additonal_info", "%c:%M:%L", loggerConfig),
                            createColumnConfig("log_message", "%.-4000message", loggerConfig),
                            createColumnConfig("exception_trace", "%ex{full}", loggerConfig) });
        }
    }

    private static void createAndAddLogger(Appender appender, AppenderRef[] appenderRefs, Configuration logconfig,
            String loggerName, String logLevel) {
        // Additivity is "false", so events handled here do not also go to the root logger's
        // appenders. The appender is referenced by name and added as an instance so the config
        // holds it directly.
        LoggerConfig loggerConfig = LoggerConfig.createLogger("false", Level.toLevel(logLevel, Level.ERROR), loggerName,
                "true", appenderRefs, null, logconfig, null);

        loggerConfig.addAppender(appender, null, null);
        logconfig.addLogger(loggerName, loggerConfig);
    }

    private static ColumnConfig createColumnConfig(String columnName, String pattern, Configuration loggerConfig) {
        // Each column is filled from a layout pattern, not from a literal value or the event
        // timestamp.
        return ColumnConfig.createColumnConfig(loggerConfig, columnName, pattern, null, "false", "false", "false");
    }

    private static void updateLogFiltersInDynamicLogManager() {

        // Only "false", in any case, disables client override. A missing property or any other
        // value, such as "no", enables it.
        boolean enableClientOverride = !"false".equalsIgnoreCase(ConfigUtility
                .getProperty("KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE", "true"));

        // Rebuilds the criteria from current property values each time initializeLog4j runs. The
        // client-override criterion is built from the flag computed above.
        DYNAMIC_LOG_MANAGER
                .add("KONY_SERVER_LOGFILTER_USER_ID",
                        ConfigUtility.getProperty("KONY_SERVER_LOGFILTER_USER_ID"))
                .add("KONY_SERVER_LOGFILTER_CLIENT_IP",
                        ConfigUtility.getProperty("KONY_SERVER_LOGFILTER_CLIENT_IP"))
                .add("KONY_SERVER_LOGFILTER_SERVICE_NAME",
                        ConfigUtility.getProperty("KONY_SERVER_LOGFILTER_SERVICE_NAME"))
                .add(DynamicLogCriteriaHelper.buildClientOverrideLogCriteria("KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE",
                        enableClientOverride));
    }

    /**
     * Called per request with the service id. Each of the three keys is matched against a value
     * taken from the request, and the dynamic manager sets the level on a match.
     */
    public static void matchAndSetDynamicLogLevel(HttpServletRequest request, String serviceId) {

        String clientIp = HttpUtil.getRemoteAddress(request);

        DYNAMIC_LOG_MANAGER.matchAndSetLevel("KONY_SERVER_LOGFILTER_CLIENT_IP", clientIp);

        DYNAMIC_LOG_MANAGER.matchAndSetLevel("KONY_SERVER_LOGFILTER_SERVICE_NAME", serviceId);

        // The header value is passed as it stands. A request without the header passes null.
        DYNAMIC_LOG_MANAGER.matchAndSetLevel("KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE",
                request.getHeader("X-Kony-Log-Level-Override"));

    }

}
