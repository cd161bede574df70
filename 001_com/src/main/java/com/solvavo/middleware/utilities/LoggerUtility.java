/*
 * Sets up Log4j 2 for the middleware from an XML file at startup and changes logger levels at
 * runtime from values read through ConfigUtility. loadLog4jProperties builds the LoggerContext,
 * then applies the root level, the per-logger levels, the payload loggers and, for non-admin
 * contexts, the dynamic log filters and trace levels. Runtime level changes go through
 * updateLogLevel or removeLogLevel while holding the shared lock, followed by ctx.updateLoggers()
 * so live loggers pick up the edited Configuration. For each request, matchAndSetDynamicLogLevel
 * sets a thread-level override, and addClientLogLevelInResponseHeader reports that level back to
 * the client.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.logger.DynamicLogCriteriaHelper;
import com.wellato.mobilefabric.logger.DynamicLogFilter;
import com.wellato.mobilefabric.logger.DynamicLogManager;
import com.wellato.mobilefabric.util.HttpUtil;
import com.wellato.mobilefabric.util.LogLevelConstants;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.config.AuditLogFilter;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.DatasourcePayloadLogger;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.datasourcelogs.LogDataSourceData;
import com.solvavo.middleware.datasourcelogs.LogDeviceRequestData;
import com.solvavo.middleware.datasourcelogs.LogDeviceResponseData;
import com.solvavo.middleware.environment.EnvironmentProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;

public final class LoggerUtility  {
    /**
     * Uses the log4j 1.x Logger API, unlike the Log4j 2 classes this class configures.
     */
    private static final Logger LOGGER = Logger.getLogger(LoggerUtility.class);
    /**
     * Serializes edits to the shared Log4j Configuration. updateLogLevel and removeLogLevel do not
     * take it themselves; inside this class they are only called while it is held.
     */
    private static Object lock = new Object();
    /**
     * The key must match the one given to DynamicLogFilter.create and to getThreadContextLevel, so
     * that the filter, the criteria and the header logic all read the same thread-context entry.
     */
    public static final DynamicLogManager DYNAMIC_LOG_MANAGER = DynamicLogManager
            .create("KONY_SERVER_DYNAMIC_LOG_LEVEL");

    /**
     * Only static members, so instances are never needed.
     */
    private LoggerUtility() {
    }

    /**
     * This method loads the log4j properties from the specified file name.
     *
     * @param log4jPropsFile filename for log4j config.
     * @param isAdmin when true, dynamic log filters, payload loggers and trace logs are not set up.
     */
    public static void loadLog4jProperties(String log4jPropsFile, boolean isAdmin) {

        InputStream log4JConfig = null;

        try {
            System.out.println("Setting isThreadContextMapInheritable to true as System property");
            // Set before Log4j initializes so child threads inherit ThreadContext values,
            // including the dynamic log level set per request.
            System.setProperty("isThreadContextMapInheritable", "true");
            System.out.println("Loading the log4j (for middleware) from  : " + log4jPropsFile);
            log4JConfig = new FileInputStream(log4jPropsFile);
            System.out.println("Start - Initializing log4j (without log4j hierarchy)...");
            ConfigurationSource source = new ConfigurationSource(log4JConfig,
                    new File(log4jPropsFile));
            // initialize reads the stream once, so start is given a configuration parsed again as
            // XML from resetInputStream.
            LoggerContext loggerCtx = Configurator.initialize(null, source);
            loggerCtx.start(XmlConfigurationFactory.getInstance().getConfiguration(loggerCtx,
                    source.resetInputStream()));
            // The filter is added to the configuration the context holds after start so every
            // event passes through it; admin contexts never get it.
            if(!isAdmin) {
                loggerCtx.addFilter(DynamicLogFilter.create("KONY_SERVER_DYNAMIC_LOG_LEVEL"));
            }
            // Runs for admin contexts too, so the root and custom levels still apply there.
            updateLog4jLogLevel();
            if(!isAdmin) {
                updateLogFiltersInDynamicLogManager();
                updatePayloadLoggers();
                initializTraceLogLevel();
            }
            System.out.println("End - Initializing log4j...");
        } catch (Exception e) {
            System.out.println("Exception while loading middleware log4j properties ");
            e.printStackTrace();
        } finally {
            // Runs whether or not initialization succeeded, so the config file handle does not
            // stay open.
            Closer.closeQuietly(log4JConfig);
        }
    }

    /**
     * Method to update log4j loggers based on the DB / environment config property
     */
    public static void updateLog4jLogLevel() {
        // A blank or missing SERVER_LOG_LEVEL leaves the root level as the XML set it, but custom
        // loggers are still applied.
        String persistedLevel = ConfigUtility
                .getProperty(EnvironmentProperties.SERVER_LOG_LEVEL.name());
        if (StringUtils.isNotBlank(persistedLevel)) {
            updateRootLogger(persistedLevel);
        }
        updateCustomLoggers();
    }

    /**
     * Each flag defaults to "false", which turns the matching logger OFF rather than leaving it
     * untouched.
     */
    public static void updatePayloadLoggers() {
        String logDevicePayloads = ConfigUtility
                .getProperty(EnvironmentProperties.LOG_DEVICE_PAYLOAD.name(), "false");
        updatePayloadLogger(logDevicePayloads, DevicePayloadLogger.class.getName());

        String logDatasourcePayloads = ConfigUtility
                .getProperty(EnvironmentProperties.LOG_DATASOURCE_PAYLOAD.name(), "false");
        updatePayloadLogger(logDatasourcePayloads, DatasourcePayloadLogger.class.getName());

        String logAuditInfo = ConfigUtility
                .getProperty(EnvironmentProperties.LOG_AUDIT_INFO.name(), "false");
        updatePayloadLogger(logAuditInfo, AuditLogFilter.class.getName());
    }

    /**
     * A null or empty map changes nothing, so loggers set by an earlier call stay in place. A
     * blank level removes that logger's config, and any other value sets it. A single
     * updateLoggers call pushes the whole batch.
     */
    private static void updateCustomLoggers() {
        Map<String, String> loggerLevelMap = DBConfigSubject.getInstance().getLoggerLevelMap();
        if (loggerLevelMap != null && loggerLevelMap.size() > 0) {
            synchronized (lock) {
                LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                for (Map.Entry<String, String> entry : loggerLevelMap.entrySet()) {
                    String logLevel = entry.getValue();
                    if (StringUtils.isBlank(logLevel)) {
                        removeLogLevel(ctx, entry.getKey());
                    } else {
                        updateLogLevel(ctx, entry.getKey(), logLevel);
                    }
                }
                ctx.updateLoggers();
            }
        }
    }

    /**
     * Update the log4j root logger based on the parameter passed
     * @param persistedLevel the string value for the log level - DEBUG, INFO, ERROR, FATAL, etc.
     */
    public static void updateRootLogger(String persistedLevel) {
        // The empty name is the root LoggerConfig. The com.wellato and com.solvavo entries are set
        // as well, so their package-level configs follow the root. For example, "INFO" sets all
        // three to INFO.
        if (persistedLevel != null) {
            synchronized (lock) {
                LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                updateLogLevel(ctx, "", persistedLevel);
                updateLogLevel(ctx, "com.wellato", persistedLevel);
                updateLogLevel(ctx, "com.solvavo", persistedLevel);
                ctx.updateLoggers();
            }
        }
    }

    /**
     * Set the passed output logger and set the log level based on the passed parameter
     *
     * @param logPayload
     * @param loggerName
     */
    public static void updatePayloadLogger(String logPayload, String loggerName) {
        // Only "1" or "true" in any case enables DEBUG. For example, null, "yes" or "0" all give
        // OFF.
        if ("1".equals(logPayload) || "true".equalsIgnoreCase(logPayload)) {
            updateLoggerLevel(loggerName, Level.DEBUG.name());
        } else {
            updateLoggerLevel(loggerName, Level.OFF.name());
        }
    }

    /**
     * update logger level in the log4j config
     * @param loggerName name to be updated or newly added
     * @param logLevel level to be set
     */
    public static void updateLoggerLevel(String loggerName, String logLevel) {
        synchronized (lock) {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            updateLogLevel(ctx, loggerName, logLevel);
            ctx.updateLoggers();
        }
    }

    /**
     * remove logger from the config
     * @param loggerName logger name to be removed
     */
    public static void removeLoggerLevel(String loggerName) {
        synchronized (lock) {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            removeLogLevel(ctx, loggerName);
            ctx.updateLoggers();
        }
    }

    /**
     * Method will set the log level for the logger
     * @param loggerName logger name that needs to be added
     * @param logLevel log level to be set
     */
    public static void updateLogLevel(LoggerContext ctx, String loggerName, String logLevel) {
        // The exact-name lookup in getLoggers() is needed because getLoggerConfig returns the
        // nearest ancestor. Without it, a new name would change its parent's level. The level is
        // only set when it differs case-insensitively. An unknown name such as "VERBOSE" falls
        // back to ERROR.
        Configuration config = ctx.getConfiguration();
        if (config.getLoggers().get(loggerName) != null) {
            LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
            if (loggerConfig != null
                    && !loggerConfig.getLevel().toString().equalsIgnoreCase(logLevel)) {
                loggerConfig.setLevel(Level.toLevel(logLevel, Level.ERROR));
            }
        } else {
            // A new LoggerConfig is built with additivity false, so its events are not also
            // written by parent appenders, and with a reference to the appender chosen from
            // SERVER_LOG_OPTION.
            String logAppenderName = getLogAppenderName();
            Appender appender = config.getAppender(logAppenderName);
            AppenderRef middlewareRef = AppenderRef.createAppenderRef(logAppenderName, null, null);
            AppenderRef[] middlewareRefs = new AppenderRef[] { middlewareRef };
            LoggerConfig loggerConfig =
                    LoggerConfig.createLogger(Boolean.valueOf("false"),
                            Level.toLevel(logLevel, Level.ERROR), loggerName, "true", middlewareRefs,
                            null, config, null);
            // The appender is attached only if the configuration defines it; the reference is kept
            // either way.
            if (appender != null) {
                loggerConfig.addAppender(appender, null, null);
            }
            // The new logger takes effect only after the caller runs ctx.updateLoggers().
            config.addLogger(loggerName, loggerConfig);
        }
    }

    /**
     * Compares SERVER_LOG_OPTION case-insensitively. For example, "syslog" gives "SYSLOGappender",
     * and a missing or unknown value gives "logfileappender". The returned names must match
     * appenders defined in the XML.
     */
    private static String getLogAppenderName() {
        String logOption = ConfigUtility.getProperty(
                EnvironmentProperties.SERVER_LOG_OPTION.name(), "logfile");
        if ("SYSLOG".equalsIgnoreCase(logOption)) {
            return "SYSLOGappender";
        } else if ("database".equalsIgnoreCase(logOption)) {
            return "databaseappender";
        } else {
            return "logfileappender";
        }
    }

    /**
     * Method will remove the specified logger
     * @param ctx log4j context
     * @param loggerName logger name that needs to be removed
     */
    public static void removeLogLevel(LoggerContext ctx, String loggerName) {
        Configuration config = ctx.getConfiguration();
        // Only a logger configured under exactly this name is removed. After updateLoggers it
        // inherits from its nearest configured ancestor.
        if (config.getLoggers().get(loggerName) != null) {
            config.removeLogger(loggerName);
        }
    }

    private static void updateLogFiltersInDynamicLogManager() {
        // Override stays enabled unless the property is "false" in some case. For example,
        // missing, "no" or "0" all give true.
        boolean enableClientOverride = !"false".equalsIgnoreCase(ConfigUtility.getProperty(
                "KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE", "true"));
        // Registers one criterion per filter property, and the client-override criterion last. In
        // this class, only the client IP, device ID, service name and override keys are matched
        // per request.
        DYNAMIC_LOG_MANAGER
                .add("KONY_SERVER_LOGFILTER_TENANT_ID",
                        ConfigUtility.getProperty(
                                "KONY_SERVER_LOGFILTER_TENANT_ID"))
                .add("KONY_SERVER_LOGFILTER_USER_ID", ConfigUtility
                        .getProperty("KONY_SERVER_LOGFILTER_USER_ID"))
                .add("KONY_SERVER_LOGFILTER_CLIENT_IP", ConfigUtility
                        .getProperty("KONY_SERVER_LOGFILTER_CLIENT_IP"))
                .add("KONY_SERVER_LOGFILTER_DEVICE_ID", ConfigUtility
                        .getProperty("KONY_SERVER_LOGFILTER_DEVICE_ID"))
                .add("KONY_SERVER_LOGFILTER_SERVICE_NAME",
                        ConfigUtility.getProperty(
                                "KONY_SERVER_LOGFILTER_SERVICE_NAME"))
                .add("KONY_SERVER_LOGFILTER_APP_NAME", ConfigUtility
                        .getProperty("KONY_SERVER_LOGFILTER_APP_NAME"))
                .add(DynamicLogCriteriaHelper.buildClientOverrideLogCriteria(
                        "KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE",
                        enableClientOverride));
    }

    /**
     * Each call compares one request value with its configured criterion and may set the thread's
     * dynamic level. The device ID and override headers may be absent, so null values are passed
     * on as they are. This has to run before addClientLogLevelInResponseHeader, which reads the
     * result.
     */
    public static void matchAndSetDynamicLogLevel(HttpServletRequest request,
            HttpServletResponse response, String serviceId) {
        String clientIp = HttpUtil.getRemoteAddress(request);
        DYNAMIC_LOG_MANAGER.matchAndSetLevel(
                "KONY_SERVER_LOGFILTER_CLIENT_IP", clientIp);
        DYNAMIC_LOG_MANAGER.matchAndSetLevel(
                "KONY_SERVER_LOGFILTER_DEVICE_ID",
                request.getHeader("X-Kony-DeviceId"));
        DYNAMIC_LOG_MANAGER.matchAndSetLevel(
                "KONY_SERVER_LOGFILTER_SERVICE_NAME", serviceId);
        DYNAMIC_LOG_MANAGER.matchAndSetLevel(
                "KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE",
                request.getHeader("X-Kony-Log-Level-Override"));
    }

    public static void addClientLogLevelInResponseHeader(HttpServletRequest request,
            HttpServletResponse response) {
        // The level the client sent, or null if it sent no header.
        Level previousValue = getLogLevelFromRequestHeader(request);
        Level afterValue = DynamicLogManager
                .getThreadContextLevel("KONY_SERVER_DYNAMIC_LOG_LEVEL");
        // Level constants are shared instances, so an identity check finds a change. For example,
        // no header plus a matched INFO sends INFO. A sent DEBUG with no match, which leaves the
        // default-off level, sends OFF. Sent OFF and still off sends nothing.
        if (previousValue != afterValue) {
            if (afterValue != LogLevelConstants.KONY_DEFAULT_OFF_LEVEL) {
                response.setHeader("X-KONY-DEVICE-LOG-LEVEL", afterValue.name());
            } else if (previousValue != null && previousValue != Level.OFF) {
                response.setHeader("X-KONY-DEVICE-LOG-LEVEL", Level.OFF.name());
            }
        }
    }

    public static void updateTraceLogsLevel(String level) {
        String loggerLevel = null;
        // The match is case-sensitive. For example, "ON" gives TRACE, "MEDIUM" gives DEBUG, and
        // "on" or any other value gives OFF.
        switch (level) {
            case "ON":
                loggerLevel = Level.TRACE.name();
                break;
            case "MEDIUM":
                loggerLevel = Level.DEBUG.name();
                break;
            default:
                loggerLevel = Level.OFF.name();
                break;
        }
        LOGGER.trace("Trace log level changed: level=" + loggerLevel);
        if (!StringUtils.isBlank(loggerLevel)) {
            // The same level is applied to the device request, device response and datasource data
            // loggers, each under the lock.
            updateLoggerLevel(LogDeviceRequestData.class.getName(), loggerLevel);
            updateLoggerLevel(LogDeviceResponseData.class.getName(), loggerLevel);
            updateLoggerLevel(LogDataSourceData.class.getName(), loggerLevel);
        }
    }

    private static Level getLogLevelFromRequestHeader(HttpServletRequest request) {
        // the request header "X-KONY-DEVICE-LOG-LEVEL" carries the log level requested by the client
        String logLevel = request.getHeader("X-KONY-DEVICE-LOG-LEVEL");
        // A missing header gives null. An unparseable value gives the default-off level rather
        // than null.
        return logLevel != null ? Level.toLevel(logLevel, LogLevelConstants.KONY_DEFAULT_OFF_LEVEL)
                : null;
    }

    static void initializTraceLogLevel() {
        // Trace logging stays OFF unless KONY_SERVER_TRACELOGS_LEVEL is set.
        String traceLogLevel = ConfigUtility.getProperty(
                "KONY_SERVER_TRACELOGS_LEVEL", "OFF");
        updateTraceLogsLevel(traceLogLevel);
    }

}
