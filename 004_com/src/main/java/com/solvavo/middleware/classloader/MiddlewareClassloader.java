package com.solvavo.middleware.classloader;

import com.wellato.mobilefabric.temenos.Logger;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple wrapper around URLClassLoader that make the classloader act as a repository of sorts for variety
 * of resources used by the middleware. 
 * 
 */
public class MiddlewareClassloader extends URLClassLoader implements ResourceLookup {
    
    private static final Logger LOGGER = Logger.getLogger(MiddlewareClassloader.class);  
    /**
     * Every class-keyed resource is stored under this prefix plus the class name, e.g.
     * "env:java.lang.String".
     */
    private static final String DEFAULT_NAME_SPACE = "env:";
    
    private final Map<String, Object> resources = new HashMap<>();
    private final URL[] customResourceUrls;
    
    /**
     * Constructor.
     * 
     * @param urls has all customized classpaths in URLS format
     * @param parentClassLoader a parent classloaded 
     */
    public MiddlewareClassloader(URL[] urls, ClassLoader parentClassLoader) {
        super(urls, parentClassLoader);
        this.customResourceUrls = urls;
        LOGGER.D().debugLog(Logger.T, "ctor {}", new Object[] {Arrays.toString(urls)});
    }
    
    /**
     * return the loaded class
     * 
     * @param name has the specified name to be loaded
     * @return the loaded class.
     * @throws ClassNotFoundException
     */
    @Override
    public Class<?> loadClass(final String name) throws ClassNotFoundException {
        LOGGER.D().debugLog(Logger.T, "loadClass {}", new Object[] {name});
        try {
            return super.loadClass(name);
        } catch(ClassNotFoundException ex) {
            LOGGER.W().warnLog(Logger.T, "Class {} not found", new Object[] {name});
            LOGGER.W().warnLog(Logger.T, "{}", ex);
            throw ex;
        }
    }

    /**
     * returns a resource instance based on the class type
     * 
     * @param clazz has class type
     * @return the resource instance
     */
    @Override
    public <T> T getResource(Class<T> clazz) {
        LOGGER.D().debugLog(Logger.T, "getResource {}", new Object[] {clazz});
        // Returns null when nothing is registered; the cast to T is unchecked.
        return (T) resources.get(DEFAULT_NAME_SPACE + clazz.getName());
    }
    
    /**
     *  adds a resource instance keyed by its class type
     * 
     * @param clazz has class type
     * @instance resource instance
     */
    @Override
    public <T> void addResource(Class<T> clazz, T instance) {
        LOGGER.D().debugLog(Logger.T, "addResource {}", new Object[] {clazz});
        addResourceInternal(clazz, instance);
    }

    /**
     * return all the map of resources
     */
    @Override
    public Map<String, Object> getResources() {
        // The live map is returned, so changes by callers affect this classloader.
        return resources;
    }

    /**
     * add given resources map into existing Resources 
     * 
     * @param resourcesMap has resourcesMap
     */
    @Override
    public void addResources(Map<String, Object> resourcesMap) {
        LOGGER.D().debugLog(Logger.T, "addResources");
        // Keys are stored exactly as given, with no prefix added, so they must already carry the
        // prefix for getResource to find them.
        resources.putAll(resourcesMap);
    }

    /**
     * add all given source resources into exiting Resources
     * 
     * @param source has source
     */
    @Override
    public void addResourcesKeyedByClass(Map<Class<?>, Object> source) {
        LOGGER.D().debugLog(Logger.T, "addResourcesKeyedByClass");
        // Each class key is stored with the prefix, same as addResource.
        source.forEach(this::addResourceInternal);        
    }

    public URL[] getResourceUrls() {
        return customResourceUrls;
    }
    
    /**
     * adds resources into exiting resources
     * 
     * @param clazz has type of instance
     * @instance actual instance
     */
    private void addResourceInternal(Class<?> clazz, Object instance) {
        resources.put(DEFAULT_NAME_SPACE + clazz.getName(), instance);
    }

}
