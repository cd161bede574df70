/*
 * Resolves Log4j lookup keys registered under the "systemconfig" prefix. The log file name key is
 * computed from the deployment type. Every other key is read from ConfigUtility, and four logging
 * keys fall back to built-in defaults when their configured value is blank.
 */
package com.solvavo.middleware.logger;

import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.StrLookup;

/**
 * This is the implementation of {@link StrLookup} for system configurations.
 *
 */
@Plugin (name = "systemconfig", category = "Lookup")
public class SystemConfigLookup implements StrLookup {

	public String lookup(String key) {

		// This check is case-insensitive and comes before the property read, so a configured
		// SERVER_LOG_FILE_NAME property is never used.
		if("SERVER_LOG_FILE_NAME".equalsIgnoreCase(key)) {
			return getLogFileName();
		}
		
		String value = ConfigUtility.getProperty(key);
		// Defaults apply only to blank values, and only the four keys below have one; any other
		// blank key returns its blank or null value.
		if (StringUtils.isBlank(value)) {
			// Defaults for logging keys that are not configured
			if ("SERVER_LOG_LOCATION".equals(key)) {
				String loggerFileLocation = null;
				if (ConfigUtility.getBoolean("IS_WEB_APP", false))
					loggerFileLocation = ConfigUtility.getProperty("SPA_LOG_LOCATION", ConfigUtility.getProperty("java.io.tmpdir") + "/konymflogs");
				else
					loggerFileLocation = System.getProperty("user.home") + "/konymflogs";
				
				// Backslashes become forward slashes, so a Windows temp dir such as C:\Temp yields
				// a C:/Temp/... path.
				loggerFileLocation = loggerFileLocation.replaceAll("\\\\", "/");
				
				return loggerFileLocation;
			} else if ("SERVER_LOG_OPTION".equals(key)) {
				return "logfile";
			} else if ("SERVER_LOG_LEVEL".equals(key)) {
				return Level.ERROR.name();
			} else if ("SERVER_LOGGER_JNDI_NAME".equals(key)) {
				return "java:comp/env/jdbc/konyadmindb";
			}
		}
		return value;

	}

	// The event is ignored; event-time lookups resolve the same way as configuration-time ones.
	public String lookup(LogEvent event, String key) {
		return lookup(key);
	}
	
	private String getLogFileName() {
		// The services-war check wins even when IS_WEB_APP is also true.
		if(MiddlewareUtils.isServicesWar()) {
			return ConfigUtility.getProperty("SERVER_SERVICES_LOG_FILE_NAME", "middleware.log");
		}
		else if(ConfigUtility.getBoolean("IS_WEB_APP", false)) {
			// Surrounding slashes are stripped, so a context-path of "/shop/" gives
			// "shop-middleware.log".
			String appName = StringUtils.strip(ConfigUtility.getProperty("context-path", "SPA"), "/");
			return appName + "-middleware.log";
		}
		else {
			return ConfigUtility.getProperty("SERVER_MIDDLEWARE_LOG_FILE_NAME", "middleware_legacy.log");
		}
	}
}
