package com.wellato.integration.connection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The connection of the integration adapter to an app: the dynamic connection properties (values
 * configured on the connection that every service call of the app receives as inputs).
 */
public class ApplicationConnectionManager {

    private final Map<String, Object> dynamicConnectionProperties;

    public ApplicationConnectionManager(Map<String, Object> dynamicConnectionProperties) {
        this.dynamicConnectionProperties = dynamicConnectionProperties == null
                ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(dynamicConnectionProperties));
    }

    /** The dynamic connection properties by name (read only). */
    public Map<String, Object> getDynamicConnectionProperties() {
        return dynamicConnectionProperties;
    }

    public boolean isDynamicConnectionProperty(String name) {
        return name != null && dynamicConnectionProperties.containsKey(name);
    }
}
