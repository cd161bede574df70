/*
 * Checked exception with an error code, a message and an HTTP status that stays -1 unless the
 * three-argument constructor sets it.
 */
package com.solvavo.middleware.exceptions;

public class ControllerException extends Exception {
	/**
	 * These fields are public, so code can change them directly without going through the getters.
	 */
	public String errorCode_ = "";
	public String message_ = "";
	public int httpStattusCode_ = -1;

	public ControllerException(String errorCode, String message) {
		errorCode_ = errorCode;
		message_ = message;
	}

	public ControllerException(String errorCode, int httpStatusCode,
			String message) {
		errorCode_ = errorCode;
		message_ = message;
		httpStattusCode_ = httpStatusCode;
	}

	public String getMessage() {
		return message_;
	}

	public int getHttpStattusCode() {
		return httpStattusCode_;
	}

	public String getErrorCode() {
		return errorCode_;
	}
}
