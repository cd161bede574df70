/*
 * Lazily creates one process-wide classloader manager and caches it. The manager is built from a
 * class name read from configuration, or is the default manager when that name is blank or yields
 * no instance. Creation and reset both use double-checked locking on the class object, so
 * concurrent callers share one instance.
 */
package com.solvavo.middleware.classloader;

import com.wellato.mobilefabric.util.ReflectionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MiddlewareClassloaderFactory {
    /**
     * The field is volatile, so the double-checked reads outside the lock see a fully constructed
     * manager.
     */
    private static volatile MiddlewareClassloaderManager middlewareClassLoaderManager = null;
    private static final Logger LOGGER = LogManager.getLogger(MiddlewareClassloaderFactory.class);

    /**
     * @return middleware classloader manager.
     */
    public static MiddlewareClassloaderManager getClassLoaderManager() {
        LOGGER.trace("inside getClassLoader()");
        if (middlewareClassLoaderManager == null) {
            synchronized (MiddlewareClassloaderFactory.class) {
                if (middlewareClassLoaderManager == null) {
                    // The configured value is cast to String, so a non-String setting throws
                    // ClassCastException here.
                    String classLoaderManagerName = (String) ClassLoaderProperties.CLASS_LOADER.getFromConfig();
                    if (StringUtils.isNotBlank(classLoaderManagerName)) {
                        LOGGER.trace("loading the custom class loader : {}", classLoaderManagerName);
                        middlewareClassLoaderManager = (MiddlewareClassloaderManager) ReflectionUtils
                                .newInstanceQuietly(classLoaderManagerName);
                    }
                    if (middlewareClassLoaderManager == null) { // no custom class configured or loadable
                        LOGGER.trace("loading the default class loader");
                        middlewareClassLoaderManager = new MiddlewareDefaultClassloaderManager();
                    }
                }
            }
        }
        return middlewareClassLoaderManager;
    }

    /**
     * Calls the cached manager's own clear before dropping the reference, and does nothing when no
     * manager is cached.
     */
    public static void clear() {
        LOGGER.trace("inside clear()");
        if (middlewareClassLoaderManager != null) {
            synchronized (MiddlewareClassloaderFactory.class) {
                if (middlewareClassLoaderManager != null) {
                    middlewareClassLoaderManager.clear();
                    // Once the field is null, the next getClassLoaderManager call builds a new
                    // manager and reads the configuration again.
                    middlewareClassLoaderManager = null;
                }
            }
        }
    }
}
