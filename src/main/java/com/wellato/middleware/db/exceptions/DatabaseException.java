package com.wellato.middleware.db.exceptions;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

/**
 * A database could not be reached or a connection could not be prepared (opstatus
 * MW_DB_SERVER_BUSY).
 */
public class DatabaseException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    public DatabaseException(String message, Throwable cause) {
        super(cause, Opstatus.MW_DB_SERVER_BUSY, message);
    }
}
