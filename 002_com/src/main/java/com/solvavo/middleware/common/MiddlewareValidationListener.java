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

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

/**
 * Startup listener that loads environment and database properties, records server settings,
 * configures logging and starts metrics processing.
 */
public class MiddlewareValidationListener extends ConfigBootListener {

	private static boolean isCloudSupport = false;

	@Override
	public void contextInitialized(ServletContextEvent contextEvent) {
		logMessage("Starting the validation of middleware environment at: " + Calendar.getInstance().getTime());
		ServletContext servletContext = contextEvent.getServletContext();
		// The base configuration must be initialized before any of the environment or properties
		// work below.
		super.initialize(servletContext);

		String cloudModeValue = System.getProperty("CLOUD_MODE");
		// Only "true" or "yes", in any case, turn cloud mode on; an unset property leaves it off.
		isCloudSupport = "true".equalsIgnoreCase(cloudModeValue) || "yes".equalsIgnoreCase(cloudModeValue);

		DataSource dataSource = MiddlewareDbManager.getAdminDataSource();
		EnvironmentConfigBean configBean = new EnvironmentConfigBean(dataSource, ServiceType.INTEGRATION);
		EnvironmentFactory.getEnvironmentInstance(configBean);
		DBConfigSubject.getInstance().reloadDatabaseProperties(configBean);

		// An empty property map is only logged; startup goes on regardless.
		if (ConfigUtility.getAllProperties().size() == 0) {
			logMessage("FATAL ERROR : middleware properties is not loaded properly.");
		}

		ConfigUtility.addPropertyInMapConfiguration(ServerProperties.CONTEXT_PATH.getName(),
				servletContext.getContextPath());
		ConfigUtility.addPropertyInMapConfiguration(ServerProperties.IS_SPA_WEB_APP.getName(),
				isSpaWebApp(servletContext));
		
		// Logging is configured after the database properties are reloaded, so those settings are
		// in place when it loads.
		LoggerUtility.loadLog4jProperties(ConfigPathUtil.getMiddlewareLog4jProperties(), false);
		
		DataSource reportsDataSource = MiddlewareDbManager.getReportsDataSource();
		MetricsUtils.initializeMetricsProcessing(reportsDataSource);
		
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
		// New observers are registered on every call, so repeated calls add duplicate observers.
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
		// The result is a string because it is stored in the string property map.
		return Boolean.toString(!Boolean.valueOf(servletContext.getInitParameter("isServices")));
	}
}
