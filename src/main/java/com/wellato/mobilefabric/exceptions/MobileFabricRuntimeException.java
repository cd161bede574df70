package com.wellato.mobilefabric.exceptions;

/**
 * Unchecked failure of the platform, with an optional error code (for example an opstatus code) that error
 * replies carry to the client.
 */
public class MobileFabricRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public MobileFabricRuntimeException(final String message) {
        this(message, null, null);
    }

    public MobileFabricRuntimeException(final String message, final Throwable cause) {
        this(message, null, cause);
    }

    public MobileFabricRuntimeException(final String message, final String errorCode) {
        this(message, errorCode, null);
    }

    public MobileFabricRuntimeException(final String message, final String errorCode, final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The error code, or null when none was given. */
    public String getErrorCode() {
        return errorCode;
    }
}
