/*
 * Resolves log4j2 configuration variables for the apps logs through a lookup named systemconfig:
 * two keys are answered from server properties via ConfigUtility, and any other key gets null,
 * which leaves that variable unresolved.
 */
package com.wellato.middleware.apps;

import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.StrLookup;

/**
 * {@link StrLookup} implementation that looks up Apps related variables defined at {@link System#getProperties() JVM System properties} and Konyserver
 * properties
 */
@Plugin(name = "systemconfig", category = "Lookup")
public class AppsSystemConfigLookup implements StrLookup {

    private static final String APPS_LOG_FILE_NAME = "APPS_LOG_FILE_NAME";

    @Override
    public String lookup(String key) {
        String value = null;
        // The log file name key matches in any letter case, while the SERVER_LOG_LOCATION key
        // below must match exactly.
        if (APPS_LOG_FILE_NAME.equalsIgnoreCase(key)) {
            value = getLogFileName();
        }
        if ("SERVER_LOG_LOCATION".equals(key)) {
            // When no location is configured, the fallback is a konymflogs folder under the
            // java.io.tmpdir property.
            value = ConfigUtility.getProperty("SERVER_LOG_LOCATION",
                    ConfigUtility.getProperty("java.io.tmpdir") + "/konymflogs");
        }
        return value;
    }

    @Override
    public String lookup(LogEvent event, String key) {
        return lookup(key);
    }

    private String getLogFileName() {
        return ConfigUtility.getProperty(APPS_LOG_FILE_NAME, "apps.log");
    }

}
