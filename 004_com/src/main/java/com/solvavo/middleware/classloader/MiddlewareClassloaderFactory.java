package com.solvavo.middleware.classloader;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.ReflectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>This factory manages the life cycle of MiddlewareClassloaderManager, including its creation
 * and cleaning etc,
 * 
 *
 */
public final class MiddlewareClassloaderFactory {

    private static final Logger LOGGER = Logger.getLogger(MiddlewareClassloaderFactory.class);
    private static volatile MiddlewareClassloaderManager middlewareClassLoaderManager;
    
    private MiddlewareClassloaderFactory() {
        
    }
    
    /***
     * returns middlewareClassLoaderManager, if it exists. Otherwise , returns custom class loader manager.
     * If both are null, it'll create new middlewareClassLoaderManager.
     * 
     * @return the middleware class loader manager instance.
     */
    @SuppressWarnings("javadoc")
    public static MiddlewareClassloaderManager getClassLoaderManager() {
        LOGGER.D().traceLog(Logger.T, "inside getClassLoader()");
        
        // Double-checked lazy creation; the field is volatile, so the check outside the lock
        // sees only a fully constructed manager.
        if(middlewareClassLoaderManager == null) {
            synchronized(MiddlewareClassloaderFactory.class) {
                if(middlewareClassLoaderManager == null) {
                    String classLoaderManagerName = ClassLoaderProperties.CLASS_LOADER.getFromConfig();
                    if(StringUtils.isNotBlank(classLoaderManagerName)) {
                        LOGGER.D().traceLog(Logger.T, "loading the custom class loader : {}", new Object[] {classLoaderManagerName});
                        // A configured custom manager that fails to instantiate leaves the field
                        // null, so the default manager is used instead.
                        middlewareClassLoaderManager = (MiddlewareClassloaderManager) ReflectionUtils.newInstanceQuietly(classLoaderManagerName);
                    }
                    
                    if(middlewareClassLoaderManager == null) {
                        LOGGER.D().traceLog(Logger.T, "loading the default class loader");
                        middlewareClassLoaderManager = new MiddlewareDefaultClassloaderManager();
                    }
                    
                }
            }
        }
        return middlewareClassLoaderManager;
    }
    
    /***
     * clears all resources of middlewareClassLoaderManager.
     */
    public static void clear() {

        LOGGER.D().traceLog(Logger.T, "inside clear()");
        // After clearing, the next getClassLoaderManager call creates a fresh manager from the
        // current configuration.
        if(middlewareClassLoaderManager != null) {
            synchronized(MiddlewareClassloaderFactory.class) {
                if(middlewareClassLoaderManager != null) {
                    middlewareClassLoaderManager.clear();
                    middlewareClassLoaderManager = null;
                }
            }
        }
    
    }

}
