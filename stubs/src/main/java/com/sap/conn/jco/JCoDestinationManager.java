/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * Hands out destinations by name from the properties of the registered destination data provider. The
 * provider is asked on every call, so a deleted destination is gone at once; the same destination object
 * is handed out again while the provider gives the same properties for the name.
 */
package com.sap.conn.jco;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

public final class JCoDestinationManager {

    private static final Map<String, JCoDestination> DESTINATIONS = new ConcurrentHashMap<>();

    private JCoDestinationManager() {
    }

    public static JCoDestination getDestination(final String destinationName) throws JCoException {
        final DestinationDataProvider provider = Environment.getDestinationDataProvider();
        if (provider == null) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "NO_DESTINATION_DATA_PROVIDER",
                    "No destination data provider is registered");
        }
        final Properties properties = provider.getDestinationProperties(destinationName);
        if (properties == null) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "DESTINATION_NOT_FOUND",
                    "Destination " + destinationName + " does not exist");
        }
        return DESTINATIONS.compute(destinationName, (name, kept) ->
                kept != null && kept.getProperties().equals(properties) ? kept : new JCoDestination(name, properties));
    }
}
