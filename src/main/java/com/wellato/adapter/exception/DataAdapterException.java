package com.wellato.adapter.exception;

/**
 * Failure reported by a data adapter or by the code that drives one. Besides the message it carries
 * the HTTP status to answer with and the opstatus (error code) of the failure; 0 means "not set"
 * for both (callers that know there is no HTTP status may pass -1).
 */
public class DataAdapterException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int httpStatusCode;
    private final int errorCode;

    public DataAdapterException(String message) {
        this(message, null);
    }

    public DataAdapterException(String message, Throwable cause) {
        this(message, cause, 0, 0);
    }

    public DataAdapterException(String message, Throwable cause, int httpStatusCode, int errorCode) {
        super(message, cause);
        this.httpStatusCode = httpStatusCode;
        this.errorCode = errorCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
