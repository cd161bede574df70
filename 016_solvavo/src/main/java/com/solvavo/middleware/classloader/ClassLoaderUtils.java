/*
 * Instantiates a named class from a jar module through the shared classloader manager and reports
 * any loading failure as a connector error.
 */
package com.solvavo.middleware.classloader;

import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ClassLoaderUtils {

    private static final Logger LOGGER = LogManager.getLogger(ClassLoaderUtils.class);

    private ClassLoaderUtils() {
    }

    public static Object getCustomClassInstance(String serviceId, String jarModule, String className)
            throws ConnectorException {
        LOGGER.debug("Inside getCustomClassInstance().");
        Object customClassInstance = null;
        try {
            // The factory creates the manager on first use, so this call may also build it.
            customClassInstance = MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(className, jarModule);
        } catch (MiddlewareException ex) {
            // The original exception stays as the cause, and the class name and service id are
            // passed as message arguments for the loading-failed status.
            throw new ConnectorException("Java Connector", ex,
                    Opstatus.CONNECTOR_LOADING_CLASS_FAILED, new Object[]{className, serviceId});
        }
        return customClassInstance;
    }

}
