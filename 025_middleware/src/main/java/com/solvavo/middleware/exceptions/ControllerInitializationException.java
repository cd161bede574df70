package com.solvavo.middleware.exceptions;

/**
 * A controller error raised while the controller, a sequence or a processor is set up; a kind of
 * ControllerException, so callers that handle controller errors handle this one too.
 */
public class ControllerInitializationException extends ControllerException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is taken from the opstatus, filled with the given parameters.
     */
    public ControllerInitializationException(Opstatus error, Object... params) {
        super(error, params);
    }

    /**
     * Keeps the error code and message of the exception it replaces.
     */
    public ControllerInitializationException(String errorCode, String message) {
        super(errorCode, -1, message, null);
    }

}
