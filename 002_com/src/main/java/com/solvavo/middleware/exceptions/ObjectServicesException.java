/*
 * A MiddlewareException with no behaviour of its own; its three constructors forward an Opstatus
 * with parameters, optionally with a root cause or an HTTP status code.
 */
package com.solvavo.middleware.exceptions;

public class ObjectServicesException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    public ObjectServicesException(Opstatus error, Object... params) {
        super(error, params);
    }

    public ObjectServicesException(Throwable rootException, Opstatus error, Object... params) {
        super(rootException, error, params);
    }

    public ObjectServicesException(int httpStatusCode, Opstatus error, Object... params) {
        super(httpStatusCode, error, params);
    }

}
