package com.solvavo.middleware.exceptions;

public class ControllerInitializationException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is taken from the opstatus, filled with the given parameters.
     */
    public ControllerInitializationException(Opstatus error, Object... params) {
        super(error, params);
    }

}
