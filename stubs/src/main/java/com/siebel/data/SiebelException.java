/*
 * Stand-in: a small working replacement for the Siebel Java data bean library (no registry serves it).
 * The error a data bean call reports, with its numeric code and message.
 */
package com.siebel.data;

public class SiebelException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public SiebelException(final int errorCode, final String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    @Override
    public String toString() {
        return "SiebelException(" + errorCode + "): " + getMessage();
    }
}
