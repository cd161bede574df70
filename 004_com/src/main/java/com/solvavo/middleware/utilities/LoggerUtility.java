/*
 * Configures log4j2 for the server: it loads the properties file, then applies levels stored in
 * configuration to the root, product, timer, payload, trace and custom loggers, and registers the
 * criteria used for dynamic per-request levels. loadLog4jProperties is the entry point. For the
 * admin context it skips the dynamic filter, criteria, payload, trace and timer setup. At request
 * time, matchAndSetDynamicLogLevel feeds request values to the shared DYNAMIC_LOG_MANAGER, and
 * addClientLogLevelInResponseHeader reports a changed level back to the client. Level changes made
 * through updateLoggerLevel, removeLoggerLevel and updateCustomLoggers hold LOCK and end with
 * updateLoggers, so running loggers pick them up.
 */
package com.solvavo.middleware.utilities;

import com.wellato.middleware.common.Closer;
import com.wellato.mobilefabric.logger.DynamicLogCriteriaHelper;
import com.wellato.mobilefabric.logger.DynamicLogFilter;
import com.wellato.mobilefabric.logger.DynamicLogManager;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.HttpUtil;
import com.wellato.mobilefabric.util.LogLevelConstants;
import com.solvavo.middleware.config.AuditLogFilter;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.DatasourcePayloadLogger;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.config.TraceLogProperties;
import com.solvavo.middleware.datasourcelogs.LogDeviceRequestData;
import com.solvavo.middleware.datasourcelogs.LogDeviceResponseData;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

public final class LoggerUtility {

    private static final Logger LOGGER = Logger.getLogger(LoggerUtility.class);

    /**
     * Serializes reads and edits of the shared log4j Configuration between threads.
     */
    private static final Object LOCK = new Object();

    /**
     * The same key names the filter installed in loadLog4jProperties and the thread context level
     * read in addClientLogLevelInResponseHeader.
     */
    public static final DynamicLogManager DYNAMIC_LOG_MANAGER = DynamicLogManager.create("KONY_SERVER_DYNAMIC_LOG_LEVEL");

    private LoggerUtility() {
        // non instantiable
    }

    public static void loadLog4jProperties(String log4jPropsFile, boolean isAdmin) {
        InputStream log4JConfig = null;
        try {
            System.out.println("Setting isThreadContextMapInheritable to true as System property");
            // This is set before log4j is initialized because log4j2 reads it when it creates the
            // thread context map. With it set, child threads inherit their parent's context
            // values.
            System.setProperty("isThreadContextMapInheritable", "true");
            System.out.println("Loading the log4j (for middleware) from  : " + log4jPropsFile);
            String ctxName = isAdmin ? "Server Console" : "Middleware";
            Logger.initWithLog4J(ctxName, new File(log4jPropsFile));

            LoggerContext loggerCtx = (LoggerContext) LogManager.getContext(false);
            if (!isAdmin) {
                loggerCtx.addFilter(DynamicLogFilter.create("KONY_SERVER_DYNAMIC_LOG_LEVEL"));
            }
            LOGGER.E().errorLog(Logger.T, "initalized logging with contextName {}", new Object[]{ctxName});
            // Below line forces the log4j2 to reload the file, any changes made
            // to the
            // log4j.properties file will also be reloaded.
            loggerCtx.setConfigLocation(new File(log4jPropsFile).toURI());
            // Stored levels are applied after the reload, so they are set on the reloaded
            // configuration instead of being replaced by the file's levels.
            updateLog4jLogLevel();
            if (!isAdmin) {
                updateLogFiltersInDynamicLogManager();
                updatePayloadLoggers();
                initializeTraceLogLevel();
                updateTimerLoggers();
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
     * Custom logger levels are applied last on both paths, so they override the root or product
     * level.
     */
    public static void updateLog4jLogLevel() {
        // update the root loggers
        String persistedLevel = LoggerProperties.SERVER_LOG_LEVEL.getFromConfig();
        if (StringUtils.isNotBlank(persistedLevel)) {
            updateRootLogger(persistedLevel);
        } else {
            updateCustomLoggers();
        }
    }

    /**
     * A blank timer level leaves the timer loggers as the file configured them.
     */
    public static void updateTimerLoggers() {
        String persistedLevel = LoggerProperties.TIMER_LOG_LEVEL.getFromConfig();
        if (StringUtils.isNotBlank(persistedLevel)) {
            updateTimerLogger(persistedLevel);
        }
    }

    /**
     * Each of the three loggers is switched to DEBUG or OFF; a missing setting turns it off.
     */
    public static void updatePayloadLoggers() {
        String logDevicePayloads = LoggerProperties.LOG_DEVICE_PAYLOAD.getFromConfig();
        updatePayloadLogger(logDevicePayloads, DevicePayloadLogger.class);

        String logDatasourcePayloads = LoggerProperties.LOG_DATASOURCE_PAYLOAD.getFromConfig();
        updatePayloadLogger(logDatasourcePayloads, DatasourcePayloadLogger.class);

        String logAuditInfo = LoggerProperties.LOG_AUDIT_INFO.getFromConfig();
        updatePayloadLogger(logAuditInfo, AuditLogFilter.class);
    }

    /**
     * Unknown or null names fall back to ERROR; for example, "VERBOSE" gives ERROR.
     */
    public static Level toLevel(String logLevel) {
        return Level.toLevel(logLevel, Level.ERROR);
    }

    public static void updateRootLogger(String logLevel) {
        // The empty name addresses the root logger.
        updateLoggerLevel(toLevel(logLevel), "", "com.wellato", "com.solvavo");
        updateCustomLoggers();
    }

    public static void updateTimerLogger(String logLevel) {
        // Custom levels are reapplied afterwards so that their entries win over the timer level.
        updateLoggerLevel(toLevel(logLevel), "com.solvavo.middleware.timer", "com.solvavo.middleware.service", "com.solvavo.middleware.classloader", "com.wellato.middleware.dbcommons.dao");
        updateCustomLoggers();
    }

    public static void updatePayloadLogger(String logPayload, Class<?> loggerName) {
        // Only "1" or a case-insensitive "true" enables the logger; "yes" or null switch it OFF.
        if ("1".equals(logPayload) || "true".equalsIgnoreCase(logPayload)) {
            updateLoggerLevel(Level.DEBUG, loggerName.getName());
        } else {
            updateLoggerLevel(Level.OFF, loggerName.getName());
        }
    }

    /**
     * A null level or name array does nothing.
     */
    public static void updateLoggerLevel(Level logLevel, String... loggerNames) {
        if (logLevel != null && loggerNames != null) {
            // The guard avoids building the Arrays.toString text when debug logging is off.
            if (LOGGER.D().isDebugEnabled()) {
                LOGGER.D().debugLog(Logger.T, "Updating log levels. Level = {}, Loggers = {}", new Object[]{logLevel, Arrays.toString(loggerNames)});
            }
            synchronized (LOCK) {
                LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                for (String loggerName : loggerNames) {
                    updateLogLevel(ctx, logLevel, loggerName);
                }
                ctx.updateLoggers();
            }
        }
    }

    public static void removeLoggerLevel(String loggerName) {
        synchronized (LOCK) {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            // Delete custom logger.
            Logger.removeLogLevel(ctx.getConfiguration(), loggerName);
            ctx.updateLoggers();
        }
    }

    /**
     * Each value is matched against its configured criterion in turn; a header the client did not
     * send is passed on as null.
     */
    public static void matchAndSetDynamicLogLevel(HttpServletRequest request, HttpServletResponse response, String serviceId) {

        // Finding and setting log level for current request filters
        // Set service id in log context
        matchAndSetDynamicLogLevel(LoggerProperties.SERVICE_NAME_LOG_CRITERIA, serviceId);

        // Set client ip_address in log context
        matchAndSetDynamicLogLevel(LoggerProperties.CLIENT_IP_LOG_CRITERIA, HttpUtil.getRemoteAddress(request));

        // Set device_id in log context
        matchAndSetDynamicLogLevel(LoggerProperties.DEVICE_ID_LOG_CRITERIA, request.getHeader("X-Kony-DeviceId"));

        // Client log level override
        matchAndSetDynamicLogLevel(LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE, request.getHeader("X-Kony-Log-Level-Override"));
    }

    public static void matchAndSetDynamicLogLevel(LoggerProperties<?> property, String propValue) {
        DYNAMIC_LOG_MANAGER.matchAndSetLevel(property.getName(), propValue);
    }

    /**
     * Compares the level the client sent in X-KONY-DEVICE-LOG-LEVEL with the level now in the
     * thread context, and sets the header only when they differ. For example, if the client sent
     * DEBUG and the context now holds ERROR, the response carries ERROR.
     */
    public static void addClientLogLevelInResponseHeader(HttpServletRequest request, HttpServletResponse response) {
        Level previousValue = getLogLevelFromRequestHeader(request);
        Level afterValue = DynamicLogManager.getThreadContextLevel("KONY_SERVER_DYNAMIC_LOG_LEVEL");

        if (previousValue != afterValue) {
            // When the context holds the default off level, OFF is sent only if the client had
            // sent a level other than OFF. When the client sent no header, nothing is sent.
            if (afterValue != LogLevelConstants.KONY_DEFAULT_OFF_LEVEL) {
                response.setHeader("X-KONY-DEVICE-LOG-LEVEL", afterValue.name());
            } else {
                // Don't reset log level if previously off.
                if (previousValue != null && previousValue != Level.OFF) {
                    response.setHeader("X-KONY-DEVICE-LOG-LEVEL", Level.OFF.name());
                }
            }
        }
    }

    public static void updateTraceLogsLevel(String level) {
        Level loggerLevel;
        // Only an exact "ON" enables TRACE, and "on" turns tracing off. The level must be
        // non-null, since a switch on a null String throws NullPointerException.
        switch (level) {
            case "ON":
                loggerLevel = Level.TRACE;
                break;
            default:
                loggerLevel = Level.OFF;
                break;
        }

        updateLoggerLevel(loggerLevel, LogDeviceRequestData.class.getName(), LogDeviceResponseData.class.getName());

    }

    public static void addDynamicLogCriteria(final LoggerProperties<String> criteria, String value) {
        DYNAMIC_LOG_MANAGER.add(criteria.getName(), value);
    }

    /**
     * Entries with a blank level remove the logger's explicit level, and the others set it. An
     * empty map leaves the configuration untouched and skips updateLoggers.
     */
    private static void updateCustomLoggers() {
        Map<String, String> loggerLevelMap = DBConfigSubject.getInstance().getCustomLogLevels();
        if (loggerLevelMap.size() > 0) {
            synchronized (LOCK) {
                LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                for (Map.Entry<String, String> entry : loggerLevelMap.entrySet()) {
                    String logLevel = entry.getValue();
                    if (StringUtils.isBlank(logLevel)) {
                        Logger.removeLogLevel(ctx.getConfiguration(), entry.getKey());
                    } else {
                        updateLogLevel(ctx, toLevel(logLevel), entry.getKey());
                    }
                }
                ctx.updateLoggers();
            }
        }
    }

    /**
     * Registers six string criteria from configuration, plus the client override criterion built
     * from its Boolean setting.
     */
    private static void updateLogFiltersInDynamicLogManager() {
        addDynamicLogCriteria(LoggerProperties.TENANT_ID_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.USER_ID_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.CLIENT_IP_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.DEVICE_ID_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.SERVICE_NAME_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.MFAPP_NAME_LOG_CRITERIA);
        DYNAMIC_LOG_MANAGER.add(DynamicLogCriteriaHelper.buildClientOverrideLogCriteria(LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE.getName(),
                (Boolean) LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE.getFromConfig()));
    }

    private static void addDynamicLogCriteria(LoggerProperties<String> criteria) {
        addDynamicLogCriteria(criteria, criteria.getFromConfig());
    }

    /**
     * Returns null when the header is absent and the default off level when its text is not a
     * known level.
     */
    private static Level getLogLevelFromRequestHeader(HttpServletRequest request) {
        String logLevel = request.getHeader("X-KONY-DEVICE-LOG-LEVEL");
        Level level = logLevel != null ? Level.toLevel(logLevel, LogLevelConstants.KONY_DEFAULT_OFF_LEVEL) : null;
        return level;
    }

    /**
     * The root logger is always recreated as non-additive. An existing child logger keeps its
     * current additivity, and a name not yet configured is created as non-additive. All of them
     * are bound to the appender named in configuration.
     */
    private static void updateLogLevel(LoggerContext ctx, Level logLevel, String loggerName) throws ClassCastException {
        Configuration config = ctx.getConfiguration();
        final String defaultAppenderName = getLogAppenderName();
        if (Objects.nonNull(config.getLoggers().get(loggerName))) {
            // Set root logger level.
            if (StringUtils.equals(loggerName, StringUtils.EMPTY)) {
                Logger.createLogger(config, loggerName, logLevel, false, "true", defaultAppenderName);
            } else {
                // Set additive flag for child logger.
                boolean additivity = config.getLoggers().get(loggerName).isAdditive();
                Logger.createLogger(config, loggerName, logLevel, additivity, "true", defaultAppenderName);
            }
        } else {
            Logger.createLogger(config, loggerName, logLevel, false, "true", defaultAppenderName);
        }
    }

    private static String getLogAppenderName() {
        final String logOption = LoggerProperties.SERVER_LOG_OPTION.getFromConfig();
        // The appender name is the configured log option followed by "appender"; an option "file"
        // gives "fileappender".
        return logOption + "appender";
    }

    /**
     * Called from loadLog4jProperties only for the non-admin context.
     */
    static void initializeTraceLogLevel() {
        String traceLogLevel = TraceLogProperties.LEVEL.getFromConfig();
        updateTraceLogsLevel(traceLogLevel);
    }

}
