/*
 * Checked exception holding an error code and message; getMessage returns the stored message
 * because the Throwable detail is never set.
 */
package com.solvavo.middleware.exceptions;

public class ConnectorInitializationException extends Exception {
	private String errorCode_ = "";
	private String message_ = "";

	public ConnectorInitializationException(String errorCode, String message) {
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
