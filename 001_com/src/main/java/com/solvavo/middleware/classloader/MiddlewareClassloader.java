/*
 * A URLClassLoader that also holds a map of shared objects. Each object is keyed by "env:" plus
 * the fully qualified name of the class it was registered under.
 */
package com.solvavo.middleware.classloader;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

public class MiddlewareClassloader extends URLClassLoader implements ResourceLookup {

    private static final String DEFAULT_NAME_SPACE = "env:";

    private final Map<String, Object> resources = new HashMap<String, Object>();

    public MiddlewareClassloader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    public <T> T getResource(Class<T> clazz) {
        // The cast is unchecked. The result is null when nothing was stored under exactly this
        // class name, so an object registered under a supertype is not found by a subtype.
        return (T) resources.get(DEFAULT_NAME_SPACE + clazz.getName());
    }

    @Override
    public <T> void addResource(Class<T> clazz, T instance) {
        resources.put(DEFAULT_NAME_SPACE + clazz.getName(), instance);
    }

    @Override
    public Map<String, Object> getResources() {
        return resources;
    }

    @Override
    public void addResources(Map<String, Object> resources) {
        this.resources.putAll(resources);
    }

}
