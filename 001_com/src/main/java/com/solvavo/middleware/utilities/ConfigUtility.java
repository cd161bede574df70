/*
 * Keeps the process-wide middleware configuration in static fields and answers property lookups
 * from it. initializeConfig builds a CompositeConfiguration once, from system properties, the
 * middleware properties file, the log4j properties file, the database property map and an
 * in-memory map. When a key appears in several sources, the earlier source wins. Until that runs,
 * or setMiddlewareConfiguration supplies one, every getter returns its default. A separate
 * serverconsole.properties file is loaded lazily for getServerConsoleProperty, with system
 * properties checked first.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;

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

public final class ConfigUtility {
    private static final Logger LOGGER = Logger.getLogger(ConfigUtility.class);
    /**
     * Stays null until the file is found and loaded; while the file is absent, each server-console
     * lookup tries to load it again.
     */
    private static Properties serverConsoleProperties = null;
    /**
     * Null until initializeConfig or setMiddlewareConfiguration assigns it. Each getter checks for
     * null and falls back to its default value.
     */
    private static CompositeConfiguration middlewareConfiguration = null;
    /**
     * Created eagerly, so addPropertyInMapConfiguration works even before initializeConfig. Its
     * entries become visible once it joins the composite.
     */
    private static MapConfiguration middlewareMapConfiguration = new MapConfiguration(new HashMap<>());

    public static String getServerConsolePropertiesFile() {
        return ConfigPathUtil.getAdminDirPath() + "serverconsole.properties";
    }

    public static void loadServerConsoleProperties() {
        String serverConsoleFile = getServerConsolePropertiesFile();
        // If the file does not exist, any previously loaded properties are kept.
        if(new File(serverConsoleFile).exists()) {
            serverConsoleProperties = PropertiesHelper.loadQuietlyFromFile(serverConsoleFile);
        }
    }

    public static Configuration initializeConfig(DataSource dataSource){
        try
        {
            // The composite is built only on the first call. Later calls return the existing
            // instance unchanged.
            if (middlewareConfiguration == null){
                middlewareConfiguration = new CompositeConfiguration();

                //Server Instance configuration
                SystemConfiguration systemConfiguration = new SystemConfiguration();
                // With delimiter parsing off, a value that contains commas stays a single string
                // instead of being split into a list.
                systemConfiguration.setDelimiterParsingDisabled(true);
                // Sources are added from highest to lowest priority. A lookup returns the value
                // from the first source that holds the key, so system properties override the
                // files, and the files override the database map.
                middlewareConfiguration.addConfiguration(systemConfiguration);

                //Middleware Properties
                File midPropsFile = new File(MiddlewareValidationListener.getMIDDLEWARE_PROPERTIES());
                if(midPropsFile.exists()){
                    PropertiesConfiguration middPropertiesConfiguration = new PropertiesConfiguration();
                    middPropertiesConfiguration.setDelimiterParsingDisabled(true);
                    // If loading fails, the exception is logged below and the partly built
                    // composite is kept and returned. The field is already set at that point, so
                    // later calls do not rebuild it.
                    middPropertiesConfiguration.load(midPropsFile);
                    middlewareConfiguration.addConfiguration(middPropertiesConfiguration);
                }

                //Middleware Log Properties
                File log4jFile = new File(MiddlewareValidationListener.getMIDDLEWARE_LOG4J_PROPERTIES());
                if(log4jFile.exists()){
                    PropertiesConfiguration middLogPropertiesConfiguration = new PropertiesConfiguration();
                    middLogPropertiesConfiguration.setDelimiterParsingDisabled(true);
                    middLogPropertiesConfiguration.load(log4jFile);
                    middlewareConfiguration.addConfiguration(middLogPropertiesConfiguration);
                }

                //Middleware Database Properties
                MapConfiguration mapConfiguration = new MapConfiguration(
                        DBConfigSubject.getInstance().getPropMap());
                mapConfiguration.setDelimiterParsingDisabled(true);
                middlewareConfiguration.addConfiguration(mapConfiguration);
                
                //Middleware Map Configuration
                middlewareConfiguration.addConfiguration(middlewareMapConfiguration);

				// getProperty already reads from the composite being built here, because the field
				// was assigned above. For each S3 config name, a non-blank value under "SERVER_"
				// plus that name is copied in under the plain name, e.g. SERVER_NAME=v gives
				// NAME=v. clearProperty runs first so the copy replaces an existing value instead
				// of being added next to it.
				for (AmazonMobileFabricEnvironment.S3_CONFIG_ENUM config : AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.values()) {
					String value = ConfigUtility.getProperty("SERVER_" + config.name());
					if (StringUtils.isNotBlank(value)) {
						middlewareConfiguration.clearProperty(config.name());
						middlewareConfiguration.addProperty(config.name(), value);
					}
				}
            }
        }

        catch (ConfigurationException ex){
            LOGGER.error("Error while adding multiple configuration objects to an aggregated configuration.", ex);
        }
        catch (Exception ex){
            LOGGER.error("Error while adding multiple configuration objects to an aggregated configuration.", ex);
        }

        // After a caught error, this may be a composite that holds only some of its sources.
        return middlewareConfiguration;
    }
    
    /**
     * Replaces the whole configuration, including the in-memory map source. Passing null makes
     * every getter fall back to its default again.
     */
    public static void setMiddlewareConfiguration(CompositeConfiguration middlewareConfiguration) {
        ConfigUtility.middlewareConfiguration = middlewareConfiguration;
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
		// getStringFromConfiguration reads the field without a null check, so this null test is
		// what protects callers before initialization.
		return middlewareConfiguration == null ? defaultValue : getStringFromConfiguration(key, defaultValue);
    }

	/**
	 * Any exception during the lookup, such as a failed conversion, is logged at debug level and
	 * the default is returned.
	 */
	public static String getStringFromConfiguration(String key, String defaultValue) {
		String value = defaultValue;
		try {
			value = middlewareConfiguration.getString(key, defaultValue);
		} catch (Exception e) {
			LOGGER.debug("Failed to get property " + key, e);
		}
		return value;
    }

    public static long getLongProperty(String key, long defaultValue) {
        return getLongProperty(key, defaultValue, Long.MIN_VALUE);
    }

    public static long getLongProperty(String key, long defaultValue, long minValue) {
        return getLongProperty(key, defaultValue, minValue, Long.MAX_VALUE);
    }

    /**
     * The value is first raised to minValue, then lowered to maxValue. With min 1 and max 10, a
     * stored 0 gives 1 and a stored 50 gives 10. If min is greater than max, max wins. Unlike
     * getStringFromConfiguration, conversion failures are not caught here.
     */
    public static long getLongProperty(String key, long defaultValue, long minValue, long maxValue) {
        long value = middlewareConfiguration == null ? defaultValue : middlewareConfiguration.getLong(key, defaultValue);
        value = Math.max(value, minValue);
        value = Math.min(value, maxValue);
        return value;
    }

    public static int getIntProperty(String key, int defaultValue) {
        return getIntProperty(key, defaultValue, Integer.MIN_VALUE);
    }

    public static int getIntProperty(String key, int defaultValue, int minValue) {
        return getIntProperty(key, defaultValue, minValue, Integer.MAX_VALUE);
    }

    /**
     * Same clamping as the long version. For example, a stored -5 with a minimum of 0 returns 0.
     */
    public static int getIntProperty(String key, int defaultValue, int minValue, int maxValue) {
        int value = middlewareConfiguration == null ? defaultValue : middlewareConfiguration.getInt(key, defaultValue);
        value = Math.max(value, minValue);
        value = Math.min(value, maxValue);
        return value;
    }

    /**
     * A "SERVER_"-prefixed system property takes precedence over the plain one. The default
     * applies only when neither is set.
     */
    private static String getSystemProperty(String paramName, String defaultValue) {
        String paramValue = System.getProperty("SERVER_" + paramName);
        if(paramValue == null) {
        	paramValue = System.getProperty(paramName, defaultValue);
        }
        return paramValue;
    }

    /**
     * Lookup order is "SERVER_"+key, then key in system properties, then the server console file.
     * Null is returned when none of them has the key.
     */
    public static String getServerConsoleProperty(String key) {
        String propValue = getSystemProperty(key, null);
        if(propValue == null) {
            if(serverConsoleProperties == null) {
                loadServerConsoleProperties();
            }
            if(serverConsoleProperties != null) {
                propValue = serverConsoleProperties.getProperty(key);
            }
        }
        return propValue;
    }

    /**
     * A blank value counts as missing here, while the one-argument form returns it as it is.
     */
    public static String getServerConsoleProperty(String key, String defaultValue) {
        String propValue = getServerConsoleProperty(key);
        if (StringUtils.isNotBlank(propValue)){
            return propValue;
        }
        return defaultValue;
    }

    /**
     * The change is made only in memory and is not written to the file. It is ignored while the
     * file has not been loaded.
     */
    public static void setServerConsoleProperty(String propName, String propValue) {
        if(serverConsoleProperties!=null)
            serverConsoleProperties.setProperty(propName,propValue);
    }

    /**
     * A key that is present counts even if its value is empty.
     */
    public static boolean hasProperty(String key) {
        return middlewareConfiguration != null && middlewareConfiguration.getProperty(key) != null;
    }

    /**
     * Returns a new map. Each value goes through getProperty, so it is the string form taken from
     * the first source that holds the key.
     */
    public static HashMap<String, String> getAllProperties() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (middlewareConfiguration != null) {
            Iterator<String> iterator = middlewareConfiguration.getKeys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, getProperty(key));
            }
        }
        return map;
    }
    
    public static boolean getBoolean(String key, boolean defaultValue) {
        return middlewareConfiguration == null ? defaultValue : middlewareConfiguration.getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue){
        return middlewareConfiguration == null ? defaultValue : middlewareConfiguration.getInt(key, defaultValue);
    }
    
	/**
	 * Adds key and value in middlewareMapConfiguration which will again be
	 * useful in aggregating properties from different sources. CAUTION:
	 * applications should use it cautiously to avoid breaking the properties
	 * that control the working of Middleware.
	 */
	public static void addPropertyInMapConfiguration(String key, Object value) {
		// Adding the same key again stores another value instead of replacing the old one; string
		// lookups then return the first value added.
		middlewareMapConfiguration.addProperty(key, value);
	}

    private ConfigUtility(){}
}
