package com.solvavo.middleware.exceptions;

import com.solvavo.middleware.common.MWProperties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Checked exception carrying a string error code and an optional HTTP status; an httpStatusCode of
 * -1 means no status was given.
 */
public class MiddlewareException extends Exception {

	/**
	 * Default Serial Version ID.
	 */
	private static final long	serialVersionUID			= 1L;

	private static final Logger	LOGGER						= Logger.getLogger(MiddlewareException.class);

	/**
	 * Constant signifying that server is busy.
	 */
	public static final String	SERVER_BUSY					= "14048";

	/**
	 * Error code of this exception object.
	 */
	private String				errorCode;

	/**
	 * HTTP status code of the response when this exception object is sent to the client.
	 */
	private int					httpStatusCode				= -1;

	/**
	 * Creates an empty Exception with no error code, message and root exception.
	 */
	public MiddlewareException() {
		super();
		LOGGER.debug("Default middleware exception created.");
	}

	/**
	 * Creates a Exception with the specified error code, message and root exception.
	 * 
	 * @param errorCode
	 * @param message
	 * @param rootException
	 */
	public MiddlewareException(final String errorCode, final String message, final Throwable rootException) {
		// Delegates with -1 so the status code stays at the "not set" value.
		this(errorCode, message, -1, rootException);
	}

	/**
	 * Creates a Exception with the specified error code, message, HTTP status code and root
	 * exception.
	 * 
	 * @param errorCode
	 * @param message
	 * @param httpStatusCode
	 * @param rootException
	 */
	public MiddlewareException(final String errorCode, final String message, final int httpStatusCode,
	        final Throwable rootException) {
		// The message and cause go to Exception; a null rootException leaves getCause() null.
		super(message, rootException);
		this.errorCode = errorCode;
		this.httpStatusCode = httpStatusCode;
		LOGGER.debug("Middleware exception created with error code, message, HTTP status code and root exception.");
	}

	/**
	 * Creates an Exception with the specified error code and message.
	 * 
	 * @param errorCode
	 * @param message
	 */
	public MiddlewareException(final String errorCode, final String message) {
		// The overloads chain so every constructor ends in the four-argument one and logs once.
		this(errorCode, message, -1);
	}

	/**
	 * Creates an Exception with the specified error code, message and HTTP status code.
	 * 
	 * @param errorCode
	 * @param message
	 * @param httpStatusCode
	 */
	public MiddlewareException(final String errorCode, final String message, final int httpStatusCode) {
		this(errorCode, message, httpStatusCode, null);
	}

	/**
	 * Gets the error code of this exception object.
	 * 
	 * @return the error code
	 */
	public String getErrorCode() {
		return this.errorCode;

	}

	/**
	 * Sets the error code of this exception object.
	 * 
	 * @param errorCode
	 */
	public void setErrorCode(final String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Returns null for a null, empty or whitespace-only key without consulting MWProperties;
	 * otherwise returns whatever the properties lookup gives.
	 */
	public static String getErrorMessageForKey(final String errorMsgKey) {
		String errorMessage = null;
		if (StringUtils.isNotBlank(errorMsgKey)) {
			errorMessage = MWProperties.getInstnce().getErrorMessage(errorMsgKey);
		}
		return errorMessage;
	}

	/**
	 * Gets the HTTP status code of the response for this exception object.
	 * 
	 * @return the HTTP status code
	 */
	public int getHttpStatusCode() {
		return this.httpStatusCode;
	}

	/**
	 * Sets the HTTP status code of the response for this exception object.
	 * 
	 * @param httpStatusCode
	 *            the HTTP status code
	 */
	public void setHttpStatusCode(final int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

}
