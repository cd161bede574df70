package com.solvavo.middleware.classloader;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is the factory class responsible for loading the middleware classloader. This will
 * be invoked by different classes/threads so make sure that it's implementation is
 * thread-safe.
 * @see com.solvavo.middleware.classloader.MiddlewareClassloaderManager
 */
public class MiddlewareClassloaderFactory {

    private static volatile MiddlewareClassloaderManager middlewareClassLoaderManager = null;
    private static final Logger logger = Logger.getLogger(MiddlewareClassloaderFactory.class);

    public static MiddlewareClassloaderManager getClassLoaderManager() {
        logger.trace("inside getClassLoader()");

        // Double-checked lazy creation; the field is volatile, so the check outside the lock
        // sees only a fully constructed manager.
        if (middlewareClassLoaderManager == null) {
            synchronized (MiddlewareClassloaderFactory.class) {
                if (middlewareClassLoaderManager == null) {
                    // The configured manager class name is read from KONY_SERVER_CLASSLOADER_MANAGER.
                    final String classLoaderManagerName = ConfigUtility.getProperty(ClassLoaderProperties.CLASS_LOADER.getName());
                    if (StringUtils.isNotBlank(classLoaderManagerName)) {
                        logger.trace("loading the custom class loader : " + classLoaderManagerName);
                        // A class that cannot be instantiated yields null rather than an
                        // exception, and the default manager is then used.
                        middlewareClassLoaderManager = (MiddlewareClassloaderManager) ReflectionUtils
                                .newInstanceQuietly(classLoaderManagerName);
                    }
                    if (middlewareClassLoaderManager == null) { // Load the Default implementation if loading the custom class loader failed.
                        logger.trace("loading the default class loader");
                        middlewareClassLoaderManager = new MiddlewareDefaultClassloaderManager();
                    }
                }
            }
        }
        return middlewareClassLoaderManager;
    }

    /**
     * Clears the current manager and drops it, so the next getClassLoaderManager call builds a
     * fresh one.
     */
    public static void clear() {
        logger.trace("inside clear()");
        if (middlewareClassLoaderManager != null) {
            synchronized (MiddlewareClassloaderFactory.class) {
                if (middlewareClassLoaderManager != null) {
                    middlewareClassLoaderManager.clear();
                    middlewareClassLoaderManager = null;
                }
            }
        }
    }
}
