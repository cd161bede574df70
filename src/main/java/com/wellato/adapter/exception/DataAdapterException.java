package com.wellato.adapter.exception;

/**
 * Failure reported by a data adapter or by the code that drives one. Besides the message it carries
 * the HTTP status to answer with and the opstatus (error code) of the failure; -1 means "not set"
 * for the HTTP status, 0 for the error code.
 */
public class DataAdapterException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int httpStatusCode;
    private final int errorCode;

    public DataAdapterException(String message) {
        this(message, null);
    }

    public DataAdapterException(String message, Throwable cause) {
        this(message, cause, -1, 0);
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
