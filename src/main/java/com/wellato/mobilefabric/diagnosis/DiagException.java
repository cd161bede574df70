/*
 * Checked exception thrown by feature functions; runFeature catches it and records its message.
 */
package com.wellato.mobilefabric.diagnosis;

/**
 * Failure of a diagnosis feature.
 */
public class DiagException extends Exception {

    private static final long serialVersionUID = 1L;

    public DiagException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
