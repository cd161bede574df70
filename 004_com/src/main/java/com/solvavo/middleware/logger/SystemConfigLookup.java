package com.solvavo.middleware.logger;

import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.StrLookup;

@Plugin(name = "systemconfig", category = "Lookup")
public class SystemConfigLookup implements StrLookup {

	/**
	 * Resolves the key from the server configuration, ignoring the event.
	 *
	 * @param event
	 *            the log event
	 * @param key
	 *            the key to resolve
	 * @return the resolved value
	 */
	@Override
	public String lookup(final LogEvent event, final String key) {
		return lookup(key);
	}

	/**
	 * Resolves the key from the server configuration, falling back to the
	 * logger defaults for the known logger keys.
	 *
	 * @param key
	 *            the key to resolve
	 * @return the resolved value
	 */
	@Override
	public String lookup(final String key) {

	    // A non-blank server setting always wins over the logger defaults below.
	    String configValue = ConfigUtility.getProperty(key);
		if(StringUtils.isNotBlank(configValue)) {
			return configValue;
		} else if(LoggerProperties.SERVER_LOG_FILE_NAME.nameEquals(key)) {
			return getLogFileName();
		} else if ("SERVER_LOG_LOCATION".equals(key)) {
            // Matched as a raw string, unlike the other keys, which go through LoggerProperties.
            return getLogLocation();
        } else if (LoggerProperties.SERVER_LOG_OPTION.nameEquals(key)) {
			return (String) LoggerProperties.SERVER_LOG_OPTION.getFromConfig();
		} else if (LoggerProperties.SERVER_LOG_LEVEL.nameEquals(key)) {
			return (String) LoggerProperties.SERVER_LOG_LEVEL.getFromConfig();
		} else if (LoggerProperties.SERVER_LOGGER_JNDI_NAME.nameEquals(key)) {
		    return (String) LoggerProperties.SERVER_LOGGER_JNDI_NAME.getFromConfig();
		}
        // Unknown keys return the raw lookup, which may be blank or null.
        return configValue;
	}

    private static String getLogLocation() {
        String logFileLocation = null;
        if (ConfigUtility.getBoolean("IS_WEB_APP",
                false)) {
            logFileLocation = ConfigUtility.getProperty(
                "SPA_LOG_LOCATION",
                ConfigUtility.getProperty("java.io.tmpdir") + "/konymflogs"
            );
        } else {
            logFileLocation = System.getProperty("user.home") + "/konymflogs";
        }
        // Backslashes become forward slashes, e.g. "C:\logs" gives "C:/logs".
        return logFileLocation.replaceAll("\\\\", "/");
    }

    private static String getLogFileName(){
        if (ConfigUtility.getBoolean("IS_WEB_APP", false)) {
            // Slashes are stripped from both ends, so "/shop/" gives "shop-middleware.log"; with
            // no context path the name is "SPA-middleware.log".
            return StringUtils.strip(ConfigUtility.getProperty("context-path", "SPA"), "/") + "-middleware.log";
        } else {
            return (String) LoggerProperties.SERVER_SERVICES_LOG_FILE_NAME.getFromConfig();
        }
    }
}
