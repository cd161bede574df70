/*
 * Checked exception that carries a connector type, an error code, a message and an optional HTTP
 * status; the status stays -1 when the three-argument constructor is used.
 */
package com.solvavo.middleware.exceptions;

public class ConnectorException extends Exception {
	private String connectorType_ = "";
	private String errorCode_ = "";
	private String message_ = "";
	private int httpStatusCode_ = -1;

	public ConnectorException(String connectorType, String errorCode,
			String message) {
		connectorType_ = connectorType;
		errorCode_ = errorCode;
		message_ = message;
	}

	public ConnectorException(String connectorType, String errorCode,
			int httpStatusCode, String message) {
		connectorType_ = connectorType;
		errorCode_ = errorCode;
		message_ = message;
		httpStatusCode_ = httpStatusCode;
	}

	public String getConnectorType() {
		return connectorType_;
	}

	/**
	 * Returns the stored message instead of Throwable's own detail, which is never set here
	 * because no super constructor receives it.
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
