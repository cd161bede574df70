package com.solvavo.middleware.classloader;

import java.util.Map;

/**
 * <p>
 * Class to store the other resources and get
 *
 *</p>
 */
public interface ResourceLookup {

    <T> T getResource(Class<T> resourceType);

    <T> void addResource(Class<T> resourceType, T resource);

    /**
     * Resources keyed by name, as opposed to the class-keyed lookup of getResource.
     */
    Map<String, Object> getResources();

    void addResources(Map<String, Object> resources);

    /**
     * Adds resources keyed by their class object instead of by a name.
     */
    void addResourcesKeyedByClass(Map<Class<?>, Object> resources);

}
