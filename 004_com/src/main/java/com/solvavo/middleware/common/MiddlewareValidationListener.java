package com.solvavo.middleware.common;

import com.wellato.api.gateway.util.ServiceType;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.middleware.web.listener.ConfigBootListener;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.LoggerObserver;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.monitoring.ServiceMonitorObserver;
import com.solvavo.middleware.throttle.GlobalThrottlingObserver;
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
 * Servlet context lifecycle listener for the middleware. It extends
 * ConfigBootListener and overrides contextInitialized so that extra steps like
 * loading the environment, database properties, log4j properties and global
 * throttle properties get executed as part of the application deployment.
 * 
 * The observers registered in getPropertiesMap are subscribed to
 * DBConfigSubject, which notifies them whenever it reloads the configuration
 * properties.
 */
public class MiddlewareValidationListener extends ConfigBootListener {

	/**
	 * Static, so every webapp instance in the same class loader shares one value; set from
	 * CLOUD_MODE on each context start and also writable through setCloudSupport.
	 */
	private static boolean isCloudSupport = false;

	@Override
	public void contextInitialized(ServletContextEvent contextEvent) {
		logMessage("Starting the validation of middleware environment at: "
				+ Calendar.getInstance().getTime());
		ServletContext servletContext = contextEvent.getServletContext();
		// Runs the base boot before anything below reads configuration, so the admin data source
		// and config paths are available.
		super.initialize(servletContext);

		// Only "true" or "yes" (any case) enable cloud mode; an unset property or any other value
		// leaves it false.
		String cloudModeValue = System.getProperty("CLOUD_MODE");
		// If CLOUD_MODE = true/yes, cloudSupport must be true
		isCloudSupport = "true".equalsIgnoreCase(cloudModeValue) || "yes".equalsIgnoreCase(cloudModeValue);

		// A webapp is treated as SPA unless its "isServices" init parameter is "true"; a missing
		// parameter therefore counts as SPA.
		boolean isSpaWebApp = isSpaWebApp(servletContext);

		DataSource dataSource = DatabaseManagerFactory.getDatabaseManager().getAdminDataSource();
		EnvironmentConfigBean configBean = new EnvironmentConfigBean(dataSource, ServiceType.INTEGRATION);
		if (!isSpaWebApp) {
			// Can connect to DB only for the intergration webapps
			EnvironmentFactory.getEnvironmentInstance(configBean);
		}
		// Reloading notifies the observers registered in getPropertiesMap, so they must already be
		// attached when this runs.
		DBConfigSubject.getInstance().reloadDatabaseProperties(configBean);
		// An empty property map is only logged; startup continues with whatever defaults the later
		// steps use.
		if(ConfigUtility.getAllProperties().size() == 0) {
			logMessage("FATAL ERROR : middleware properties is not loaded properly.");
		}
		// These two entries are added after the reload so it cannot overwrite them.
		ConfigUtility.addPropertyInMapConfiguration(ServerProperties.CONTEXT_PATH.getName(), servletContext.getContextPath());
		ConfigUtility.addPropertyInMapConfiguration(ServerProperties.IS_SPA_WEB_APP.getName(), String.valueOf(isSpaWebApp));
		LoggerUtility.loadLog4jProperties(ConfigPathUtil.getMiddlewareLog4jProperties(), false);
		GlobalThrottlingObserver.loadGlobalThrottleProperties();

		//  This important property is set after the property reload complete.
		System.setProperty("mvel2.compiler.allow_override_all_prophandling", String.valueOf(true));
	}

	/**
	 * @return the keyList
	 */
	public static Set<String> getKeyList() {
		return MaskUtils.getKeyList();
	}

	/**
	 * @return the isCloudSupport
	 */
	public static boolean isCloudSupport() {
		return isCloudSupport;
	}

	/**
	 * @param isCloudSupportInput
	 *            the isCloudSupport to set
	 */
	public static void setCloudSupport(boolean isCloudSupportInput) {
		isCloudSupport = isCloudSupportInput;
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	/**
	 * Each call registers a fresh set of observers, so calling it more than once gives duplicate
	 * notifications.
	 */
	@Override
	protected Map<String, String> getPropertiesMap() {
		/***** Observer gets attached, starts here *********/
		// logger observer on the configuration subject
		DBConfigSubject.getInstance().registerObserver(new LoggerObserver());
		// monitoring service observer on the configuration subject
		DBConfigSubject.getInstance().registerObserver(new ServiceMonitorObserver());
		// global throttling service observer on the configuration subject
		DBConfigSubject.getInstance().registerObserver(new GlobalThrottlingObserver());
		/***** Observer gets attached, ends here *********/
		return DBConfigSubject.getInstance().getAllProperties();
	}

	protected static boolean isSpaWebApp(ServletContext servletContext) {
		// Boolean.valueOf returns false for null or anything but "true", which makes the result
		// true in those cases.
		return !Boolean.valueOf(servletContext.getInitParameter("isServices"));
	}

	/**
	 * @return MIDDLEWARE_HOME
	 */
	@Deprecated
	public static String getMIDDLEWARE_HOME() {
		return ConfigPathUtil.getMiddlewareHome();
	}
}
