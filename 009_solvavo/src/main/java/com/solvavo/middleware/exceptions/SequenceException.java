/*
 * Checked exception describing a failure in a named sequence and processor, with an error code, a
 * message and an HTTP status that defaults to -1. The names, code and message have setters, but
 * the status has none, so it can only be given at construction.
 */
package com.solvavo.middleware.exceptions;

public class SequenceException extends Exception {
	private String sequenceName_ = "";
	private String processorName_ = "";
	private String errorCode_ = "";
	private String message_ = "";
	private int httpStatusCode_ = -1;

	public SequenceException(String sequenceName, String processorName,
			String errorCode, String message) {
		sequenceName_ = sequenceName;
		processorName_ = processorName;
		errorCode_ = errorCode;
		message_ = message;
	}

	/**
	 * Here the status comes before the error code, which is the reverse of the code-then-status
	 * order in ConnectorException and ProcessorException.
	 */
	public SequenceException(String sequenceName, String processorName,
			int httpStatuCode, String errorCode, String message) {
		sequenceName_ = sequenceName;
		processorName_ = processorName;
		errorCode_ = errorCode;
		message_ = message;
		httpStatusCode_ = httpStatuCode;
	}

	/**
	 * Leaves the sequence and processor names as empty strings until the setters fill them in.
	 */
	public SequenceException(String errorCode, String message) {
		errorCode_ = errorCode;
		message_ = message;
	}

	public String getSequenceName() {
		return sequenceName_;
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

	public int getHttpStatusCode() {
		return httpStatusCode_;
	}

	public void setSequenceName(String name) {
		sequenceName_ = name;
	}

	public void setProcessorName(String name) {
		processorName_ = name;
	}

	public void setMessage(String message) {
		message_ = message;
	}

	public void setErrorCode(String errorCode) {
		errorCode_ = errorCode;
	}

}
