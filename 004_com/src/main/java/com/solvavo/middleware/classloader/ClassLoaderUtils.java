/*
 * Instantiates a named class through the global class loader manager and turns loading failures
 * into connector errors.
 */
package com.solvavo.middleware.classloader;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

public final class ClassLoaderUtils {

    private static final Logger LOGGER = Logger.getLogger(ClassLoaderUtils.class);
    private ClassLoaderUtils() {}
    
    /**
     * Instantiate class by its name in specified class loader
     * @param <T>
     * @param serviceId
     * @param jarModule
     * @param className
     * @return
     * @throws ConnectorException 
     */
    public static <T> T getCustomClassInstance(String serviceId, String jarModule, String className) throws ConnectorException {
        LOGGER.D().debugLog(Logger.T, "Inside getCustomClassInstance().");
        T customClassInstance = null;
        try {
            // The cast to T is unchecked, so a type mismatch shows up only where the caller uses
            // the returned object.
            customClassInstance = (T) MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(className, jarModule);
        } catch (MiddlewareException ex) {
            // A MiddlewareException becomes a ConnectorException with
            // CONNECTOR_LOADING_CLASS_FAILED, carrying the class name and service id as arguments,
            // so callers see the failure as a connector error.
            throw new ConnectorException("Java Connector", ex, Opstatus.CONNECTOR_LOADING_CLASS_FAILED, new Object[] {className, serviceId});
        }
        return customClassInstance;
    }
}
