/*
 * Lazily loads two properties files from under the middleware home directory into static
 * Properties and answers lookups from them. General lookups check JVM system properties first and
 * fall back to middleware.properties. Server console lookups read admin/serverconsole.properties.
 * Each file is loaded on first use while its Properties is still null, and load errors are logged,
 * not thrown.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.MiddlewareValidationListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigUtility {
    private static final Logger logger = Logger.getLogger(ConfigUtility.class);
    /**
     * Holds middleware.properties and stays null until the file has been opened, so getProperty
     * retries loading on each call until then.
     */
    private static Properties resbundle = null;
    private static Properties serverConsoleProperties = null;

    public ConfigUtility() {
    }

    /**
     * Builds the path as MIDDLEWARE_HOME followed by
     * /middleware/middleware-bootconfig/middleware.properties. If the file cannot be opened,
     * resbundle keeps its previous value. If reading fails after opening, resbundle is left as the
     * new, possibly partial Properties.
     */
    public static void loadMiddlewareProperties() {
    	
        FileInputStream fis = null;
        
        try {
            StringBuilder middlewarePropsFilePath = new StringBuilder().append(MiddlewareValidationListener.getMIDDLEWARE_HOME()).append("/middleware/middleware-bootconfig/").append("middleware.properties");
            
            fis = new FileInputStream(middlewarePropsFilePath.toString());
            resbundle = new Properties();
            resbundle.load(fis);
        } catch (IOException e) {
            MiddlewareUtils.logError(logger, "Error loading the middleware properties into system " + e.getMessage());
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    MiddlewareUtils.logError(logger, ex.getMessage());
                }
            }

        }

    }

    private static void loadServerConsoleProperties() {
        StringBuilder serverConsoleFile = new StringBuilder();
        serverConsoleFile.append(MiddlewareValidationListener.getMIDDLEWARE_HOME()).append("/middleware/middleware-bootconfig/").append("/").append("admin").append("/").append("serverconsole.properties");
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(serverConsoleFile.toString());
            serverConsoleProperties = new Properties();
            serverConsoleProperties.load(fis);
        } catch (Exception e) {
            MiddlewareUtils.logError(logger, "Error loading the server console properties into system " + e.getMessage());
        } finally {
            MiddlewareUtils.closeStreams(fis);
        }

    }

    public static String getProperty(String key) {
        // Loading is attempted only when the home directory is known; without it only system
        // properties are consulted.
        if(resbundle == null && MiddlewareValidationListener.getMIDDLEWARE_HOME() != null) {
            loadMiddlewareProperties();
        }

        String propValue = null;
        if(StringUtils.isNotEmpty(key)) {
            // A system property of the same name overrides the file value, and a null or empty key
            // yields null.
            propValue = System.getProperty(key);
            if(propValue == null && resbundle != null) {
                propValue = resbundle.getProperty(key);
            }
        }

        return propValue;
    }

    public static String getProperty(String key, String defaultValue) {
        String propValue = getProperty(key);
        return propValue != null? propValue:defaultValue;
    }

    public static String getServerConsoleProperty(String key) {
        if(serverConsoleProperties == null) {
            // serverConsoleProperties stays null when the file cannot be opened, so in that case
            // every call retries the load.
            loadServerConsoleProperties();
        }

        return serverConsoleProperties != null?serverConsoleProperties.getProperty(key):null;
    }

    public static String getServerConsoleProperty(String key, String defaultValue) {
        if(serverConsoleProperties == null) {
            loadServerConsoleProperties();
        }

        // Returns defaultValue when the file could not be loaded or lacks the key.
        return serverConsoleProperties != null && serverConsoleProperties.get(key) != null?serverConsoleProperties.getProperty(key):defaultValue;
    }

    public static boolean hasProperty(String key) {
        // Does not trigger loading, so it reports false until a getProperty call or
        // loadMiddlewareProperties has loaded the file.
        return resbundle != null && resbundle.containsKey(key);
    }

    public static HashMap<String, String> getAllProperties() {
        HashMap<String, String> map = new HashMap<>();
        // Expects middleware.properties to be loaded already. Keys and values are copied as
        // strings into a new map, so changes to the returned map do not reach resbundle.
        Set<Map.Entry<Object, Object>> keys = resbundle.entrySet();
        Map.Entry<Object, Object> key = null;
        Iterator<Map.Entry<Object, Object>> iterator = keys.iterator();

        while(iterator.hasNext()) {
            key = iterator.next();
            map.put(key.getKey().toString(), key.getValue().toString());
        }

        return map;
    }
}
