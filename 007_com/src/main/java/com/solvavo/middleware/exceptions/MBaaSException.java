/*
 * Defines an exception for MBaaS failures that carries a 17xxx error code and a message, plus an
 * optional HTTP status and root cause, all handed to MiddlewareException. Each constructor logs at
 * debug level after delegating to the superclass. The single-argument constructor works out its
 * message by mapping the code to a message key and resolving that key through
 * getErrorMessageForKey.
 */
package com.solvavo.middleware.exceptions;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MBaaSException extends MiddlewareException {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(MBaaSException.class);

	/**
	 * Codes 17001 to 17009 pair one to one with the cases in getErrorCodeMessage, so a new code
	 * needs both a constant here and a matching case there.
	 */
	public static String INVALID_PROVIDER_TYPE = "17001";
	public static String ERROR_VALIDATING_AUTH_TOKEN = "17002";
	public static String MISSING_INSTANCE_URL = "17003";
	public static String MISSING_ACCESS_TOKEN = "17004";
	public static final String MBAAS_AUTHORIZATION_ERROR = "17005";
	public static final String MBAAS_TENANT_NULL_ERROR = "17006";
	public static final String INVALID_CONNECTOR_TYPE = "17007";
	public static final String MISSING_INSTANCE_URL_AND_ACCESS_TOKEN = "17008";
	public static final String MBAAS_GATEWAY_EXCEPTION = "17009";

	/**
	 * 429 is the HTTP Too Many Requests status.
	 */
	public static final int THROTTLE_HTTP_STATUS = 429;

	public MBaaSException(final String errorCode, final String errorMessage, final int httpCode) {
		super(errorCode, errorMessage, httpCode);
		LOGGER.debug("MBaaS exception created with error code, message and HTTP status code.");
	}

	public MBaaSException(final String errorCode, final String message, final int httpCode, final Exception rootException) {
		super(errorCode, message, httpCode, rootException);
		LOGGER.debug("MBaaS exception created with error code, message, HTTP status code and root exception.");
	}

	/**
	 * The parameter order here is message then code, the reverse of the other constructors, so
	 * callers must not swap them.
	 */
	public MBaaSException(final String message, final String errorCode, final Exception exception) {
		super(errorCode, message, exception);
		LOGGER.debug("MBaaS exception created with error code, message and root exception.");
	}

	public MBaaSException(final String errorCode, final String message) {
		super(errorCode, message);
		LOGGER.debug("MBaaS exception created with error code and message.");
	}

	/**
	 * The message is computed before super runs, which is why getErrorCodeMessage has to be
	 * static.
	 */
	public MBaaSException(final String errorCode) {
		super(errorCode, getErrorCodeMessage(errorCode));
		LOGGER.debug("MBaaS exception created with error code and message.");
	}

	public static String getErrorCodeMessage(final String errorCode) {
		String errorMessage = null;
		String errorMessageKey = null;
		// A non-numeric code skips the switch, and so does any number outside 17001 to 17009,
		// leaving errorMessageKey null when it is resolved below; for example "17004" maps to
		// "missing_access_token".
		if (StringUtils.isNumeric(errorCode)) {
			int code = Integer.parseInt(errorCode);
			switch (code) {
			case 17001:
				errorMessageKey = "invalid_identity_provider_type";
				break;
			case 17002:
				errorMessageKey = "error_validating_auth_token";
				break;
			case 17003:
				errorMessageKey = "missing_instance_url";
				break;
			case 17004:
				errorMessageKey = "missing_access_token";
				break;
			case 17005:
				errorMessageKey = "mbaas_authorization_error";
				break;
			case 17006:
				errorMessageKey = "mbaas_tenant_null_error";
				break;
			case 17007:
				errorMessageKey = "invalid_connector_type";
				break;
			case 17008:
				errorMessageKey = "missing_instance_url_and_access_token";
				break;
			case 17009:
				errorMessageKey = "mbaas_gateway_exception";
				break;
			}
		}
		errorMessage = getErrorMessageForKey(errorMessageKey);
		return errorMessage;
	}

}
