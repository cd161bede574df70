/*
 * Syncs a ConfigurationProperties bean with the current database state. Property names the bean
 * holds but the database lists lack are removed, and the updated maps are merged in after null
 * values become empty strings. The other static methods pass single operations straight to the
 * bean, and the private constructor blocks instantiation.
 */
package com.solvavo.middleware.classloader.resources;

import com.wellato.mobilefabric.temenos.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;

public final class ConfigurationPropertiesManager {
    private static final Logger LOGGER = Logger.getLogger(ConfigurationPropertiesManager.class);

    public static void analyzeDbChangesAndUpdateConfigBean(ConfigurationProperties configProperties,
            Map<String, String> updatedServerConfigParams, List<String> currentServerPropsInDb,
            Map<String, String> updatedClientConfigParams, List<String> currentClientPropsInDb) {

        LOGGER.D().debugLog(Logger.T, "Analyzing the DB changes for updating configuration properties..");

        // A null database list counts as empty, so every property of that kind the bean currently
        // holds is scheduled for removal.
        currentServerPropsInDb = currentServerPropsInDb == null ? new ArrayList<>() : currentServerPropsInDb;
        currentClientPropsInDb = currentClientPropsInDb == null ? new ArrayList<>() : currentClientPropsInDb;

        // ListUtils.subtract returns the bean's names minus the database names; for example bean
        // names [a, b, c] against database names [a, c] leave [b] to delete.
        List<String> deletedServerProps = ListUtils.subtract(configProperties.getAllServerPropertyNames(),
                currentServerPropsInDb);
        List<String> deletedClientProps = ListUtils.subtract(configProperties.getAllClientAppPropertyNames(),
                currentClientPropsInDb);

        // Adds and updates run before removals, so a name that is in an updated map but missing
        // from the matching database list still ends up removed.
        configProperties.addOrUpdateClientAppProperties(modifyNullValuesToEmptyStrInMap(updatedClientConfigParams));
        configProperties.addOrUpdateServerProperties(modifyNullValuesToEmptyStrInMap(updatedServerConfigParams));

        configProperties.removeServerProperties(deletedServerProps);
        configProperties.removeClientAppProperties(deletedClientProps);
    }

    public static Map<String, String> modifyNullValuesToEmptyStrInMap(Map<String, String> paramMap) {
        // computeIfAbsent treats a key mapped to null as absent, so only null values are replaced
        // with an empty string and other values stay. The map is changed in place and returned; a
        // null or empty map comes back untouched.
        if (MapUtils.isNotEmpty(paramMap))
            paramMap.forEach((k, v) -> paramMap.computeIfAbsent(k, e -> ""));
        return paramMap;
    }

    public static void addOrUpdateClientAppProperties(ConfigurationProperties configProperties,
            Map<String, String> clientConfigParams) {
        configProperties.addOrUpdateClientAppProperties(clientConfigParams);
    }

    public static void addOrUpdateServerProperties(ConfigurationProperties configProperties,
            Map<String, String> serverConfigParams) {
        configProperties.addOrUpdateServerProperties(serverConfigParams);
    }

    public static void clearAllProperties(ConfigurationProperties configProperties) {
        configProperties.clearAllProperties();
    }

    private ConfigurationPropertiesManager() {
    }
}
