/*
 * Holds two static, process-wide sources of settings. The first is a composite configuration built
 * once from system properties, the middleware properties file, the log4j properties file and a
 * database-backed property map. The second is a server console properties file under the admin
 * folder, loaded lazily. Readers of the composite return the caller's default while it is null, so
 * initializeConfig or setMiddlewareConfiguration must run before lookups return real values.
 * Server console lookups check JVM system properties first and only then the file.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.config.DBConfigSubject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class for holding static OOTB configurations
 */
public final class ConfigUtility {

    private static final Logger LOGGER = Logger.getLogger(ConfigUtility.class);

    /**
     * Null until the console file is found and loaded. It stays null while the file is absent, so
     * each console lookup tries the load again.
     */
    private static Properties serverConsoleProperties = null;
    /**
     * Built once by initializeConfig or replaced through setMiddlewareConfiguration; every getter
     * treats null as not yet configured.
     */
    private static CompositeConfiguration middlewareConfiguration = null;

    public static String getServerConsolePropertiesFile() {
        return ConfigPathUtil.getAdminDirPath()
            + "serverconsole.properties";
    }

    public static void loadServerConsoleProperties() {
        String serverConsolePropFileName = getServerConsolePropertiesFile();
        File serverConsolePropFile = new File(
            serverConsolePropFileName);
        // A missing file leaves the earlier properties, or null, in place.
        if ((serverConsolePropFile.exists())) {
            serverConsoleProperties = PropertiesHelper
                .loadQuietlyFromFile(serverConsolePropFileName);
        }
    }

    // init config from all resources.
    public static Configuration initializeConfig(DataSource dataSource) {
        try {
            // Later calls return the existing composite unchanged, including one left partly built
            // by a failed earlier call.
            if (null == middlewareConfiguration) {
                middlewareConfiguration = new CompositeConfiguration();
                SystemConfiguration sysConfig = new SystemConfiguration();
                // Disabling delimiter parsing keeps comma-separated values as single strings
                // rather than splitting them into lists.
                sysConfig.setDelimiterParsingDisabled(true);
                // Order sets precedence: a composite configuration answers from the first added
                // source that holds a key. System properties therefore override
                // middleware.properties, which overrides the log4j file, which overrides the
                // database map.
                middlewareConfiguration.addConfiguration(sysConfig);
                File propsfile = new File(
                    MiddlewareValidationListener.getMIDDLEWARE_PROPERTIES());
                if (propsfile.exists()) {
                    PropertiesConfiguration middlewarePropertiesConfiguration = new PropertiesConfiguration();
                    middlewarePropertiesConfiguration.setDelimiterParsingDisabled(true);
                    middlewarePropertiesConfiguration.load(propsfile);
                    middlewareConfiguration.addConfiguration(middlewarePropertiesConfiguration);
                }
                File log4jfile = new File(
                    MiddlewareValidationListener.getMIDDLEWARE_LOG4J_PROPERTIES());
                if (log4jfile.exists()) {
                    PropertiesConfiguration middlewarelog4jPropertiesConfiguration = new PropertiesConfiguration();
                    middlewarelog4jPropertiesConfiguration.setDelimiterParsingDisabled(true);
                    middlewarelog4jPropertiesConfiguration.load(log4jfile);
                    middlewareConfiguration.addConfiguration(middlewarelog4jPropertiesConfiguration);
                }
                // Wraps the property map of the DBConfigSubject singleton as the lowest-precedence
                // source.
                MapConfiguration propertyMapConfiguration = new MapConfiguration(
                    DBConfigSubject.getInstance().getPropMap());
                propertyMapConfiguration.setDelimiterParsingDisabled(true);
                middlewareConfiguration.addConfiguration(propertyMapConfiguration);
            }
        }
        catch (ConfigurationException ex) {
            // Failures are only logged; sources added before the failure stay in the composite,
            // which is still returned.
            LOGGER.error("Error while adding multiple configuration objects to an " + "aggregated configuration.",
                ex);
        }
        catch (Exception ex) {
            LOGGER.error("Error while adding multiple configuration objects to an " + "aggregated configuration.",
                ex);
        }
        return middlewareConfiguration;
    }

    public static void setMiddlewareConfiguration(CompositeConfiguration middlewareConfiguration) {
        ConfigUtility.middlewareConfiguration = middlewareConfiguration;
    }

    public static String getProperty(String propName) {
        return getProperty(propName, null);
    }

    public static String getProperty(String propName, String defaultVal) {
        return (null == middlewareConfiguration) ? defaultVal
            : middlewareConfiguration.getString(propName, defaultVal);
    }

    public static long getLongProperty(String propName, long defaultVal) {
        return getLongProperty(propName, defaultVal, Long.MIN_VALUE);
    }

    public static long getLongProperty(String propName, long defaultVal, long minVal) {
        return getLongProperty(propName, defaultVal, minVal, Long.MAX_VALUE);
    }

    public static long getLongProperty(String propName, long defaultVal,
        long minVal, long maxVal) {
        // The value is clamped into the range from minVal to maxVal. For example, 5 with minVal 10
        // gives 10, and 50 with maxVal 20 gives 20. The shorter overloads pass Long.MIN_VALUE and
        // Long.MAX_VALUE, so they leave values unclamped.
        long propVal = (null == middlewareConfiguration) ? defaultVal
            : middlewareConfiguration.getLong(propName, defaultVal);
        propVal = Math.max(propVal, minVal);
        propVal = Math.min(propVal, maxVal);
        return propVal;
    }

    private static String getSystemProperty(String paramName, String defaultVal) {
        // A SERVER_-prefixed system property wins over the plain one. For propName timeout,
        // SERVER_timeout is read first, then timeout, then the default.
        String paramVal = System
            .getProperty("SERVER_"
                + paramName);
        return (paramVal == null) ? System.getProperty(paramName, defaultVal) : paramVal;
    }

    /**
     * Returns the server console config parameter including ones which can be customized from vm args as well.
     */
    public static String getServerConsoleProperty(String propName) {
        // System properties take precedence over the console file, so VM arguments can override
        // values in the file.
        String propVal = getSystemProperty(propName, null);
        if (null == propVal) {
            if (null == serverConsoleProperties) {
                loadServerConsoleProperties();
            }
            if (null != serverConsoleProperties) {
                propVal = serverConsoleProperties.getProperty(propName);
            }
        }
        return propVal;
    }

    public static String getServerConsoleProperty(String propName, String defaultVal) {
        String propVal = getServerConsoleProperty(propName);
        // Blank values, not only null, fall back to the default.
        if (StringUtils.isNotBlank(propVal)) {
            return propVal;
        }
        return defaultVal;
    }

    public static void setServerConsoleProperty(String propName, String propVal) {
        // Changes only the in-memory copy, and does nothing until the file has been loaded.
        if (null != serverConsoleProperties) {
            serverConsoleProperties.setProperty(propName, propVal);
        }
    }

    public static boolean hasProperty(String propName) {
        // Tests the raw stored value against null without converting it, and reports false before
        // initialization.
        return (null == middlewareConfiguration) ? false
            : middlewareConfiguration.getProperty(propName) != null;
    }

    public static HashMap<String, String> getAllProperties() {
        HashMap<String, String> m = new HashMap<>();
        if (null != middlewareConfiguration) {
            for (Iterator<String> i = middlewareConfiguration.getKeys(); i.hasNext();) {
                String key = i.next();
                // Each value goes through getProperty, so it is read as a string following the
                // composite's precedence.
                m.put(key, getProperty(key));
            }
        }
        return m;
    }

    public static boolean getBoolean(String propName, boolean defaultVal) {
        return (null == middlewareConfiguration) ? defaultVal
            : middlewareConfiguration.getBoolean(propName, defaultVal);
    }

    private ConfigUtility() {
    }
}
