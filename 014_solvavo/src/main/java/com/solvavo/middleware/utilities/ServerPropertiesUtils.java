/*
 * Gives the code one shared object that reads a properties resource through PropertiesHelper when
 * it is constructed and then answers key lookups from it. getInstance builds that object on its
 * first call and returns the same one afterwards, and getProperty reads from the properties it
 * loaded.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.PropertiesHelper;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServerPropertiesUtils {
    private Properties konyServerProps;
    private static final String SECRETKEY_PROPS_FILE = "/konyserver.properties";
    private static ServerPropertiesUtils propertiesUtil;
    private static final Logger LOGGER = LogManager.getLogger(ServerPropertiesUtils.class);

    private ServerPropertiesUtils() {
        try {
            konyServerProps = PropertiesHelper.loadQuietlyFromResource(getClass(), SECRETKEY_PROPS_FILE);
        } catch (Exception exception) {
            // A failed load is logged here instead of being thrown to the caller of getInstance.
            LOGGER.error("Cannot Load Properties from File" , exception);
        }
    }

    public static ServerPropertiesUtils getInstance() {
        if(propertiesUtil == null) {
            propertiesUtil = new ServerPropertiesUtils();
        }
        return propertiesUtil;
    }

    /**
     * Properties.getProperty returns null when the key is absent.
     */
    public String getProperty(String key) {
        return konyServerProps.getProperty(key);
    }
}
