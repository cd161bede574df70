/*
 * Reconciles an in-memory configuration bean with the current database contents for two property
 * groups, server and client app. It first works out which names the bean holds that the database
 * lists no longer contain, then applies the changed values, and only then removes the stale names.
 */
package com.solvavo.middleware.classloader.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.log4j.Logger;

public final class ConfigurationPropertiesManager {

    private static final Logger LOGGER = Logger
            .getLogger(ConfigurationPropertiesManager.class);

    /**
     * Adds or updates the changed server and client app properties in the config bean and removes the ones
     * that are no longer present in the DB.
     */
    public static void analyzeDbChangesAndUpdateConfigBean(final ConfigurationProperties configProperties,
            final Map<String, String> updatedServerConfigParams, List<String> currentServerPropsInDb,
            final Map<String, String> updatedClientConfigParams, List<String> currentClientPropsInDb) {

        LOGGER.debug("Analyzing the DB changes for updating configuration properties..");

        // A null list is read as an empty database, so every name the bean holds is treated as
        // deleted.
        currentServerPropsInDb = currentServerPropsInDb == null ? new ArrayList<String>() : currentServerPropsInDb;
        currentClientPropsInDb = currentClientPropsInDb == null ? new ArrayList<String>() : currentClientPropsInDb;

        // Subtract keeps the bean's names that are absent from the DB list, e.g. bean [a, b, c]
        // minus DB [a, c] gives [b]; it runs before the updates, so names the update maps newly
        // add are never part of the removal lists.
        List<String> deletedServerProps = ListUtils.subtract(configProperties.getAllServerPropertyNames(),
                currentServerPropsInDb);
        List<String> deletedClientProps = ListUtils.subtract(configProperties.getAllClientAppPropertyNames(),
                currentClientPropsInDb);

        configProperties.addOrUpdateClientAppProperties(updatedClientConfigParams);
        configProperties.addOrUpdateServerProperties(updatedServerConfigParams);

        configProperties.removeServerProperties(deletedServerProps);
        configProperties.removeClientAppProperties(deletedClientProps);

    }

    /**
     * Private constructor as to prohibit instantiating this class
     */
    private ConfigurationPropertiesManager() {
    }

    
}
