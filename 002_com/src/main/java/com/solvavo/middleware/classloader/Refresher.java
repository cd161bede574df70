/*
 * Builder-style refresher: resource additions and a new jar location chain by returning the
 * refresher, and build() applies them, possibly throwing MiddlewareException.
 */
package com.solvavo.middleware.classloader;

import com.solvavo.middleware.exceptions.MiddlewareException;

import java.util.Map;

public interface Refresher {
    public <T> Refresher addResource(Class<T> resourceType, T resource);
    public Refresher addResources(Map<String, Object> resources);
    public Refresher updateJarLocationTo(String jarLocation);
    public void build() throws MiddlewareException;

}
