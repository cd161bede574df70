/*
 * Checked exception for device lookup failures, built from a message, a cause, or both.
 */
package com.solvavo.commons.exception;

public class KonyDeviceCentralException extends Exception {
    public KonyDeviceCentralException(String msg) {
        super(msg);
    }

    public KonyDeviceCentralException(Throwable exception) {
        super(exception);
    }

    public KonyDeviceCentralException(String message, Throwable cause) {
        super(message, cause);
    }
};
