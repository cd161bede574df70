/*
 * Adds the type of the failing connector to the error code, message, HTTP status and cause kept by
 * MiddlewareException. Each constructor passes its other arguments unchanged to the matching
 * MiddlewareException constructor, stores the connector type and logs a debug line. The Opstatus
 * forms get their code and their filled-in message from the Opstatus entry.
 */
package com.solvavo.middleware.exceptions;

import org.apache.log4j.Logger;

public class ConnectorException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(ConnectorException.class);
	
    /**
     * Set once in each constructor and read through getConnectorType; whatever the caller passes,
     * null included, is stored as given.
     */
    private final String connectorType;

    /**
     * No HTTP status is given, so the parent records -1 and no cause.
     */
    public ConnectorException(String conType, String errorCode, String errorMsg) {
        super(errorCode, errorMsg);
        connectorType = conType;
		LOGGER.debug("Connector exception created with connector type, error code and message.");
    }
    
    public ConnectorException(String conType, String errorCode, int httpStatusCode, String errorMsg) {
        super(errorCode, errorMsg, httpStatusCode);
        connectorType = conType;
		LOGGER.debug("Connector exception created with connector type, error code, HTTP status code and message.");
    }
    
    /**
     * The order here is code, status, message, cause, unlike the numeric-code constructor below,
     * which takes the message before the status.
     */
    public ConnectorException(String conType, String errorCode, int httpStatusCode, String errorMsg, Throwable throwable) {
        super(errorCode, errorMsg, httpStatusCode, throwable);
        connectorType = conType;
		LOGGER.debug("Connector exception created with connector type, error code, message and root exception.");
    }

    /**
     * A cause without an HTTP status: the parent fills in -1.
     */
    public ConnectorException(String conType, String errorCode, String errorMsg, Throwable throwable) {
        super(errorCode, errorMsg, throwable);
        connectorType = conType;
		LOGGER.debug("Connector exception created with connector type, error code, message and root exception.");
    }

    /**
     * An error from the opstatus catalogue raised by the given connector type.
     */
    public ConnectorException(String conType, Opstatus opstatus, Object... params) {
        super(opstatus, params);
        connectorType = conType;
		LOGGER.debug("Connector exception created with connector type and opstatus.");
    }

    public ConnectorException(String conType, Throwable throwable, Opstatus opstatus, Object... params) {
        super(throwable, opstatus, params);
        connectorType = conType;
		LOGGER.debug("Connector exception created with connector type, opstatus and root exception.");
    }

    /**
     * The params fill the Opstatus message; the HTTP status is stored as given.
     */
    public ConnectorException(String conType, int httpStatusCode, Opstatus opstatus, Object... params) {
        super(httpStatusCode, opstatus, params);
        connectorType = conType;
		LOGGER.debug("Connector exception created with connector type, opstatus and HTTP status code.");
    }

    public ConnectorException(String conType, Throwable throwable, int httpStatusCode, Opstatus opstatus, Object... params) {
        super(throwable, httpStatusCode, opstatus, params);
        connectorType = conType;
		LOGGER.debug("Connector exception created with connector type, opstatus, HTTP status code and root exception.");
    }

    /**
     * Keeps the numeric opstatus code, message and HTTP status of an exception raised further down.
     */
    public ConnectorException(String conType, int opstatusCode, String errorMsg, int httpStatusCode, Throwable throwable) {
        // The parent turns the int code into its decimal string, so a code of 14048 is stored as
        // "14048" and getOpstatusCode returns 14048 again.
        super(opstatusCode, errorMsg, httpStatusCode, throwable);
        connectorType = conType;
		LOGGER.debug("Connector exception created with connector type, opstatus code, message, HTTP status code and root exception.");
    }

    public String getConnectorType() {
        return connectorType;
    }


}
