package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.PropertiesHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static holder for the middleware configuration and the server console properties; no state is
 * per instance.
 */
public final class ConfigUtility {
    private static final Logger LOGGER = Logger.getLogger(ConfigUtility.class);
    
    private static Properties serverConsoleProperties = null;
        
    /**
     * Stays null until initializeConfig succeeds or setMiddlewareConfiguration is called. Every
     * getter checks for null and falls back to its default.
     */
    private static CompositeConfiguration middlewareConfiguration = null;

    /**
     * Created once at class load and attached to each composite built by initializeConfig, so
     * values added through addPropertyInMapConfiguration remain visible in the new composite.
     */
    private static MapConfiguration middlewareMapConfiguration = new MapConfiguration(
            new HashMap<String, Object>());
    
    private ConfigUtility() {

    }

    /**
    * Load the required server Console properties. Uses the PropertiesHelper wrapper 
    * to load the props file.
    */
    public static void loadServerConsoleProperties(){
        String serverConsoleFile = getServerConsolePropertiesFile();
        // A missing file leaves serverConsoleProperties null, so getServerConsoleProperty attempts
        // the load again on every later call.
        if (new File(serverConsoleFile).exists()) {
            serverConsoleProperties = PropertiesHelper.loadQuietlyFromFile(serverConsoleFile);
        }
    }

    public static Configuration initializeConfig(DataSource dataSource, Map<String,String> dbConfigPropMap) {

        try {
            // Builds the composite only once; later calls ignore their arguments and return the
            // existing configuration.
            if (middlewareConfiguration == null) {

                middlewareConfiguration = new CompositeConfiguration();
                
                SystemConfiguration systemConfiguration = new SystemConfiguration();
                // Delimiter parsing is turned off so values that contain commas stay single
                // strings rather than being split into lists.
                systemConfiguration.setDelimiterParsingDisabled(true);
                middlewareConfiguration.addConfiguration(systemConfiguration);
                
                File midPropsFile = new File(ConfigPathUtil.getMiddlewareProperties());
                if (midPropsFile.exists()) {
                    PropertiesConfiguration middPropertiesConfiguration = new PropertiesConfiguration();
                    middPropertiesConfiguration.setDelimiterParsingDisabled(true);
                    middPropertiesConfiguration.load(midPropsFile);
                    middlewareConfiguration.addConfiguration(middPropertiesConfiguration);
                }
                
                File log4jFile = new File(ConfigPathUtil.getMiddlewareLog4jProperties());
                if (log4jFile.exists()) {
                    PropertiesConfiguration middLogPropertiesConfiguration = new PropertiesConfiguration();
                    middLogPropertiesConfiguration.setDelimiterParsingDisabled(true);
                    middLogPropertiesConfiguration.load(log4jFile);
                    middlewareConfiguration.addConfiguration(middLogPropertiesConfiguration);
                }
                
                MapConfiguration mapConfiguration = new MapConfiguration(dbConfigPropMap);
                mapConfiguration.setDelimiterParsingDisabled(true);
                middlewareConfiguration.addConfiguration(mapConfiguration);
                middlewareConfiguration.addConfiguration(middlewareMapConfiguration);
            }
        }catch (Exception ex) {
            LOGGER.error("Error while adding multiple configuration objects to an aggregated configuration.",
                    ex);
            middlewareConfiguration = null;
        } 
        return middlewareConfiguration;

    }

    public static void setMiddlewareConfiguration(
            CompositeConfiguration middlewareConfiguration) {
        ConfigUtility.middlewareConfiguration = middlewareConfiguration;
    }
    
    /**
     * Get the Middleware property from the property file.
     * 
     * @param key
     *        The name of the property.
     * @return The value of the Middleware property.
     */
    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * Get the Middleware property from the property file.
     * 
     * @param key
     *        The name of the property.
     * @param defaultValue
     *        the default value to use if not found.
     * @return The value of the Middleware property. If the property is not found
     *         then <code>defaultValue</code> is returned.
     */
    public static String getProperty(String key, String defaultValue) {

        // Keeps the default while the configuration has not been initialized.
        return (middlewareConfiguration == null) ? defaultValue
                : getStringFromConfiguration(key, defaultValue);
    }

    /*
     * This is a wrapper method around getString method of Configuration class.
     * It is introduced to gracefully handle the exception, if thrown by
     * getString method
     */
    public static String getStringFromConfiguration(String key,
            String defaultValue) {
        String propString = defaultValue;
        try {
            // Conversion errors from the configuration are logged at debug level and the default
            // is returned.
            propString = middlewareConfiguration.getString(key, defaultValue);
        } catch (Exception e) {
            LOGGER.debug("Failed to get property " + key, e);
        }
        return propString;

    }

    /**
     * Get a <code>long</code> property from the Middleware
     * configuration.
     * 
     * @param key
     *        The property key.
     * @param defaultValue
     *        The default value if the property is not found.
     * @return The <code>long</code> value of the property. If the property is
     *         not found or is not a number, then the default value is returned.
     */
    public static long getLongProperty(String key, long defaultValue) {
        // Long.MIN_VALUE as the minimum leaves the lower end unclamped.
        return getLongProperty(key, defaultValue, Long.MIN_VALUE);
    }

    /**
     * Get a <code>long</code> property from the Middleware
     * configuration.
     * 
     * @param key
     *        The property key.
     * @param defaultValue
     *        The default value if the property is not found.
     * @param minimumValue
     *        A minimum value if the property in the
     *        configuration contains a lower value.
     * @return The <code>long</code> value of the property. If the property is
     *         not found or is not a number, then the default value is returned.
     *         If the result is less than the minimum value, the minimum value
     *         will be returned that indicates that the value has been reset.
     */
    public static long getLongProperty(String key, long defaultValue,
            long minimumValue) {
        return getLongProperty(key, defaultValue, minimumValue, Long.MAX_VALUE);
    }

    /**
     * Get a <code>long</code> property from the Middleware
     * configuration.
     * 
     * @param key
     *        The property key.
     * @param defaultValue
     *        The default value if the property is not found.
     * @param minimumValue
     *        A minimum value if the property in the
     *        configuration contains a lower value.
     * @param maximumValue
     *        A maximum value if the property in the
     *        configuration contains a larger value.
     * @return The <code>long</code> value of the property. If the property is
     *         not found or is not a number, then the default value is returned.
     *         If the result is less than the minimum value, the minimum value
     *         will be returned that indicates that the value has been reset. If
     *         the result is larger than the maximum value, the maximum value
     *         will be returned that indicates that the value has been reset.
     */
    public static long getLongProperty(String key, long defaultValue,
            long minimumValue, long maximumValue) {
        long value = defaultValue;
        try {
            value = (middlewareConfiguration == null) ? value : middlewareConfiguration
                    .getLong(key, value);
        } catch (ConversionException e) {
            LOGGER.debug("Failed to get property " + key, e);
        }
        // Clamps the value into [minimumValue, maximumValue]. For example, 5 with bounds 10..100
        // gives 10. Because the minimum is applied first, bounds with min greater than max always
        // return max.
        value = Math.max(value, minimumValue);
        value = Math.min(value, maximumValue);
        return value;
    }

    /**
     * Get an <code>int</code> property from the Middleware
     * configuration.
     * 
     * @param key
     *        The property key.
     * @param defaultValue
     *        The default value if the property is not found.
     * @return The <code>int</code> value of the property If the property is not
     *         found or is not a number, then the default value is returned.
     * @see #getLongProperty(String, long)
     */
    public static int getIntProperty(String key, int defaultValue) {
        return getIntProperty(key, defaultValue, Integer.MIN_VALUE);
    }

    /**
     * Get an <code>int</code> property from the Middleware
     * configuration.
     * 
     * @param key
     *        The property key.
     * @param defaultValue
     *        The default value if the property is not found.
     * @param minimumValue
     *        A minimum value if the property in the
     *        configuration contains a lower value.
     * @return The <code>int</code> value of the property. If the property is not
     *         found or is not a number, then the default value is returned. If
     *         the result is less than the minimum value, the minimum value will
     *         be returned that indicates that the value has been reset.
     * @see #getLongProperty(String, long, long)
     */
    public static int getIntProperty(String key, int defaultValue,
            int minimumValue) {
        return getIntProperty(key, defaultValue, minimumValue, Integer.MAX_VALUE);
    }

    /**
     * Get an <code>int</code> property from the Middleware
     * configuration.
     * 
     * @param key
     *        The property key.
     * @param defaultValue
     *        The default value if the property is not found.
     * @param minimumValue
     *        A minimum value if the property in the
     *        configuration contains a lower value.
     * @param maximumValue
     *        A maximum value if the property in the
     *        configuration contains a larger value.
     * @return The <code>int</code> value of the property. If the property is not
     *         found or is not a number, then the default value is returned. If
     *         the result is less than the minimum value, the minimum value will
     *         be returned that indicates that the value has been reset. If the
     *         result is larger than the maximum value, the maximum value will
     *         be returned that indicates that the value has been reset.
     * @see #getLongProperty(String, long, long)
     */
    public static int getIntProperty(String key, int defaultValue,
            int minimumValue, int maximumValue) {
        int value = defaultValue;
        try {
            value = (middlewareConfiguration == null) ? value : middlewareConfiguration
                    .getInt(key, value);
        } catch (ConversionException e) {
            LOGGER.debug("Failed to get property " + key, e);
        }
        value = Math.max(value, minimumValue);
        value = Math.min(value, maximumValue);
        return value;
    }

    /**
     * Get a property value fro the server console configuration file.  Returns the system property if found.
     * @param key the server console property to find.
     * @return the value or null if not found.
     */
    public static String getServerConsoleProperty(String key){
        // A system property wins over the file. SERVER_<key> is checked before the plain key.
        String propValue = getSystemProperty(key, null);
        if (propValue == null) {
            if (serverConsoleProperties == null) {
                loadServerConsoleProperties();
            }
            if (serverConsoleProperties != null){
                propValue = serverConsoleProperties.getProperty(key);
            }
        }
        return propValue;
    }
    
    /**
     * Get a property value from the server console configuration file.
     * @param key the server console property to find.
     * @param defaultValue the value to assume if not found or could not load the props file
     * @return the value or default value if not found.
     */
    public static String getServerConsoleProperty(String key, String defaultValue){
        String propValue = getServerConsoleProperty(key);
        // The two-argument form treats a blank value like a missing one and returns the default.
        // The one-argument form returns blanks as they are.
        if (StringUtils.isNotBlank(propValue)){
            return propValue;
        }
        return defaultValue;
    }
    
    /**
     * Set a server console property
     * @param propName is the property key
     * @param propValue is the property value
     */
    public static void setServerConsoleProperty(String propName, String propValue) {
        // Only changes the copy held in memory, and does nothing when the file has never loaded.
        if (serverConsoleProperties != null) {
            serverConsoleProperties.setProperty(propName, propValue);
        }
    }
    
    /**
     * Checks to see if the key is already set.
     * @param key the key to check.
     * @return true if found, else false.
     */
    public static boolean hasProperty(String key){
        // Uses the raw property lookup, so a key set to an empty string still counts as present.
        return ((middlewareConfiguration != null) && (middlewareConfiguration.getProperty(key) != null));
    }
    
    /**
     *
     * Removes the key from the configuration.
     * @param key the key.
     */
    public static void removeProperty(String key) {
    	if(middlewareConfiguration != null) {
			// The composite clears the key from all of its sources, which can include the shared
			// runtime map.
			middlewareConfiguration.clearProperty(key);
    	}
    }

    /**
     * Returns a HashMap containing all properties.
     * @return HashMap with all properties.
     */
    public static HashMap<String, String> getAllProperties(){
        HashMap<String, String>  map = new HashMap<String, String>();
        if (middlewareConfiguration != null){
            Iterator<String> iterator = middlewareConfiguration.getKeys();
            while(iterator.hasNext()){
                String key = iterator.next();
                // Goes through getProperty, so a value that cannot be read as a string is put in
                // the map as null.
                map.put(key, getProperty(key));
            }
        }
        return map; 
    }
    
    /**
	 * Get a <code>boolean</code> property from the Middleware
	 * configuration.
	 * 
	 * @param key
	 *            The property key.
	 * @param defaultValue
	 *            The default value if the property is not found.
     *        
	 * @return The <code>boolean</code> value of the property If the property is not
	 *         found or is not a boolean, then the default value is returned.
	 * 
	 * @see org.apache.commons.configuration.Configuration#getBoolean(java.lang.String, boolean)
	 */
    public static boolean getBoolean(String key, boolean defaultValue){
        try {
            return (middlewareConfiguration == null) ? defaultValue
                    : middlewareConfiguration
                    .getBoolean(key, defaultValue);
        } catch (ConversionException e) {
            LOGGER.debug("Failed to get property " + key, e);
            return defaultValue;
        }
    }
    
    /**
     * Add the key-value pair to the MiddlewareMapConfiguration. This gurantees
     * that the key-value pair will always be in the configuration,
     * irrespective of reinitialization etc. Use this with caution.
     * 
     * @param key   Key of the new property.
     * @param value Value of the new property.
     */
    public static void addPropertyInMapConfiguration(String key, Object value) {

    	// Affects lookups only when no source added earlier in the composite holds the same key.
    	middlewareMapConfiguration.addProperty(key, value);
    }

    private static String getServerConsolePropertiesFile() {
        // Plain concatenation, so the admin directory path must already end with a separator.
        return ConfigPathUtil.getAdminDirPath()+ "serverconsole.properties";
    }


    /**
     * Get a parameter value from the System Properties.
     * @param paramName is the parameter name (i.e. Console.log.fh.enable)
     * @param defaultValue is value to assume if not found.
     * @return the parameters value or default
     */
    private static String getSystemProperty(String paramName, String defaultValue){
        String paramValue = System.getProperty("SERVER_"+paramName);
        if (paramValue == null) {
            paramValue = System.getProperty(paramName, defaultValue);
        }
        return paramValue;
    }
}
