package com.solvavo.middleware.exceptions;

public class ControllerException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    public ControllerException(Opstatus opstatus, Object... params) {
        super(opstatus, params);
    }

    /**
     * The message and HTTP status are passed to the parent in the order it declares, which differs
     * from this list.
     */
    public ControllerException(int opstatus, int httpStatusCode, String errMsg, Exception rootexp) {
        super(opstatus, errMsg, httpStatusCode, rootexp);
    }

}
