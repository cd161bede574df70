/*
 * At web application startup, this listener builds the environment from the admin data source and
 * reloads the database properties. It then copies logging and masking settings from ConfigUtility
 * into static fields, which the static getters expose, and starts metrics processing on the
 * reports data source. The order matters: ConfigUtility is read only after the environment and
 * database properties are loaded. Its getPropertiesMap override registers logger and
 * service-monitor observers on DBConfigSubject. On shutdown it stops the in-memory queue consumer
 * pool.
 */
package com.solvavo.middleware.common;

import com.wellato.api.gateway.util.ServiceType;
import com.wellato.middleware.web.listener.ConfigBootListener;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.LoggerObserver;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.connectors.logservice.inmemory.InMemoryQueueConsumerThreadPool;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.monitoring.ServiceMonitorObserver;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

public class MiddlewareValidationListener extends ConfigBootListener {

	/**
	 * Set from the CLOUD_MODE system property at startup, and setCloudSupport can overwrite it
	 * later.
	 */
	private static boolean isCloudSupport = false;
	/**
	 * These sets are filled only through addAll at startup, so a second contextInitialized adds
	 * entries rather than replacing them. The getters return the live mutable sets.
	 */
	private static final Set<String> DO_NOT_LOG_LIST = new HashSet<String>();
	private static final Set<String> LOG_SPECIFIC_PARAM_REQUEST = new HashSet<String>();
	private static final Set<String> LOG_SPECIFIC_PARAM_SESSION = new HashSet<String>();
	private static String NDCdelimiter = "\n";
	private static boolean logDescError = true;
	private static boolean maskTrace = false;
	private static boolean beansInstantiated = false;
	/**
	 * Startup never assigns this flag; it stays false until setValidLicense is called.
	 */
	private static boolean validLicense = false;
	/**
	 * Holds the appID init parameter in cloud mode and the context path otherwise. In cloud mode
	 * it is null if that parameter is missing.
	 */
	private static String contextpathORappId = null;
	/**
	 * Built lazily by getInitialContext and kept for all later calls.
	 */
	private static InitialContext context;

	@Override
	public void contextInitialized(ServletContextEvent contextEvent) {
		logMessage("Starting the validation of middleware environment at: " + Calendar.getInstance().getTime());
		ServletContext servletContext = contextEvent.getServletContext();
		// The base listener's setup runs before anything here reads configuration.
		super.initialize(servletContext);

		String cloudModeValue = System.getProperty("CLOUD_MODE");
		// Case-insensitive, so "YES" or "True" turn cloud mode on. A missing property or any other
		// value gives false.
		isCloudSupport = "true".equalsIgnoreCase(cloudModeValue) || "yes".equalsIgnoreCase(cloudModeValue);

		// Cloud mode takes the app id from the appID init parameter.
		if (isCloudSupport) {
			contextpathORappId = servletContext.getInitParameter("appID");
		} else {
			contextpathORappId = servletContext.getContextPath();
		}

		// The same config bean is used both to create the environment instance and to reload the
		// database properties, and ConfigUtility is read only after both steps.
		DataSource dataSource = MiddlewareDbManager.getAdminDataSource();
		EnvironmentConfigBean configBean = new EnvironmentConfigBean(dataSource, ServiceType.INTEGRATION);
		EnvironmentFactory.getEnvironmentInstance(configBean);
		DBConfigSubject.getInstance().reloadDatabaseProperties(configBean);

		// An empty property set is only logged; startup continues, and the lookups below fall back
		// to their defaults.
		if (ConfigUtility.getAllProperties().size() == 0) {
			logMessage("FATAL ERROR : middleware properties is not loaded properly.");
		}

		ConfigUtility.addPropertyInMapConfiguration(ServerProperties.CONTEXT_PATH.getName(),
				servletContext.getContextPath());
		ConfigUtility.addPropertyInMapConfiguration(ServerProperties.IS_SPA_WEB_APP.getName(),
				isSpaWebApp(servletContext));
		
		LoggerUtility.loadLog4jProperties(ConfigPathUtil.getMiddlewareLog4jProperties(), false);
		
		DO_NOT_LOG_LIST.addAll(MiddlewareUtils.splitAndRemoveBlank("do.not.log", ","));
		LOG_SPECIFIC_PARAM_REQUEST.addAll(MiddlewareUtils.splitAndRemoveBlank("log.specific.request.header.parameter", ","));
		LOG_SPECIFIC_PARAM_SESSION.addAll(MiddlewareUtils.splitAndRemoveBlank("log.specific.session.attribute", ","));
		// Defaults to "true". Boolean.parseBoolean is true only for "true" in any case, so "yes"
		// gives false.
		logDescError = Boolean.parseBoolean(ConfigUtility.getProperty("log.description.error", "true"));
		NDCdelimiter = ConfigUtility.getProperty("ndc.delimiter", "\n");
		// No default is given here, so a missing value or anything but "true" leaves masking off.
		maskTrace = Boolean.parseBoolean(ConfigUtility.getProperty("mask.trace"));
		beansInstantiated = Boolean.parseBoolean(ConfigUtility.getProperty("mbeans.instantiation"));

		DataSource reportsDataSource = MiddlewareDbManager.getReportsDataSource();
		// Metrics processing starts last, after the logging configuration above is loaded.
		MetricsUtils.initializeMetricsProcessing(reportsDataSource);
		
	}

	public static Set<String> getDoNotLogList() {
		return DO_NOT_LOG_LIST;
	}

	public static Set<String> getLogSpecificParamRequest() {
		return LOG_SPECIFIC_PARAM_REQUEST;
	}

	public static Set<String> getLogSpecificParamSession() {
		return LOG_SPECIFIC_PARAM_SESSION;
	}

	public static String getNDCdelimiter() {
		return NDCdelimiter;
	}

	public static boolean isLogDescError() {
		return logDescError;
	}

	public static boolean isMaskTrace() {
		return maskTrace;
	}

	public static boolean isBeansInstantiated() {
		return beansInstantiated;
	}

	public static boolean isValidLicense() {
		return validLicense;
	}

	public static void setValidLicense(boolean validLicense) {
		MiddlewareValidationListener.validLicense = validLicense;
	}

	public static String getContextpathORappId() {
		return contextpathORappId;
	}

	/**
	 * Created once; when construction fails it returns null, and the next call tries again.
	 */
	public synchronized static InitialContext getInitialContext() {
		if (context == null) {
			try {
				context = new InitialContext();
			} catch (NamingException ex) {
				logMessage("FATAL ERROR : Error while building the Initial Context: " + ex.getMessage());
			}
		}
		return context;
	}

	public static Set<String> getKeyList() {
		return MaskUtils.getKeyList();
	}

	public static boolean isCloudSupport() {
		return isCloudSupport;
	}

	public static void setCloudSupport(boolean isCloudSupport) {
		MiddlewareValidationListener.isCloudSupport = isCloudSupport;
	}

	@Deprecated
	public static String getMIDDLEWARE_HOME() {
		return ConfigPathUtil.getMiddlewareHome();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// destroy thread pool during server shutdown
		InMemoryQueueConsumerThreadPool.getInstance().shutDownPool();

	}

	@Override
	protected Map<String, String> getPropertiesMap() {
		// Each call creates two new observer instances and registers them before returning the
		// property map.
		DBConfigSubject.getInstance().registerObserver(new LoggerObserver());
		DBConfigSubject.getInstance().registerObserver(new ServiceMonitorObserver());
		return DBConfigSubject.getInstance().getPropMap();
	}

	public static Set<String> getResponseElementMaskList() {
		return MaskUtils.getResponseElementMaskList();
	}
	
	/**
	 * @param servletContext
	 * @return "true" unless the "isServices" init parameter of the servletContext is "true".
	 */
	private String isSpaWebApp(ServletContext servletContext) {
		// Boolean.valueOf is case-insensitive and treats null as false. So "TRUE" gives "false",
		// and a missing parameter gives "true".
		return Boolean.toString(!Boolean.valueOf(servletContext.getInitParameter("isServices")));
	}
}
