package com.solvavo.middleware.xml;

/**
 * Thrown when the navigator cannot move or read a token.
 */
public class NavException extends Exception {

	private static final long serialVersionUID = 1L;

	public NavException(String message) {
		super(message);
	}

	public NavException(String message, Throwable cause) {
		super(message, cause);
	}
}
