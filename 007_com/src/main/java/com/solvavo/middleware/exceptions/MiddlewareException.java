/*
 * Base checked exception carrying an error code, a message, an HTTP status and a root exception,
 * all settable after creation. Every constructor except the no-argument one logs the message and
 * code at error level, with the root exception's stack trace when one is given, so creating one
 * records it even if it is later caught. getErrorMessageForKey resolves property keys for
 * subclasses.
 */
package com.solvavo.middleware.exceptions;

import com.solvavo.middleware.common.MWProperties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MiddlewareException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(MiddlewareException.class);

	private String errorCode;
	/**
	 * Shadows Throwable's message: getMessage returns this field, so setMessage changes what
	 * callers see while Throwable's own message stays as passed to super.
	 */
	private String message;
	/**
	 * -1 marks a status that was never set; constructors without an httpStatusCode parameter keep
	 * it.
	 */
	private int httpStatusCode = -1;
	/**
	 * Also passed to super as the cause in the constructors that take it.
	 */
	private Exception rootException;

	/**
	 * Leaves code, message and root exception null and logs no error.
	 */
	public MiddlewareException() {
		LOGGER.debug("Default middleware exception created.");
	}

	public MiddlewareException(final String errorCode, final String message, final Exception rootException) {
		super(message, rootException);
		this.errorCode = errorCode;
		this.message = message;
		this.rootException = rootException;
		LOGGER.debug("Middleware exception created with error code, message and root exception.");
		LOGGER.error(message + " [Error Code: " + errorCode + "]", rootException);
	}

	public MiddlewareException(final String errorCode, final String message, final int httpStatusCode, final Exception rootException) {
		super(message, rootException);
		this.errorCode = errorCode;
		this.message = message;
		this.httpStatusCode = httpStatusCode;
		this.rootException = rootException;
		LOGGER.debug("Middleware exception created with error code, message, HTTP status code and root exception.");
		LOGGER.error(message + " [Error Code: " + errorCode + "HTTP Status Code: " + httpStatusCode + "]", rootException);
	}
	
	public MiddlewareException(final String errorCode, final String message) {
		super(message);
		this.errorCode = errorCode;
		this.message = message;
		LOGGER.debug("Middleware exception created with error code and message.");
		LOGGER.error(message + " [Error Code: " + errorCode + "]");
	}

	public MiddlewareException(final String errorCode, final String message, final int httpStatusCode) {
		super(message);
		this.errorCode = errorCode;
		this.message = message;
		this.httpStatusCode = httpStatusCode;
		LOGGER.debug("Middleware exception created with error code, message and  HTTP status code.");
		LOGGER.error(message + " [Error Code: " + errorCode + "HTTP Status Code: " + httpStatusCode + "]");
	}
	
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * A null, empty or whitespace-only key returns null without touching MWProperties.
	 */
	public static String getErrorMessageForKey(String errorMsgKey) {
		if (StringUtils.isNotBlank(errorMsgKey)) {
			return MWProperties.getInstnce().getErrorMessage(errorMsgKey);
		}
		return null;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public Exception getRootException() {
		return rootException;
	}

	public void setRootException(Exception rootException) {
		this.rootException = rootException;
	}

}
