/*
 * Checked exception that takes both its message and its numeric code from an Opstatus, and logs
 * itself at error level as soon as it is built.
 */
package com.solvavo.middleware.api.events.exceptions;

import com.solvavo.middleware.exceptions.Opstatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exceptions related to Middleware Event processing. All these errors are logged.
 */

public class MiddlewareEventsException extends Exception {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger(MiddlewareEventsException.class);
    private final int opstatusCode;

    public MiddlewareEventsException(Opstatus opstatus, Object... params) {
        super(opstatus.getMessage(params));
        this.opstatusCode = opstatus.getCode();
        // This runs inside the constructor, so an override in a subclass sees that subclass's
        // fields still unset. Code 1001 would log "MW1001: MiddlewareEventsException - " followed
        // by the message.
        logError();
    }

    public int getOpstatusCode() {
        return opstatusCode;
    }

    public String getErrorCode() {
        return String.valueOf(opstatusCode);
    }

    protected void logError() {
        String message = String.format("MW%d: %s - %s", getOpstatusCode(), getClass().getSimpleName(), getMessage());
        LOGGER.error(message);
    }
}
