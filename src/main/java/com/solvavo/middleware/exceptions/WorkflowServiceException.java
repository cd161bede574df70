package com.solvavo.middleware.exceptions;

/**
 * Failure of a workflow execution, carrying the error code reported to the caller (e.g. "700002"
 * workflow not found, "700035" internal error). Not a MiddlewareException: the workflow executors
 * catch MiddlewareException and wrap it into this one.
 */
public class WorkflowServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public WorkflowServiceException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public WorkflowServiceException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
