/*
 * A MiddlewareException whose two constructors each pass the fixed value 401 to the parent, along
 * with the opstatus and its message parameters; one also passes a cause.
 */
package com.solvavo.middleware.exceptions;

public class MBaaSException extends MiddlewareException {

    public MBaaSException(Opstatus error, Object... params) {
        super(401, error, params);
    }

    public MBaaSException(Throwable t, Opstatus error, Object... params) {
        super(t, 401, error, params);
    }

    private static final long serialVersionUID = 1L;

}
