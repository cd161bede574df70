package com.wellato.rules.exception;

/**
 * Failure while running a rule or workflow script (an expression that reads and writes a node).
 */
public class ScriptException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public ScriptException(String message) {
        this(message, null, null);
    }

    public ScriptException(String message, Throwable cause) {
        this(message, null, cause);
    }

    public ScriptException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The script error code, or null when none was given. */
    public String getErrorCode() {
        return errorCode;
    }
}
