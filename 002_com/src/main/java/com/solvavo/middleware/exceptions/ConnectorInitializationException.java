/*
 * Signals a connector setup failure, passing an error code and a message to its parent exception.
 */
package com.solvavo.middleware.exceptions;

public class ConnectorInitializationException extends MiddlewareException {
	
	private static final long serialVersionUID = 1L;

	public ConnectorInitializationException(String errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

}
