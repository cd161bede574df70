/*
 * Loads the log4j configuration from a file at startup and then changes logger levels at runtime
 * from persisted configuration values. Every level change goes through the private
 * updateLogLevel/removeLogLevel helpers, which edit the live Configuration under LOCK; the public
 * method that called them then calls updateLoggers so that existing Logger instances pick up the
 * edits. For non-admin startup it also installs a dynamic filter and fills DYNAMIC_LOG_MANAGER
 * with match criteria. Per request, the servlet helpers match request values against those
 * criteria and report any changed level back to the client in a response header.
 */
package com.solvavo.middleware.utilities;

import com.wellato.middleware.common.Closer;
import com.wellato.mobilefabric.logger.DynamicLogCriteriaHelper;
import com.wellato.mobilefabric.logger.DynamicLogFilter;
import com.wellato.mobilefabric.logger.DynamicLogManager;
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
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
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
 * Dedicated class that holds all the log4j specific logic and behaviors
 */
public final class LoggerUtility {


    private static final Logger LOGGER = LogManager.getLogger(LoggerUtility.class);
    /**
     * Serializes every edit of the shared log4j Configuration, so that two threads cannot add or
     * remove the same LoggerConfig at once or call updateLoggers while an edit is half done.
     */
    private static final Object LOCK = new Object();

    /**
     * Uses the same key string as the filter installed in loadLog4jProperties and the
     * thread-context level read in addClientLogLevelInResponseHeader, so criteria matched here
     * drive both.
     */
    public static final DynamicLogManager DYNAMIC_LOG_MANAGER = DynamicLogManager.create("KONY_SERVER_DYNAMIC_LOG_LEVEL");

    public static void loadLog4jProperties(String log4jPropsFile, boolean isAdmin) {
        InputStream log4JConfig = null;
        try {
            System.out.println("Setting isThreadContextMapInheritable to true as System property");
            // Set before Configurator.initialize because log4j reads this property when the
            // context starts up; if it were set later, child threads would not inherit the
            // request's thread context.
            System.setProperty("isThreadContextMapInheritable", "true");
            System.out.println("Loading the log4j (for middleware) from  : " + log4jPropsFile);
            log4JConfig = new FileInputStream(log4jPropsFile);
            System.out.println("Start - Initializing log4j (without log4j hierarchy)...");
            ConfigurationSource source = new ConfigurationSource(log4JConfig, new File(log4jPropsFile));
            // Errors are written with System.out because logging is not configured yet at this
            // point; any exception is printed and swallowed, so startup goes on without the
            // settings that follow.
            LoggerContext loggerCtx = Configurator.initialize(null, source);
            if(!isAdmin) {
                loggerCtx.addFilter(DynamicLogFilter.create("KONY_SERVER_DYNAMIC_LOG_LEVEL"));
            }
            // The dynamic filter is added before start so that it is already active when the
            // configuration goes live; admin contexts skip the filter and all dynamic and payload
            // setup.
            loggerCtx.start(XmlConfigurationFactory.getInstance().getConfiguration(loggerCtx, source));
            updateLog4jLogLevel();
            if(!isAdmin) {
                updateLogFiltersInDynamicLogManager();
                updatePayloadLoggers();
                initializeTraceLogLevel();
            }
            System.out.println("End - Initializing log4j...");
        } catch (Exception e) {
            System.out.println("Exception while loading middleware log4j properties ");
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the config stream is closed even when parsing
            // throws.
            Closer.closeQuietly(log4JConfig);
        }
    }

    /**
     * A non-blank persisted server level wins: it is applied to the root and the product packages,
     * and the custom loggers are then applied on top of it. With no persisted level, only the
     * custom per-logger levels are applied.
     */
    public static void updateLog4jLogLevel() {
        String persistedLevel = (String)LoggerProperties.SERVER_LOG_LEVEL.getFromConfig();
        if(StringUtils.isNotBlank(persistedLevel)) {
            updateRootLogger(persistedLevel);
        } else {
            updateCustomLoggers();
        }
    }

    public static void updatePayloadLoggers() {
        String logDevicePayloads = (String)LoggerProperties.LOG_DEVICE_PAYLOAD.getFromConfig();
        updatePayloadLogger(logDevicePayloads, DevicePayloadLogger.class);

        String logDatasourcePayloads = (String)LoggerProperties.LOG_DATASOURCE_PAYLOAD.getFromConfig();
        updatePayloadLogger(logDatasourcePayloads, DatasourcePayloadLogger.class);

        String logAuditInfo = (String)LoggerProperties.LOG_AUDIT_INFO.getFromConfig();
        updatePayloadLogger(logAuditInfo, AuditLogFilter.class);
    }

    /**
     * Unknown or null level names fall back to ERROR, for example "verbose" gives ERROR and
     * "debug" gives DEBUG.
     */
    public static Level toLevel(String logLevel) {
        return Level.toLevel(logLevel, Level.ERROR);
    }

    public static void updateRootLogger(String logLevel) {
        // The empty string names the root logger in log4j. The two package names get the same
        // level explicitly.
        updateLoggerLevel(toLevel(logLevel), "", "com.wellato", "com.solvavo");
        // ensure all fixed loggers have correct levels.
        updateCustomLoggers();
    }

    public static void updateTimerLogger(String logLevel) {
        updateLoggerLevel(toLevel(logLevel), "com.solvavo.middleware.timer", "com.solvavo.middleware.service",
                "com.solvavo.middleware.classloader", "com.wellato.middleware.dbcommons.dao");
        // ensure all fixed loggers have correct levels.
        updateCustomLoggers();
    }

    /**
     * Only "1" or "true" in any case enables the logger at DEBUG; null, "0", "yes" and every other
     * value switch it OFF.
     */
    public static void updatePayloadLogger(String logPayload, Class<?> loggerName) {
        if("1".equals(logPayload) || "true".equalsIgnoreCase(logPayload)) {
            updateLoggerLevel(Level.DEBUG, loggerName.getName());
        } else {
            updateLoggerLevel(Level.OFF, loggerName.getName());
        }
    }

    /**
     * Null input is ignored. Otherwise each name is created or updated, and the loggers are
     * refreshed once at the end rather than once per name.
     */
    public static void updateLoggerLevel(Level logLevel, String ... loggerNames) {
        if(logLevel == null || loggerNames == null) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Updating log levels. Level = {}, Loggers = {}", logLevel, Arrays.toString(loggerNames));
        }

        synchronized(LOCK) {
            LoggerContext ctx = (LoggerContext)LogManager.getContext(false);
            for (String loggerName : loggerNames) {
                updateLogLevel(ctx, logLevel, loggerName);
            }
            ctx.updateLoggers();
        }
    }

    /**
     * Dropping the LoggerConfig makes that logger inherit its level from the nearest parent config
     * again.
     */
    public static void removeLoggerLevel(String loggerName) {
        synchronized(LOCK) {
            LoggerContext ctx = (LoggerContext)LogManager.getContext(false);
            removeLogLevel(ctx, loggerName);
            ctx.updateLoggers();
        }
    }

    /**
     * Offers the service id, the remote address, the device-id header and the client override
     * header to the manager in that order, each as a separate criterion.
     */
    public static void matchAndSetDynamicLogLevel(HttpServletRequest request, HttpServletResponse response, String serviceId) {
        matchAndSetDynamicLogLevel(LoggerProperties.SERVICE_NAME_LOG_CRITERIA, serviceId);
        matchAndSetDynamicLogLevel(LoggerProperties.CLIENT_IP_LOG_CRITERIA, HttpUtil.getRemoteAddress(request));
        matchAndSetDynamicLogLevel(LoggerProperties.DEVICE_ID_LOG_CRITERIA, request.getHeader("X-Kony-DeviceId"));
        matchAndSetDynamicLogLevel(LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE, request.getHeader("X-Kony-Log-Level-Override"));
    }

    public static void matchAndSetDynamicLogLevel(LoggerProperties<?> property, String propValue) {
        DYNAMIC_LOG_MANAGER.matchAndSetLevel(property.getName(), propValue);
    }

    public static void addClientLogLevelInResponseHeader(HttpServletRequest request, HttpServletResponse response) {
        Level previousValue = getLogLevelFromRequestHeader(request);
        Level afterValue = DynamicLogManager.getThreadContextLevel("KONY_SERVER_DYNAMIC_LOG_LEVEL");
        // The header is written only when the level has changed. Example: the request carried
        // DEBUG and the thread now holds the default-off level, so OFF is sent; if the request
        // carried no header or OFF, nothing is sent.
        if(!(previousValue == afterValue)) {
            if(afterValue != LogLevelConstants.KONY_DEFAULT_OFF_LEVEL) {
                response.setHeader("X-KONY-DEVICE-LOG-LEVEL", afterValue.name());
            } else if(previousValue != null && previousValue != Level.OFF) {
                response.setHeader("X-KONY-DEVICE-LOG-LEVEL", Level.OFF.name());
            }
        }
    }

    public static void updateTraceLogsLevel(String level) {
        Level loggerLevel;
        // The match is case-sensitive: only "ON" gives TRACE, and "on" or any other value turns
        // both device data loggers OFF.
        switch(level) {
            case "ON":
                loggerLevel = Level.TRACE;
                break;
            default:
                loggerLevel = Level.OFF;
                break;
        }
        updateLoggerLevel(loggerLevel, LogDeviceRequestData.class.getName(), LogDeviceResponseData.class.getName());
    }

    public static void addDynamicLogCriteria(LoggerProperties<String> criteria, String value) {
        DYNAMIC_LOG_MANAGER.add(criteria.getName(), value);
    }

    // private methods

    private static void updateCustomLoggers() {
        Map<String, String> loggerLevelMap = DBConfigSubject.getInstance().getCustomLogLevels();
        // An empty map does nothing and skips updateLoggers. A blank level removes that logger's
        // config, and any other text goes through toLevel, so unknown names become ERROR.
        if(loggerLevelMap.size() > 0) {
            synchronized(LOCK) {
                LoggerContext ctx =  (LoggerContext)LogManager.getContext(false);
                for(Map.Entry<String, String> entry : loggerLevelMap.entrySet()) {
                    String logLevel = entry.getValue();
                    if(StringUtils.isBlank(logLevel)) {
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
     * Registers six string criteria using their configured values, plus a client-override
     * criterion built from a boolean config flag.
     */
    private static void updateLogFiltersInDynamicLogManager() {
        addDynamicLogCriteria(LoggerProperties.TENANT_ID_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.USER_ID_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.CLIENT_IP_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.DEVICE_ID_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.SERVICE_NAME_LOG_CRITERIA);
        addDynamicLogCriteria(LoggerProperties.MFAPP_NAME_LOG_CRITERIA);
        DYNAMIC_LOG_MANAGER.add(
                DynamicLogCriteriaHelper.buildClientOverrideLogCriteria(LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE.getName(), (boolean)LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE.getFromConfig()));
    }

    private static void addDynamicLogCriteria(LoggerProperties<String> criteria) {
        addDynamicLogCriteria(criteria, criteria.getFromConfig());
    }

    private static Level getLogLevelFromRequestHeader(HttpServletRequest request) {
        String logLevel = request.getHeader("X-KONY-DEVICE-LOG-LEVEL");
        // A missing header gives null, while a present but unrecognized header maps to the
        // default-off level; addClientLogLevelInResponseHeader treats these two cases differently.
        return (logLevel != null) ? Level.toLevel(logLevel, LogLevelConstants.KONY_DEFAULT_OFF_LEVEL) : null;
    }

    private static void updateLogLevel(LoggerContext ctx, Level logLevel, String loggerName) {
        Configuration config = ctx.getConfiguration();

        // An existing logger only has its level changed, and only when the level differs, so its
        // appenders stay as they are.
        if(config.getLoggers().get(loggerName) != null) {
            LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
            if(loggerConfig != null && loggerConfig.getLevel() != logLevel) {
                loggerConfig.setLevel(logLevel);
            }
        } else {
            String logAppenderName = getLogAppenderName();
            Appender appender = config.getAppender(logAppenderName);

            AppenderRef middlewareRef = AppenderRef.createAppenderRef(logAppenderName, null, null);
            AppenderRef[] middlewareRefs = new AppenderRef[] { middlewareRef };

            // A new logger is created non-additive, so its events go only to the configured
            // appender and are not also passed up to parent loggers; includeLocation is "true".
            // The appender is attached only if the configuration defines it.
            LoggerConfig loggerConfig = LoggerConfig
                    .createLogger(false, logLevel, loggerName, "true", middlewareRefs, null, config, null );
            if(appender != null) {
                loggerConfig.addAppender(appender, null, null);
            }
            config.addLogger(loggerName, loggerConfig);
        }
    }

    private static String getLogAppenderName() {
        String logOption = (String)LoggerProperties.SERVER_LOG_OPTION.getFromConfig();
        // The appender name comes from the log option setting plus a suffix; for example an option
        // "file" gives "fileappender".
        return logOption + "appender";
    }

    private static void removeLogLevel(LoggerContext ctx, String loggerName) {
        Configuration config = ctx.getConfiguration();

        if(config.getLoggers().get(loggerName) != null) {
            config.removeLogger(loggerName);
        }
    }

    static void initializeTraceLogLevel() {
        String traceLogLevel = (String)TraceLogProperties.LEVEL.getFromConfig();
        updateTraceLogsLevel(traceLogLevel);
    }

    private LoggerUtility() {
    }

}
