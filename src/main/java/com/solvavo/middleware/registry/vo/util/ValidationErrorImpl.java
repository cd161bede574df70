/*
 * Holds one validation problem as a message, exception text and line number, all filled through
 * setters and read back through getters.
 */
package com.solvavo.middleware.registry.vo.util;

/**
 * One problem found while a service definition is checked against the Application schema.
 */
public class ValidationErrorImpl implements ValidationError {

	private String message;
	private String exception;
	private int lineNumber;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	@Override
	public String toString() {
		return "Line " + lineNumber + ": " + message;
	}
}
