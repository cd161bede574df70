/*
 * Sets up log4j2 from an XML file at startup and changes logger levels at run time.
 * loadLog4jProperties initializes and starts the logger context, then applies the root and
 * per-logger levels from configuration. For non-admin servers it also installs the dynamic log
 * filter, registers filter criteria, and sets the payload and trace logger levels. Each public
 * level change takes a shared lock, edits the live Configuration through updateLogLevel or
 * removeLogLevel, and then calls updateLoggers so existing loggers see the change. The per-request
 * methods match request data against DYNAMIC_LOG_MANAGER and report a changed client log level in
 * a response header.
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
import com.solvavo.middleware.environment.Environment;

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

public final class LoggerUtility {
	private static final Logger LOGGER = Logger.getLogger(LoggerUtility.class);
	
	/**
	 * Serializes configuration edits so that one change and its updateLoggers call do not
	 * interleave with another; updateLogLevel and removeLogLevel do not lock themselves and depend
	 * on the caller holding it.
	 */
	private static Object lock = new Object();
	/**
	 * Uses the same key as the filter added during initialization and the thread-context level
	 * read in addClientLogLevelInResponseHeader.
	 */
	public static final DynamicLogManager DYNAMIC_LOG_MANAGER = DynamicLogManager.create("KONY_SERVER_DYNAMIC_LOG_LEVEL");
	
	private LoggerUtility() {
	}
	
    public static void loadLog4jProperties(String log4jPropsFile, boolean isAdmin) {
        InputStream log4JConfig = null;
        try {
        	System.out.println("Setting isThreadContextMapInheritable to true as System property");
        	// This is a log4j2 system property that makes ThreadContext values inherited by child
        	// threads, so it is set before the context is initialized.
        	System.setProperty("isThreadContextMapInheritable", "true");
            System.out.println("Loading the log4j (for middleware) from  : " + log4jPropsFile);
			log4JConfig = new FileInputStream(log4jPropsFile);
            System.out.println("Start - Initializing log4j (without log4j hierarchy)...");
            ConfigurationSource source = new ConfigurationSource(log4JConfig, new File(log4jPropsFile));
            LoggerContext loggerCtx = Configurator.initialize(null, source);
			// Admin servers skip the dynamic filter here and the filter, payload and trace setup
			// further down.
			if(!isAdmin) {
				loggerCtx.addFilter(DynamicLogFilter.create("KONY_SERVER_DYNAMIC_LOG_LEVEL"));
			}
			loggerCtx.start(XmlConfigurationFactory.getInstance().getConfiguration(source));
            // Levels are applied only after the context has started, so they edit the live
            // configuration rather than being replaced by the XML.
            updateLog4jLogLevel();
			if(!isAdmin) {
				updateLogFiltersInDynamicLogManager();
				updatePayloadLoggers();
				initializTraceLogLevel();
			}
            System.out.println("End - Initializing log4j...");

		} catch (Exception e) {
            // Failures go to standard output, because it is logging itself that failed to start.
            System.out.println("Exception while loading middleware log4j properties ");
            e.printStackTrace();
        } finally {
			Closer.closeQuietly(log4JConfig);
		}
    }



    public static void updateLog4jLogLevel() {
        // A blank persisted level leaves the root levels from the XML unchanged, but the custom
        // logger levels are applied either way.
        String persistedLevel = ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.SERVER_LOG_LEVEL.name());
        if(StringUtils.isNotBlank(persistedLevel)){
            updateRootLogger(persistedLevel);
        }
        updateCustomLoggers();
    }
    
    public static void updatePayloadLoggers(){
    	String logDevicePayloads = ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.LOG_DEVICE_PAYLOAD.name(), "false");
    	updatePayloadLogger(logDevicePayloads, DevicePayloadLogger.class.getName());
    	
    	String logDatasourcePayloads = ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.LOG_DATASOURCE_PAYLOAD.name(), "false");
    	updatePayloadLogger(logDatasourcePayloads, DatasourcePayloadLogger.class.getName());
    	
    	String logAuditInfo = ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.LOG_AUDIT_INFO.name(), "false");
    	updatePayloadLogger(logAuditInfo, AuditLogFilter.class.getName());
    }

    private static void updateCustomLoggers(){
        Map<String,String> loggerLevelMap = DBConfigSubject.getInstance().getLoggerLevelMap();
        // A null or empty map leaves every logger as it is.
        if(loggerLevelMap != null && loggerLevelMap.size() > 0){
            synchronized (lock) {
            	LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                for (Map.Entry<String , String> entry : loggerLevelMap.entrySet()) {
                    String logLevel = entry.getValue();
                    // A blank level removes the explicit logger config, so that logger inherits
                    // its level from its parent again.
                    if (StringUtils.isBlank(logLevel)) {
                    	removeLogLevel(ctx, entry.getKey());
                    } else {
                    	updateLogLevel(ctx, entry.getKey(), logLevel);
                    }
                }
                // updateLoggers is called once, after all entries are applied.
                ctx.updateLoggers();
            }
        }
    }

    public static void updateRootLogger(String persistedLevel){
        if(persistedLevel != null){
            synchronized (lock) {
            	LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                // The empty name is the root logger. The com.wellato and com.solvavo loggers are
                // also set, or created, so that explicit configs for them cannot keep an older
                // level; for example, "DEBUG" sets all three to DEBUG.
                updateLogLevel(ctx, "", persistedLevel);
                updateLogLevel(ctx, "com.wellato", persistedLevel);
                updateLogLevel(ctx, "com.solvavo",persistedLevel);
                ctx.updateLoggers();
            }
        }
    }
    
    public static void updatePayloadLogger(String logPayload, String loggerName){
    	// Only "1" or "true" (case-insensitive) turns the logger on at DEBUG; anything else,
    	// including null or "yes", sets it to OFF.
    	if(!"1".equals(logPayload) && !"true".equalsIgnoreCase(logPayload)){
        	updateLoggerLevel(loggerName, Level.OFF.name());
        } else {
        	updateLoggerLevel(loggerName, Level.DEBUG.name());
        }
    }
    
    public static void updateLoggerLevel(String loggerName, String logLevel){
    	synchronized (lock) {
        	LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        	updateLogLevel(ctx, loggerName, logLevel);
            ctx.updateLoggers();
        }
    }
    
    public static void removeLoggerLevel(String loggerName){
    	synchronized (lock) {
        	LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        	removeLogLevel(ctx, loggerName);
            ctx.updateLoggers();
        }
    }
    
    public static void updateLogLevel(LoggerContext ctx, String loggerName, String logLevel){
    	Configuration config = ctx.getConfiguration();
    	// Only an exact name in the configured logger map counts; a name that would otherwise
    	// inherit from a parent gets its own config in the else branch. An unparseable level falls
    	// back to ERROR, so "verbose" becomes ERROR.
    	if (config.getLoggers().get(loggerName) != null) {
    		LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
    		if(loggerConfig != null && !loggerConfig.getLevel().toString().equalsIgnoreCase(logLevel)) {
    			loggerConfig.setLevel(Level.toLevel(logLevel, Level.ERROR));
    		}
    	} else {
    		// The new logger references the appender chosen by SERVER_LOG_OPTION, and that
    		// appender is attached only if the configuration defines it.
    		String logAppenderName = getLogAppenderName();
    		Appender appender = config.getAppender(logAppenderName);
    		AppenderRef middlewareRef = AppenderRef.createAppenderRef(logAppenderName, null, null);
    		AppenderRef[] middlewareRefs = {middlewareRef};
    		
    		// The arguments are additivity "false", so events are not also passed to parent
    		// appenders, and includeLocation "true".
    		LoggerConfig loggerConfig = LoggerConfig.createLogger("false", Level.toLevel(logLevel, Level.ERROR), loggerName, "true", middlewareRefs, null, config, null);
    		if (appender != null) {
    			loggerConfig.addAppender(appender, null, null);
    		}
    		config.addLogger(loggerName,loggerConfig);
    	}
	}
    
    private static String getLogAppenderName() {
    	// Option to GET -> database/SYSLOG/logfile 
		String logOption = ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.SERVER_LOG_OPTION.name(), "logfile");
		// The comparison is case-insensitive; any other value, including the default "logfile",
		// selects logfileappender.
		if ("SYSLOG".equalsIgnoreCase(logOption)) {
			return "SYSLOGappender";
		} else if ("database".equalsIgnoreCase(logOption)) {
			return "databaseappender";
		} else {
			return "logfileappender";
		}
	}

	public static void removeLogLevel(LoggerContext ctx, String loggerName) {
		Configuration config = ctx.getConfiguration();
		// Only explicitly configured loggers are removed, so an unknown name is a no-op.
		if(config.getLoggers().get(loggerName) != null) {
			config.removeLogger(loggerName);
		}
	}
	
	private static void updateLogFiltersInDynamicLogManager(){
		// The client override is enabled unless the property is exactly "false"
		// (case-insensitive); an absent property defaults to "true".
		boolean enableClientOverride = !"false".equalsIgnoreCase(ConfigUtility.getProperty("KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE", "true"));
		DYNAMIC_LOG_MANAGER
				.add("KONY_SERVER_LOGFILTER_TENANT_ID", ConfigUtility.getProperty("KONY_SERVER_LOGFILTER_TENANT_ID"))
				.add("KONY_SERVER_LOGFILTER_USER_ID", ConfigUtility.getProperty("KONY_SERVER_LOGFILTER_USER_ID"))
				.add("KONY_SERVER_LOGFILTER_CLIENT_IP", ConfigUtility.getProperty("KONY_SERVER_LOGFILTER_CLIENT_IP"))
				.add("KONY_SERVER_LOGFILTER_DEVICE_ID", ConfigUtility.getProperty("KONY_SERVER_LOGFILTER_DEVICE_ID"))
				.add("KONY_SERVER_LOGFILTER_SERVICE_NAME", ConfigUtility.getProperty("KONY_SERVER_LOGFILTER_SERVICE_NAME"))
				.add("KONY_SERVER_LOGFILTER_APP_NAME", ConfigUtility.getProperty("KONY_SERVER_LOGFILTER_APP_NAME"))
				.add(DynamicLogCriteriaHelper.buildClientOverrideLogCriteria("KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE",
						enableClientOverride));
	}

	public static void matchAndSetDynamicLogLevel(HttpServletRequest request, HttpServletResponse response,
			String serviceId) {
		String clientIp = HttpUtil.getRemoteAddress(request);
		// Each request attribute is matched against its registered criterion, and the manager sets
		// the thread-context level when one matches. The tenant, user and app filters are not
		// matched here.
		DYNAMIC_LOG_MANAGER.matchAndSetLevel("KONY_SERVER_LOGFILTER_CLIENT_IP", clientIp);
		DYNAMIC_LOG_MANAGER.matchAndSetLevel("KONY_SERVER_LOGFILTER_DEVICE_ID", request.getHeader("X-Kony-DeviceId"));
		DYNAMIC_LOG_MANAGER.matchAndSetLevel("KONY_SERVER_LOGFILTER_SERVICE_NAME", serviceId);
		DYNAMIC_LOG_MANAGER.matchAndSetLevel("KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE",
				request.getHeader("X-Kony-Log-Level-Override"));
	}

	public static void addClientLogLevelInResponseHeader(HttpServletRequest request, HttpServletResponse response) {
		Level previousValue = getLogLevelFromRequestHeader(request);
		Level afterValue = DynamicLogManager.getThreadContextLevel("KONY_SERVER_DYNAMIC_LOG_LEVEL");
		// The level the client sent is compared with the thread-context level after matching. Any
		// level other than the default-off one is written to the header; otherwise OFF is written
		// only if the client had sent a level other than OFF. For example, a client sending DEBUG
		// that no longer matches receives OFF, while a request with no header and no match gets no
		// header.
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
		// level = ON/MEDIUM/OFF
		// ON -> TRACE 
		// MEDIUM -> DEBUG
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
			// The device request, device response and data source trace loggers always share the
			// same level.
			updateLoggerLevel(LogDeviceRequestData.class.getName(), loggerLevel);
			updateLoggerLevel(LogDeviceResponseData.class.getName(), loggerLevel);
			updateLoggerLevel(LogDataSourceData.class.getName(), loggerLevel);
		}
	}

	private static Level getLogLevelFromRequestHeader(HttpServletRequest request) {
		String logLevel = request.getHeader("X-KONY-DEVICE-LOG-LEVEL");
		// A missing header yields null, and an unparseable value yields KONY_DEFAULT_OFF_LEVEL,
		// which keeps the two cases apart in the comparison in addClientLogLevelInResponseHeader.
		return logLevel != null ? Level.toLevel(logLevel, LogLevelConstants.KONY_DEFAULT_OFF_LEVEL) : null;
	}
	
	static void initializTraceLogLevel(){
		// If the property is absent, the trace loggers are set to OFF.
		String traceLogLevel = ConfigUtility.getProperty("KONY_SERVER_TRACELOGS_LEVEL", "OFF");
		updateTraceLogsLevel(traceLogLevel);
	}
}
