/*
 * Loads a properties resource once into a lazily created single instance and answers key lookups
 * from it. getInstance builds the instance on its first call, and later calls return that same
 * object.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.PropertiesHelper;

import java.util.Properties;

/**
 * Utility to fetch properties from konyserver.properties file.
 */
public final class ServerPropertiesUtils {

    private Properties konyServerProps;
    private static final String SECRETKEY_PROPS_FILE = "/konyserver.properties";
    private static ServerPropertiesUtils propertiesUtil = null;
    private static final Logger LOGGER = Logger.getLogger(ServerPropertiesUtils.class);

    private ServerPropertiesUtils() {
        try {
            // Any exception from loading is logged and not rethrown, so getInstance does not fail
            // because of it.
            konyServerProps = PropertiesHelper.loadQuietlyFromResource(this.getClass(), SECRETKEY_PROPS_FILE);
        } catch (Exception exception) {
            LOGGER.E().errorLog(Logger.T, "Cannot Load Properties from File", exception);
        }
    }

    public static ServerPropertiesUtils getInstance() {
        if (propertiesUtil == null) {
            propertiesUtil = new ServerPropertiesUtils();
        }
        return propertiesUtil;
    }

    public String getProperty(String key) {
        // Properties returns null when the key is absent.
        return konyServerProps.getProperty(key);
    }
}
