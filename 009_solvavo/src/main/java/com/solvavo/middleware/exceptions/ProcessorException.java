/*
 * Checked exception naming the processor that failed, with an error code, a message and an HTTP
 * status that stays -1 unless the four-argument constructor supplies it.
 */
package com.solvavo.middleware.exceptions;

public class ProcessorException extends Exception {
	private String processorName_ = "";
	private String errorCode_ = "";
	private String message_ = "";
	private int httpStatusCode_ = -1;

	public ProcessorException(String processorName, String errorCode,
			String message) {
		processorName_ = processorName;
		errorCode_ = errorCode;
		message_ = message;
	}

	public ProcessorException(String processorName, String errorCode,
			int httpStatusCode, String message) {
		processorName_ = processorName;
		errorCode_ = errorCode;
		httpStatusCode_ = httpStatusCode;
		message_ = message;
	}

	public String getProcessorName() {
		return processorName_;
	}

	/**
	 * Overrides Throwable's detail message, which stays unset, so toString and logging see this
	 * stored text.
	 */
	public String getMessage() {
		return message_;
	}

	public String getErrorCode() {
		return errorCode_;
	}

	public int getHttpStatusCode() {
		return httpStatusCode_;
	}

}
