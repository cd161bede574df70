/*
 * Stores shared objects keyed by their class and retrieves them the same way, or exposes them all
 * as one keyed map.
 */
package com.solvavo.middleware.classloader;

import java.util.Map;

public interface ResourceLookup {

    <T> T getResource(Class<T> clazz);

    <T> void addResource(Class<T> clazz, T instance);
    
    Map<String, Object> getResources();
    
    void addResources(Map<String, Object> resources);
    
}
