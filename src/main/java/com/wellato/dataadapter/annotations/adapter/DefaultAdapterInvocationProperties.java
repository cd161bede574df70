/*
 * Holds a definition's base package, connection properties and files. It replaces a missing
 * container or file map with an empty one, so neither getter returns null.
 */
package com.wellato.dataadapter.annotations.adapter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link AdapterInvocationProperties} read from a definition archive
 * ({@link com.wellato.dataadapter.annotations.utilities.AdapterUtil#prepareAdapterProperties}).
 */
public class DefaultAdapterInvocationProperties implements AdapterInvocationProperties {

    private final String basePackage;
    private final ConnectionPropertyContainer connectionManager;
    private final Map<String, byte[]> resources;

    public DefaultAdapterInvocationProperties(String basePackage, ConnectionPropertyContainer connectionManager,
            Map<String, byte[]> resources) {
        this.basePackage = basePackage;
        this.connectionManager = connectionManager == null ? new ConnectionPropertyContainer() : connectionManager;
        // Copies the entries into a LinkedHashMap, which keeps archive order and is not affected
        // by later changes to the caller's map, then wraps it read only; the byte arrays are
        // shared, not copied.
        this.resources = resources == null ? Collections.<String, byte[]>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(resources));
    }

    @Override
    public String getBasePackage() {
        return basePackage;
    }

    @Override
    public ConnectionPropertyContainer getConnectionManager() {
        return connectionManager;
    }

    @Override
    public Map<String, byte[]> getResources() {
        return resources;
    }
}
