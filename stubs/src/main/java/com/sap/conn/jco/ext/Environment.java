/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * Holds the one destination data provider the application registered.
 */
package com.sap.conn.jco.ext;

public final class Environment {

    private static DestinationDataProvider destinationDataProvider;

    private Environment() {
    }

    /** Registers the provider; only one may be registered at a time. */
    public static synchronized void registerDestinationDataProvider(final DestinationDataProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("Destination data provider is null");
        }
        if (destinationDataProvider != null) {
            throw new IllegalStateException("A destination data provider is already registered");
        }
        destinationDataProvider = provider;
    }

    /** Unregisters the provider; it must be the one registered. */
    public static synchronized void unregisterDestinationDataProvider(final DestinationDataProvider provider) {
        if (destinationDataProvider == null || destinationDataProvider != provider) {
            throw new IllegalStateException("This destination data provider is not the registered one");
        }
        destinationDataProvider = null;
    }

    public static synchronized boolean isDestinationDataProviderRegistered() {
        return destinationDataProvider != null;
    }

    /** The registered provider, or null. */
    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return destinationDataProvider;
    }
}
