/*
 * Adds no behaviour of its own: each constructor forwards its optional root cause, optional HTTP
 * status code, the Opstatus and any message parameters unchanged to the matching
 * MiddlewareException constructor.
 */
package com.solvavo.middleware.exceptions;

public class DataAdapterConnectorException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    public DataAdapterConnectorException(Opstatus error, Object... params) {
        super(error, params);
    }

    public DataAdapterConnectorException(Throwable rootException, Opstatus error, Object... params) {
        super(rootException, error, params);
    }

    public DataAdapterConnectorException(int httpStatusCode, Opstatus error, Object... params) {
        super(httpStatusCode, error, params);
    }

    public DataAdapterConnectorException(Throwable rootException, int httpStatusCode,
            Opstatus error, Object... params) {
        super(rootException, httpStatusCode, error, params);
    }

}
