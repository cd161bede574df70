package com.wellato.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values shared by all components of one workflow run (request id, identity handler, gateway wrapper, ...).
 * Components of parallel paths may use it at the same time.
 */
public class GlobalContext {

    private final Map<String, Object> additionalProperties = new ConcurrentHashMap<>();

    /** A context holding the given values (null keys and values are skipped). */
    public GlobalContext(final Map<String, Object> properties) {
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                addAdditionalProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Sets a value; a null value removes the name. */
    public void addAdditionalProperty(final String name, final Object value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            additionalProperties.remove(name);
        } else {
            additionalProperties.put(name, value);
        }
    }

    /** The value of the name, or null. */
    public Object getAdditionalProperty(final String name) {
        return name == null ? null : additionalProperties.get(name);
    }
}
