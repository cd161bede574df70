package com.solvavo.middleware.exceptions;

import org.apache.log4j.Logger;

/**
 * An initialization exception should be thrown by any {@link Connector
 * Connector} implementation when it is unable to properly initialize). A valid
 * error code must always be specified along with the exception to indicate the
 * cause of the error. The controller will pass the error code back to the
 * client.
 * 
 */
public class ConnectorInitializationException extends MiddlewareException {

	/**
	 * Serializable number
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * A single logger shared by every instance. Creating one of these exceptions writes a debug
	 * line.
	 */
	private static final Logger LOGGER = Logger.getLogger(ConnectorInitializationException.class);

	/**
	 * Creates a new ConnectorInitializationException. An error code and message
	 * are required.
	 * 
	 * 
	 * @param errorCode
	 *            The specific error code (a meaningful name, not a number) that
	 *            this exception represents.
	 * @param message
	 *            The long description of this error (for debugging purpose only
	 *            - will NOT be relayed to client application).
	 */
	public ConnectorInitializationException(String errorCode, String message) {
		// The error code travels up to the controller. The message is meant only for debugging.
		super(errorCode, message);
		LOGGER.debug("ConnectorInitialization exception created with error code and message.");
	}

}
