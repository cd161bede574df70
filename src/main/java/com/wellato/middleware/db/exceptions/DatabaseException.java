package com.wellato.middleware.db.exceptions;

/**
 * A database could not be reached or a connection could not be prepared.
 */
public class DatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
