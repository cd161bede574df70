/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * A workflow error with its error code (a numeric string such as "700002").
 */
package com.wellato.workflow.exception;

public class WorkflowException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public WorkflowException(final String message, final String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public WorkflowException(final String message, final String errorCode, final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
