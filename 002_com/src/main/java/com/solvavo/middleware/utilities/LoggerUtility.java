/*
 * Sets up Log4j 2 logging for the middleware and changes it while the server runs.
 * loadLog4jProperties builds a logger context from an XML file and then applies levels held in
 * config. These are a persisted server level, per-logger levels from DBConfigSubject, payload and
 * audit switches, trace levels, and criteria registered with the shared DynamicLogManager. Every
 * level change goes through updateLogLevel or removeLogLevel under LOCK, followed by one
 * updateLoggers call. On each request, matchAndSetDynamicLogLevel passes request values to the
 * dynamic manager, and addClientLogLevelInResponseHeader reports a changed thread level back in a
 * header.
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
import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.config.TraceLogProperties;
import com.solvavo.middleware.datasourcelogs.LogDeviceRequestData;
import com.solvavo.middleware.datasourcelogs.LogDeviceResponseData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class LoggerUtility {

    private static final Logger LOGGER = LogManager.getLogger(LoggerUtility.class);
    /**
     * Serialises every change to the shared logger configuration so that adds, removes and
     * updateLoggers calls from different threads do not interleave.
     */
    private static final Object LOCK = new Object();
    /**
     * Uses the same name as the filter added to the context and the thread level read in
     * addClientLogLevelInResponseHeader, which ties the three together.
     */
    public static final DynamicLogManager DYNAMIC_LOG_MANAGER = DynamicLogManager.create("KONY_SERVER_DYNAMIC_LOG_LEVEL");

    /**
     * Any exception, including a missing file, is printed and swallowed, so startup continues with
     * whatever was already applied before the failure. With isAdmin set, only the level step runs
     * after start.
     */
    public static void loadLog4jProperties(String log4jPropsFile, boolean isAdmin) {
        InputStream log4JConfig = null;

        try {

            System.out.println("Setting isThreadContextMapInheritable to true as System property");
            // Set before the context is initialised so Log4j can read it when it creates its
            // thread context map; child threads then inherit the parent's map.
            System.setProperty("isThreadContextMapInheritable", "true");
            System.out.println("Loading the log4j (for middleware) from  : " + log4jPropsFile);

            log4JConfig = new FileInputStream(log4jPropsFile);

            System.out.println("Start - Initializing log4j (without log4j hierarchy)...");
            final ConfigurationSource source = new ConfigurationSource(log4JConfig, new File(log4jPropsFile));
            LoggerContext loggerCtx = Configurator.initialize(null, source);

            // resetInputStream gives a source that can be read again, because the stream was
            // already used by the first parse in Configurator.initialize.
            loggerCtx.start(XmlConfigurationFactory.getInstance().getConfiguration(loggerCtx, source.resetInputStream()));
            // The filter is added after start, to the configuration the context then holds, so it
            // is not dropped with the replaced one; admin contexts never get it.
            if (!isAdmin) {
                // Register only to Middleware Logger Context
                loggerCtx.addFilter(DynamicLogFilter.create("KONY_SERVER_DYNAMIC_LOG_LEVEL"));
            }

            // Apply the persisted server log level, or only the custom logger levels when none is set
            updateLog4jLogLevel();

            // Only the middleware context gets dynamic criteria, payload switches and trace
            // levels.
            if (!isAdmin) {
                updateLogFiltersInDynamicLogManager();
                updatePayloadLoggers();
                initializeTraceLogLevel();
            }

            System.out.println("End - Initializing log4j...");

        } catch (Exception e) {
            System.out.println("Exception while loading middleware log4j properties ");
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike; the stream is still null if opening the file
            // threw.
            Closer.closeQuietly(log4JConfig);
        }
    }

    /**
     * Both branches end with the DB logger map applied, because updateRootLogger calls
     * updateCustomLoggers after setting its levels.
     */
    public static void updateLog4jLogLevel() {
        String persistedLevel = (String) LoggerProperties.SERVER_LOG_LEVEL.getFromConfig();
        if (StringUtils.isNotBlank(persistedLevel)) {
            updateRootLogger(persistedLevel);
        } else {
            updateCustomLoggers();
        }
    }

    /**
     * Each of the three settings switches one logger, named by its class, to DEBUG or OFF through
     * updatePayloadLogger.
     */
    public static void updatePayloadLoggers() {
        String logDevicePayloads = (String) LoggerProperties.LOG_DEVICE_PAYLOAD.getFromConfig();
        updatePayloadLogger(logDevicePayloads, DevicePayloadLogger.class);

        String logDatasourcePayloads = (String) LoggerProperties.LOG_DATASOURCE_PAYLOAD.getFromConfig();
        updatePayloadLogger(logDatasourcePayloads, DatasourcePayloadLogger.class);

        String logAuditInfo = (String) LoggerProperties.LOG_AUDIT_INFO.getFromConfig();
        updatePayloadLogger(logAuditInfo, AuditLogFilter.class);
    }

    public static Level toLevel(String logLevel) {
        // Unknown or null names fall back to ERROR: for example "VERBOSE" gives ERROR, while
        // "debug" gives DEBUG because Log4j matches names without regard to case.
        return Level.toLevel(logLevel, Level.ERROR);
    }

    public static void updateRootLogger(String logLevel) {
        // Sets the same level on StringUtils.EMPTY and both package names. The custom map is
        // applied afterwards so that its per-logger levels override these.
        updateLoggerLevel(toLevel(logLevel), StringUtils.EMPTY, "com.wellato", "com.solvavo");

        updateCustomLoggers();
    }

    public static void updateTimerLogger(String logLevel) {
        updateLoggerLevel(toLevel(logLevel), "com.solvavo.middleware.timer", "com.solvavo.middleware.service",
                "com.solvavo.middleware.classloader", "com.wellato.middleware.dbcommons.dao");

        updateCustomLoggers();
    }

    /**
     * Only "1" or "true" (in any case) enable the logger at DEBUG; null, "0", "yes" or any other
     * value turn it OFF.
     */
    public static void updatePayloadLogger(String logPayload, Class<?> loggerName) {
        if ("1".equals(logPayload) || "true".equalsIgnoreCase(logPayload)) {
            updateLoggerLevel(Level.DEBUG, loggerName.getName());
        } else {
            updateLoggerLevel(Level.OFF, loggerName.getName());
        }
    }

    /**
     * Does nothing when the level or the name array is null. Each name is updated, then a single
     * updateLoggers call pushes every change to live loggers at once.
     */
    public static void updateLoggerLevel(Level logLevel, String... loggerNames) {
        if (logLevel == null || loggerNames == null) {
            return;
        }

        // The guard avoids building the Arrays.toString text when debug output is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Updating log levels. Level = {}, Loggers = {}", logLevel, Arrays.toString(loggerNames));
        }

        synchronized (LOCK) {
            final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            for (String loggerName : loggerNames) {
                updateLogLevel(ctx, logLevel, loggerName);
            }
            // Without this call, existing logger instances keep their old effective levels.
            ctx.updateLoggers();
        }
    }

    /**
     * Dropping the exact-name config makes the name inherit from its nearest parent again; names
     * that have no config are ignored.
     */
    public static void removeLoggerLevel(String loggerName) {
        synchronized (LOCK) {
            final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            removeLogLevel(ctx, loggerName);
            ctx.updateLoggers();
        }
    }

    /**
     * Matches service, client IP, device ID and finally the override header, in that order, on the
     * shared manager. Headers that are absent are passed on as null.
     */
    public static void matchAndSetDynamicLogLevel(HttpServletRequest request, HttpServletResponse response,
            String serviceId) {
        matchAndSetDynamicLogLevel(LoggerProperties.SERVICE_NAME_LOG_CRITERIA, serviceId);

        matchAndSetDynamicLogLevel(LoggerProperties.CLIENT_IP_LOG_CRITERIA, HttpUtil.getRemoteAddress(request));
        matchAndSetDynamicLogLevel(LoggerProperties.DEVICE_ID_LOG_CRITERIA, request.getHeader("X-Kony-DeviceId"));

        matchAndSetDynamicLogLevel(LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE,
                request.getHeader("X-Kony-Log-Level-Override"));
    }

    public static void matchAndSetDynamicLogLevel(LoggerProperties property, String propValue) {
        DYNAMIC_LOG_MANAGER.matchAndSetLevel(property.getName(), propValue);
    }

    /**
     * Compares the level the client sent with the level the dynamic manager left on this thread,
     * and writes the header only when they differ. For example, if the client sent DEBUG and the
     * thread is now at the default-off level, the header becomes OFF. If the client sent nothing
     * and the thread is at default-off, no header is written.
     */
    public static void addClientLogLevelInResponseHeader(HttpServletRequest request, HttpServletResponse response) {
        Level previousValue = getLogLevelFromRequestHeader(request);
        Level afterValue = DynamicLogManager.getThreadContextLevel("KONY_SERVER_DYNAMIC_LOG_LEVEL");

        if (previousValue != afterValue) {
            if (afterValue != LogLevelConstants.KONY_DEFAULT_OFF_LEVEL) {
                response.setHeader("X-KONY-DEVICE-LOG-LEVEL", afterValue.name());
            } else if (previousValue != null && previousValue != Level.OFF) {
                response.setHeader("X-KONY-DEVICE-LOG-LEVEL", Level.OFF.name());
            }
        }
    }

    /**
     * Matching is case-sensitive, so "on" gives OFF. A null argument throws NullPointerException
     * from the switch.
     */
    public static void updateTraceLogsLevel(String level) {

        Level loggerLevel;
        switch (level) {
            case "ON":
                loggerLevel = Level.TRACE;
                break;
            case "MEDIUM":
                loggerLevel = Level.DEBUG;
                break;
            default:
                loggerLevel = Level.OFF;
                break;
        }

        updateLoggerLevel(loggerLevel, LogDeviceRequestData.class.getName(), LogDeviceResponseData.class.getName());

    }

    public static void addDynamicLogCriteria(LoggerProperties criteria, String value) {
        DYNAMIC_LOG_MANAGER.add(criteria.getName(), value);
    }

    /**
     * An empty map changes nothing. A blank value removes that logger's config so it falls back to
     * its parent; other values go through toLevel, so unknown text becomes ERROR.
     */
    private static void updateCustomLoggers() {
        Map<String, String> loggerLevelMap = DBConfigSubject.getInstance().getLoggerLevelMap();
        if (loggerLevelMap.size() > 0) {
            synchronized (LOCK) {
                final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                for (Map.Entry<String, String> entry : loggerLevelMap.entrySet()) {
                    String logLevel = entry.getValue();
                    if (StringUtils.isBlank(logLevel)) {
                        removeLogLevel(ctx, entry.getKey());
                    } else {
                        updateLogLevel(ctx, toLevel(logLevel), entry.getKey());
                    }
                }

                ctx.updateLoggers();
            }
        }
    }

    /**
     * Registers the criteria from config in this order. The client-override criterion is built
     * from a boolean flag rather than a string value.
     */
    private static void updateLogFiltersInDynamicLogManager() {
        addDynamicLogCriteria(LoggerProperties.TENANT_ID_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.USER_ID_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.CLIENT_IP_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.DEVICE_ID_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.SERVICE_NAME_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.MFAPP_NAME_LOG_CRITERIA);
        DYNAMIC_LOG_MANAGER
                .add(DynamicLogCriteriaHelper.buildClientOverrideLogCriteria(
                        LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE.getName(),
                        (boolean) LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE.getFromConfig()));

    }

    private static void addDynamicLogCriteria(LoggerProperties criteria) {
        addDynamicLogCriteria(criteria, (String) criteria.getFromConfig());
    }

    /**
     * Returns null when the header is absent. An unrecognised value becomes the default-off level,
     * so it can be compared directly with the thread level.
     */
    private static Level getLogLevelFromRequestHeader(HttpServletRequest request) {
        String logLevel = request.getHeader("X-KONY-DEVICE-LOG-LEVEL");
        return (logLevel != null) ? Level.toLevel(logLevel, LogLevelConstants.KONY_DEFAULT_OFF_LEVEL) : null;
    }

    private static void updateLogLevel(LoggerContext ctx, Level logLevel, String loggerName) {
        final Configuration config = ctx.getConfiguration();

        // The lookup is by exact name first, because getLoggerConfig alone would return the
        // nearest parent and change that parent's level instead.
        if (config.getLoggers().get(loggerName) != null) {
            LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
            // The level is written only when it differs from the current one.
            if (loggerConfig != null && loggerConfig.getLevel() != logLevel) {
                loggerConfig.setLevel(logLevel);
            }
        } else {
            String logAppenderName = getLogAppenderName();
            Appender appender = config.getAppender(logAppenderName);
            AppenderRef middlewareRef = AppenderRef.createAppenderRef(logAppenderName, null, null);
            AppenderRef[] middlewareRefs = new AppenderRef[] { middlewareRef };
            // The new logger is non-additive, so its events are not passed on to parent appenders
            // as well. It references the appender chosen by the log option, which is attached only
            // if the configuration actually has it.
            LoggerConfig loggerConfig = LoggerConfig.createLogger(false, logLevel, loggerName, "true", middlewareRefs,
                    null, config, null);
            if (appender != null) {
                loggerConfig.addAppender(appender, null, null);
            }
            config.addLogger(loggerName, loggerConfig);
        }
    }

    private static String getLogAppenderName() {
        String logOption = (String) LoggerProperties.SERVER_LOG_OPTION.getFromConfig();
        // Both options are matched without regard to case; any other value, including null,
        // selects the log file appender name.
        if ("SYSLOG".equalsIgnoreCase(logOption)) {
            return "SYSLOGappender";
        }
        if ("database".equalsIgnoreCase(logOption)) {
            return "databaseappender";
        }
        return "logfileappender";
    }

    private static void removeLogLevel(LoggerContext ctx, String loggerName) {
        final Configuration config = ctx.getConfiguration();
        // Only an exact-name config is removed; a name that has none is left alone.
        if (config.getLoggers().get(loggerName) != null) {
            config.removeLogger(loggerName);
        }
    }

    /**
     * Reads the trace level from config during startup for the middleware context only; see
     * updateTraceLogsLevel for how values map to levels.
     */
    static void initializeTraceLogLevel() {
        String traceLogLevel = (String) TraceLogProperties.LEVEL.getFromConfig();
        updateTraceLogsLevel(traceLogLevel);
    }

    private LoggerUtility() {
    }

}
