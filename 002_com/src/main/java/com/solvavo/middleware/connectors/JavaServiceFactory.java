/*
 * Creates objects by class name through the middleware class loader manager, with one shared
 * factory instance that all callers reach through getInstance.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.exceptions.MiddlewareException;

import org.apache.log4j.Logger;

public class JavaServiceFactory {
    private static final Logger LOGGER = Logger.getLogger(JavaServiceFactory.class);

    /**
     * Built eagerly when the class loads, so getInstance needs no locking.
     */
    private static JavaServiceFactory _factory = new JavaServiceFactory();

    private JavaServiceFactory() {}

    public static JavaServiceFactory getInstance() {
        return _factory;
    }

    public Object getService(String className) {
        Object jService = null;
        try {
            jService = MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(className);

        } catch (MiddlewareException ex) {
            // The failure is only logged, so getService returns null and callers must check for
            // it.
            LOGGER.error(ex.getMessage(), ex);
        }
        return jService;
    }
}
