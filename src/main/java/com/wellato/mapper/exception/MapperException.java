/*
 * Checked mapping failure that carries an integer opstatus code; both shorter constructors
 * delegate to the three-argument one with the CONNECTOR_MAPPER_ERROR code, and getErrorCode
 * returns the code fixed at construction.
 */
package com.wellato.mapper.exception;

import com.solvavo.middleware.exceptions.Opstatus;

/**
 * Checked failure of a mapping, with an opstatus error code.
 */
public class MapperException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    /**
     * Error code CONNECTOR_MAPPER_ERROR.
     */
    public MapperException(String message) {
        // The null cause passes through super(message, cause), which sets the cause as null, so a
        // later initCause call on this exception throws IllegalStateException.
        this(message, Opstatus.CONNECTOR_MAPPER_ERROR.getCode(), null);
    }

    /**
     * Error code CONNECTOR_MAPPER_ERROR.
     */
    public MapperException(String message, Throwable cause) {
        this(message, Opstatus.CONNECTOR_MAPPER_ERROR.getCode(), cause);
    }

    /**
     * The errorCode is stored as given, with no check that it matches an Opstatus value.
     */
    public MapperException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
