/*
 * Checked exception holding an error code and message in public fields, with getMessage returning
 * the stored message.
 */
package com.solvavo.middleware.exceptions;

public class ControllerInitializationException extends Exception {

	public String errorCode_ = "";
	public String message_ = "";

	public ControllerInitializationException(String errorCode, String message) {
		errorCode_ = errorCode;
		message_ = message;
	}

	public String getMessage() {
		return message_;
	}

	public String getErrorCode() {
		return errorCode_;
	}

	
}
