package com.solvavo.middleware.appservices.custom.processors.exception;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

/**
 * Failure in custom code (request/response processors, conflict resolvers, tracers, stream
 * parsers). It carries the opstatus; the message is the opstatus message filled with the params.
 * The Opstatus forms set no HTTP status (-1), so the caller decides it.
 */
public class FabricCustomCodeException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    private final int opstatusCode;

    public FabricCustomCodeException(Opstatus opstatus, Object... params) {
        this(null, opstatus, params);
    }

    public FabricCustomCodeException(Throwable rootException, Opstatus opstatus, Object... params) {
        super(opstatus.getCodeAsString(), opstatus.getMessage(params), rootException);
        this.opstatusCode = opstatus.getCode();
    }

    /**
     * Keeps the opstatus, message and HTTP status that another exception already carries.
     */
    public FabricCustomCodeException(int opstatusCode, String errorMsg, int httpStatusCode, Throwable rootException) {
        super(opstatusCode, errorMsg, httpStatusCode, rootException);
        this.opstatusCode = opstatusCode;
    }

    public int getOpstatusCode() {
        return opstatusCode;
    }
}
