package com.wellato.adapter.service.meta;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.wellato.adapter.metadata.model.Metadata;

/**
 * Metadata of a service an adapter runs: its name, the id of the backend service (or operation) it
 * calls and further adapter specific properties.
 */
public class ServiceMetadata implements Metadata {

    private final String name;
    private final String serviceId;
    private final Map<String, Object> properties;

    public ServiceMetadata(String name, String serviceId, Map<String, Object> properties) {
        this.name = name;
        this.serviceId = serviceId == null ? name : serviceId;
        this.properties = properties == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    @Override
    public String getName() {
        return name;
    }

    /** The backend service (operation) to call; the name when none was given. */
    public String getServiceId() {
        return serviceId;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "ServiceMetadata[" + name + " -> " + serviceId + "]";
    }
}
