/*
 * Signals that no middleware class loader exists for a jar module, with the
 * failed-connector-class-load status code as a string and the module name kept for callers.
 */
package com.solvavo.middleware.classloader;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

/**
 * No middleware class loader exists for the requested jar module.
 */
public class ClassLoaderException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given; a null name still builds the message, which then ends in "null".
     */
    private final String moduleName;

    public ClassLoaderException(String moduleName) {
        super(Opstatus.CONNECTOR_LOADING_CLASS_FAILED.getCodeAsString(),
                "No class loader found for the jar module " + moduleName);
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }
}
