/*
 * Base checked exception that keeps a string error code and an HTTP status beside the message and
 * cause. Every constructor except the no-argument one chains down to the code, message, status,
 * cause form, the only place those fields are set at construction. There -1 stands for no HTTP
 * status and null for no cause. Opstatus forms take the code and the params-filled message from
 * the Opstatus entry, and getOpstatusCode reads the string code back as a number.
 */
package com.solvavo.middleware.exceptions;

import com.solvavo.middleware.common.MWProperties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Base exception class for the middleware
 * 
 */
public class MiddlewareException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private static final Logger LOGGER = Logger.getLogger(MiddlewareException.class);

	public static final String OPSTATUS_SERVER_BUSY = "14048";
	
	public static final String OPSTATUS_THROTTLED = "14049";
	/**
	 * 429 is the standard HTTP status for too many requests.
	 */
	public static final int THROTTLE_HTTP_STATUS = 429;
	
	public static final String PARSER_EXCEPTION = "14050";

	private String errorCode;
	/**
	 * -1 means no HTTP status; it stays -1 for the no-argument constructor and for any form
	 * without a status.
	 */
	private int httpStatusCode = -1;
	
	/**
	 * Leaves the error code null, so getOpstatusCode gives -1.
	 */
	public MiddlewareException() {
		super();
		LOGGER.debug("Default middleware exception created.");
	}
	
	public MiddlewareException(String errorCode, String errorMsg, Throwable throwable) {
		this(errorCode, errorMsg, -1, throwable);
	}

	public MiddlewareException(String errorCode, String errorMsg, int httpStatusCode, Throwable throwable) {
		super(errorMsg, throwable);
		setErrorCode(errorCode);
		setHttpStatusCode(httpStatusCode);
		LOGGER.debug("Middleware exception created with error code, message, HTTP status code and root exception.");
	}

	public MiddlewareException(String errorCode, String errorMsg) {
		this(errorCode, errorMsg, -1);
	}

	public MiddlewareException(String errorCode, String errorMsg, int httpStatusCode) {
		this(errorCode, errorMsg, httpStatusCode, null);
	}

	/**
	 * An error from the opstatus catalogue: the opstatus code becomes the error code and the
	 * catalogue message, filled with params, the exception message.
	 */
	public MiddlewareException(Opstatus opstatus, Object... params) {
		this(opstatus.getCodeAsString(), opstatus.getMessage(params));
	}

	public MiddlewareException(Throwable throwable, Opstatus opstatus, Object... params) {
		this(opstatus.getCodeAsString(), opstatus.getMessage(params), throwable);
	}

	public MiddlewareException(int httpStatusCode, Opstatus opstatus, Object... params) {
		this(opstatus.getCodeAsString(), opstatus.getMessage(params), httpStatusCode);
	}

	public MiddlewareException(Throwable throwable, int httpStatusCode, Opstatus opstatus, Object... params) {
		this(opstatus.getCodeAsString(), opstatus.getMessage(params), httpStatusCode, throwable);
	}

	/**
	 * Keeps a numeric opstatus code taken from another exception.
	 */
	public MiddlewareException(int opstatusCode, String errorMsg, int httpStatusCode, Throwable throwable) {
		this(String.valueOf(opstatusCode), errorMsg, httpStatusCode, throwable);
	}

	/**
	 * The error code as a number; an error code that is not a number gives -1.
	 */
	public int getOpstatusCode() {
		// Whitespace is trimmed first: " 14049 " gives 14049, while null, "abc" or a value too
		// large for an int gives -1.
		return NumberUtils.toInt(StringUtils.trim(errorCode), -1);
	}

	public String getErrorCode() {	
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	
	/**
	 * A blank or null key returns null without consulting MWProperties.
	 */
	public static String getErrorMessageForKey(String cause) {
		if (StringUtils.isNotBlank(cause)) {
			return MWProperties.getInstance().getErrorMessage(cause);
		}
		return null;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}
}
