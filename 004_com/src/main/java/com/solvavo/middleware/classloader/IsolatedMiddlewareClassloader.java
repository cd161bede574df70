package com.solvavo.middleware.classloader;

import com.wellato.mobilefabric.temenos.Logger;

import java.net.URL;

/**
 *<p>A child repository based classloader. It performs the look up the following way.
 * 
 * <li>The classloader first looks up the given class in its child repository and returns it if
 * found. On failure, it delegates the look up to the parent.</p>
 */
public class IsolatedMiddlewareClassloader extends MiddlewareClassloader {
    
    private static final Logger LOGGER = Logger.getLogger(IsolatedMiddlewareClassloader.class);  
    
    /**
     * Constructor.
     * 
     * @param customClassPathUrls has all customized classpaths in URLS format
     * @param parentClassLoader a parent classloaded 
     */
    public IsolatedMiddlewareClassloader(URL[] customClassPathUrls, ClassLoader parentClassLoader) {
        super(customClassPathUrls, parentClassLoader);
    }

    /**
     * At first, looks up for the class in the current classloader and returns, or delegates the look up to the
     * parent class loader
     * 
     * @param name has the specified name to be loaded
     * @return the loaded class.
     * @throws ClassNotFoundException
     */
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // Child-first: this classloader's own jars are searched before the parent, reversing the
        // usual parent-first delegation.
        Class<?> loadedClass = loadClassInCurrentClassLoader(name);
        if (loadedClass == null) {
            LOGGER.D().debugLog(Logger.T, "Delegating the class look up to parent class loader.");
            // Delegates through the parent class's loadClass, which logs a warning and rethrows if
            // the class is still missing.
            loadedClass = super.loadClass(name);
        }
        return loadedClass;
    }
    
    /**
     * Looks up for the class in the current classloader
     * 
     * @param name has the specified name to be loaded
     * @return the loaded class.
     */
    private Class<?> loadClassInCurrentClassLoader(String name) {
        Class<?> loadedClass = null;
        // Per-name lock keeps two threads from defining the same class at once, which would fail
        // with a duplicate definition.
        synchronized (getClassLoadingLock(name)) {
            loadedClass = findLoadedClass(name);
            if (loadedClass == null) {
                LOGGER.D().debugLog(Logger.T, "Loading the [{}] class for the first time.", new Object[] {name});
                try {
                    loadedClass = findClass(name);
                } catch (ClassNotFoundException e) {
                    // ignore and lookup in parent 
                    LOGGER.D().debugLog(Logger.T, "Look up failed in child respository for [{}] class", new Object[] {name});
                }
            }
        }
        // Returns null instead of throwing so the caller can fall back to the parent.
        return loadedClass;
    }
}
