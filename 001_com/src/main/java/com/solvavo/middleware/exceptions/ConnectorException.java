package com.solvavo.middleware.exceptions;

import org.apache.log4j.Logger;

/**
 * This exception should be thrown while defining connector. Basically, for any
 * kind of connector exception, this exception class should be instantiated.
 */
public class ConnectorException extends MiddlewareException {

	private static final long serialVersionUID = 1L;

	/**
	 * Logger for Exception
	 */
	private final static Logger LOGGER = Logger
			.getLogger(ConnectorException.class);

	/**
	 * Starts as empty, but every constructor overwrites it with the given argument, which may be
	 * null.
	 */
	private String connectorType = "";

	/**
	 * @param connector_type
	 *            Connector type e.g. SAP
	 * @param errorCode
	 *            Error Code
	 * @param errorMessage
	 *            Error message, which tells cause of the exception.
	 */
	public ConnectorException(String connector_type, String errorCode,
			String errorMessage) {
		// No HTTP status code is passed, so the status comes from whatever default
		// MiddlewareException applies.
		super(errorCode, errorMessage);
		this.connectorType = connector_type;
		LOGGER.debug("Connector exception created with connector type, error code and message.");
	}

	/**
	 * @param connector_type
	 *            Connector type e.g. SAP
	 * @param errorCode
	 *            Error Code
	 * @param httpStatusCode
	 *            Http status code of the exception. This will be sent to the
	 *            client.
	 * @param errorMessage
	 *            Error message, which tells cause of the exception.
	 */
	public ConnectorException(String connector_type, String errorCode,
			int httpStatusCode, String errorMessage) {
		// The superclass takes the status code after the message, unlike the order of this
		// constructor's parameters.
		super(errorCode, errorMessage, httpStatusCode);
		this.connectorType = connector_type;
		LOGGER.debug("Connector exception created with connector type, error code, HTTP status code and message.");
	}

	/**
	 * @param connector_type
	 *            Connector type e.g. SAP
	 * @param errorcode
	 *            Error Code
	 * @param httpStatusCode
	 *            Http status code of the exception. This will be sent to the
	 *            client.
	 * @param erroMessage
	 *            Error message, which tells cause of the exception.
	 * @param rootExcpetion
	 *            Original exception with all stack traces.
	 */
	public ConnectorException(String connector_type, String errorcode,
			int httpStatusCode, String erroMessage, Throwable rootExcpetion) {
		// The root cause is handed to the superclass, so getCause() returns it to callers such as
		// ExceptionUtil.
		super(errorcode, erroMessage, httpStatusCode, rootExcpetion);
		this.connectorType = connector_type;
		LOGGER.debug("Connector exception created with connector type, error code, message and root exception.");
	}

	/**
	 * @param connector_type
	 *            Connector type e.g. SAP
	 * @param errorcode
	 *            Error Code
	 * @param errorMessage
	 *            Error message, which tells cause of the exception.
	 * @param rootExcpetion
	 *            Original exception with all stack traces.
	 */
	public ConnectorException(String connector_type, String errorcode,
			String errorMessage, Throwable rootExcpetion) {
		super(errorcode, errorMessage, rootExcpetion);
		this.connectorType = connector_type;
		LOGGER.debug("Connector exception created with connector type, error code, message and root exception.");
	}

	/**
	 * @return connectorType
	 */
	public String getConnectorType() {
		// Returns the type exactly as given to the constructor, with no check or default applied.
		return connectorType;
	}
}
