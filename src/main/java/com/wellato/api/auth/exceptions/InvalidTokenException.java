package com.wellato.api.auth.exceptions;

/**
 * A token could not be read: not three dot-separated base64url parts, or its parts are not JSON
 * objects.
 */
public class InvalidTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message) {
        super(message);
    }

    public InvalidTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
