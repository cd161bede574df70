package com.wellato.web.exception;

/**
 * This class defines Exception that is thrown in request handling when invalid characters are found in request.
 *
 */
public class URLValidationException extends Exception {

    /**
     * The class is serializable through Exception, so the version stays fixed unless the field
     * layout changes in an incompatible way.
     */
    private static final long serialVersionUID = 1L;
    private static final String ERROR_MESSAGE = "Invalid characters found."; // NOSONAR

    /**
     * Creates new {@link URLValidationException} object with default error message.
     */
    public URLValidationException() {
        // The no-argument form delegates here so that every instance carries a non-null message.
        this(ERROR_MESSAGE);
    }

    /**
     * Creates new {@link URLValidationException} object with custom error message.
     *
     * @param message
     *            Error message.
     */
    public URLValidationException(String message) {
        super(message);
    }
}
