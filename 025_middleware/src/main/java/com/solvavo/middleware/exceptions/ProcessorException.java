package com.solvavo.middleware.exceptions;

public class ProcessorException extends MiddlewareException {
	public ProcessorException(Opstatus error, Object... params) {
		super(error, params);
	}

	public ProcessorException(Throwable t, Opstatus error, Object... params) {
		super(t, error, params);
	}

	/**
	 * Lets a caller set the opstatus, HTTP status and message directly instead of using an
	 * Opstatus entry.
	 */
	public ProcessorException(int opstatus, int httpStatusCode, String errMsg, Exception rootexp) {
		super(opstatus, errMsg,httpStatusCode, rootexp);		
	}

	private static final long serialVersionUID = 1L;
}
