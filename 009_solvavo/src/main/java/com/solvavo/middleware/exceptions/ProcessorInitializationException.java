/*
 * Checked exception built with a processor name, an error code and a message, all fixed at
 * construction; getMessage returns the stored message rather than a Throwable detail.
 */
package com.solvavo.middleware.exceptions;

public class ProcessorInitializationException extends Exception {
	private String processorName_ = "";
	private String errorCode_ = "";
	private String message_ = "";

	public ProcessorInitializationException(String processorName,
			String errorCode, String message) {
		processorName_ = processorName;
		errorCode_ = errorCode;
		message_ = message;
	}

	public String getProcessorName() {
		return processorName_;
	}

	public String getMessage() {
		return message_;
	}

	public String getErrorCode() {
		return errorCode_;
	}
}
