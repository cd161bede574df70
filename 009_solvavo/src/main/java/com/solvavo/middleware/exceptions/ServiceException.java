/*
 * Checked exception carrying a sequence name, a processor name, an error code and a message, with
 * setters so a catching layer can fill in or replace them.
 */
package com.solvavo.middleware.exceptions;

public class ServiceException extends Exception {
	private String sequenceName_ = "";
	private String processorName_ = "";
	private String errorCode_ = "";
	private String message_ = "";
	
	public ServiceException(String sequenceName, String processorName,
			String errorCode, String message) {
		sequenceName_ = sequenceName;
		processorName_ = processorName;
		errorCode_ = errorCode;
		message_ = message;
	}
	
	/**
	 * The sequence and processor names stay empty strings until the setters are called.
	 */
	public ServiceException(String errorCode, String message) {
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
	
	public void setSequenceName(String name) {
		sequenceName_ = name;
	}

	public void setProcessorName(String name) {
		processorName_ = name;
	}

	public void setMessage(String message) {
		message_ = message;
	}

	/**
	 * This getErrorCode overload stores the given code instead of returning one.
	 */
	public void getErrorCode(String errorCode) {
		errorCode_ = errorCode;
	}

}
