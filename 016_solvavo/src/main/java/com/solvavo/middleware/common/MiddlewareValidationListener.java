/*
 * Boots the middleware configuration when the servlet context starts. It reads the CLOUD_MODE
 * system property into a static flag and decides from an init parameter whether the app is a SPA.
 * It then creates the environment for non-SPA apps only, reloads the database properties, records
 * the context path and SPA flag, and loads the log4j properties last. getPropertiesMap registers
 * the logger and service-monitor observers with DBConfigSubject and returns its property map. The
 * static getters hand out the masking lists and the home path.
 */
package com.solvavo.middleware.common;

import com.wellato.api.gateway.util.ServiceType;
import com.wellato.middleware.web.listener.ConfigBootListener;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.LoggerObserver;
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

public class MiddlewareValidationListener extends ConfigBootListener {

	private static boolean isCloudSupport = false;

	public void contextInitialized(ServletContextEvent contextEvent) {
		logMessage("Starting the validation of middleware environment at: " + Calendar.getInstance().getTime());
		ServletContext context = contextEvent.getServletContext();
		super.initialize(context);

		// to find out if cloud support is set
		String cloudModeProperty = System.getProperty("CLOUD_MODE");
		// Case-insensitive: "YES" or "True" enables cloud support, while "1", any other value or
		// an absent property disables it.
		isCloudSupport = "true".equalsIgnoreCase(cloudModeProperty) || "yes".equalsIgnoreCase(cloudModeProperty);
		boolean isSpaWebApp = isSpaWebApp(context);

		// creating the environment bean and Reload props
		DataSource adminDataSrc = MiddlewareDbManager.getAdminDataSource();
		EnvironmentConfigBean envConfigBean = new EnvironmentConfigBean(adminDataSrc, ServiceType.INTEGRATION);
		// SPA web apps skip creating the environment instance, but the database properties below
		// are still reloaded for them.
		if (!isSpaWebApp) {
			EnvironmentFactory.getEnvironmentInstance(envConfigBean);
		}
		DBConfigSubject.getInstance().reloadDatabaseProperties(envConfigBean);
		// An empty property set is only logged; startup carries on.
		if(ConfigUtility.getAllProperties().size()==0){
			logMessage("FATAL ERROR : middleware properties is not loaded properly.");
		}
		// Written after the reload, so these two values are added into the configuration that was
		// just loaded.
		ConfigUtility.addPropertyInMapConfiguration(ServerProperties.CONTEXT_PATH.getName(), context.getContextPath());
		ConfigUtility.addPropertyInMapConfiguration(ServerProperties.IS_SPA_WEB_APP.getName(), String.valueOf(isSpaWebApp));
		
		// loading the log4j props
		LoggerUtility.loadLog4jProperties(ConfigPathUtil.getMiddlewareLog4jProperties(), false);
	}

	public static Set<String> getKeyList() {
		return MaskUtils.getKeyList();
	}

	public static boolean isCloudSupport() {
		return isCloudSupport;
	}

	public static void setCloudSupport(boolean isCloudSupport) {
		// Replaces the flag that contextInitialized derived from CLOUD_MODE.
		MiddlewareValidationListener.isCloudSupport = isCloudSupport;
	}

	/**
	 * Please do not use. Go to {@link ConfigPathUtil#getMiddlewareHome()}
	 * 
	 * @return
	 */
	@Deprecated
	public static String getMIDDLEWARE_HOME() {
		return ConfigPathUtil.getMiddlewareHome();
	}

	public void contextDestroyed(ServletContextEvent sce) {
	}

	@Override
	protected Map<String, String> getPropertiesMap() {
		// Registers both observers with DBConfigSubject before its property map is returned.
		DBConfigSubject.getInstance().registerObserver(new LoggerObserver());
		DBConfigSubject.getInstance().registerObserver(new ServiceMonitorObserver());
		return DBConfigSubject.getInstance().getPropMap();
	}

	public static Set<String> getResponseElementMaskList() {
		return MaskUtils.getResponseElementMaskList();
	}

	protected boolean isSpaWebApp(ServletContext context) {
        // Boolean.valueOf is true only for "true", ignoring case. A missing isServices parameter
        // gives false, which makes the app count as a SPA, while "true" makes it a services app.
        return !Boolean.valueOf(context.getInitParameter("isServices"));
    }
}
