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

    /**
     * The same with the error code as a string, as getErrorCode gives it.
     */
    public ControllerException(String errorCode, int httpStatusCode, String errMsg, Exception rootexp) {
        super(errorCode, errMsg, httpStatusCode, rootexp);
    }

}
