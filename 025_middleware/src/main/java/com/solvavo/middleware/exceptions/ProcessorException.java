package com.solvavo.middleware.exceptions;

public class ProcessorException extends MiddlewareException {
	private String processorName_ = "";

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

	/**
	 * The processor name, error code and message as the older processors give them; the HTTP
	 * status stays -1.
	 */
	public ProcessorException(String processorName, String errorCode, String message) {
		super(errorCode, message);
		processorName_ = processorName;
	}

	public String getProcessorName() {
		return processorName_;
	}

	private static final long serialVersionUID = 1L;
}
