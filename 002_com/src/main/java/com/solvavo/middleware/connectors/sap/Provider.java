package com.solvavo.middleware.connectors.sap;

import com.wellato.adapter.sapjco.core.SapJcoDestinationProviderManager;
import com.wellato.adapter.sapjco.core.SapJcoDestinationProviderManagerFactory;
import com.solvavo.middleware.utilities.DigestUtil;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * This class provide a method to update an existing destination properties
 * and add new destination in to SAP pool provider
 */
public final class Provider{
    private static final SapJcoDestinationProviderManager DESTINATION_MANAGER = SapJcoDestinationProviderManagerFactory.getDestinationManager();

    /**
     * takes properties of a destination, prepare key and add them to SAP
     * destination Provider
     * @param properties : properties to add
     */
    public static void addDestination(Properties properties) {
        // The key depends only on the property contents, so identical properties always map to the
        // same destination.
        String key = prepareDestKey(properties);
        DESTINATION_MANAGER.addDestination(key, properties);

    }

    /**
     * Null is ignored; otherwise the destination for these properties is added under its content
     * key.
     */
    public static void changeProperties(Properties localProperties) {
        if (localProperties != null) {
            String key = prepareDestKey(localProperties);
            DESTINATION_MANAGER.addDestination(key, localProperties);

        }
    }

    public static String prepareDestKey(Map<Object, Object> props) {
        // Sorting the entries first makes the digest independent of the property map's iteration
        // order.
        Map<Object, Object> treeMap = new TreeMap<Object, Object>(props);
        return DigestUtil.digest(treeMap.toString());
    }

    private Provider() {
    }
}
