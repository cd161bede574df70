/*
 * Extends the middleware exception with object-service error codes and a two-step lookup that
 * turns a numeric code string into a message key, then into message text from the shared
 * middleware properties. The constructors only forward to the parent and log at debug level. The
 * static helpers need no instance, so callers can build the message first and then pass it to a
 * constructor.
 */
package com.solvavo.middleware.exceptions;

import com.solvavo.middleware.common.MWProperties;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ObjectServicesException extends MiddlewareException {

	private static final long	serialVersionUID							= 1L;

	private static final Logger	LOGGER										= Logger
																					.getLogger(ObjectServicesException.class);

	public static final String	NO_DOWNLOD_MODE_SATISFYING_OBJECT_FOUND		= "14050";

	public static final String	INVALID_BATCHSIZE_IN_URL					= "20022";

	public static final String	SERVICE_NOT_CONFIGURED						= "14051";

	/**
	 * These op-status codes are longs, while getErrorMessageKey takes a String, so callers must
	 * convert them; 14056, like the String codes 14057 and 14058, has no case there and maps to an
	 * empty key.
	 */
	public static final long	CLIENT_ROW_ENTITY_ABORTON_OPSTATUS			= 14052;

	public static final long	CLIENT_ROW_ENTITY_CONTINUE_ON_ERROR_CREATEFAILEED_OPSTATUS
	                                                                                       = 14053;

	public static final long	RELATED_ENTITY_CONTINUE_ON_ERROR_FAILURE_OPSTATUS
	                                                                                       = 14054;

	public static final long	BULK_UNEXPECTED_FAILURE_DURING_PROCESSING_OPSTATUS			= 14056;

	public static final String	GET_RETURN_EMPTY_AFTER_SUCCESSFUL_CREATE_OR_UPDATE			= "14055";

	public static final String	INVALID_TIMESTAMP_FILTER									= "14058";

	public static final String	UNEXPECTED_EXCEPTION_OPSTATUS								= "14057";

	public ObjectServicesException(final String errorCode, final String errorMessage) {
		super(errorCode, errorMessage);
		LOGGER.debug("ObjectServices exception created with error code and message.");
	}

	public ObjectServicesException(final String errorCode, final String errorMessage, final int httpStatusCode) {
		super(errorCode, errorMessage, httpStatusCode);
		LOGGER.debug("ObjectServices exception created with error code, message and HTTP status code.");
	}

	public ObjectServicesException(final String errorCode, final String errorMessage, final Exception e) {
		super(errorCode, errorMessage, e);
		LOGGER.debug("ObjectServices exception created with error code, message and Exception.");
	}

	/**
	 * Returns the empty string, never null, for a null or non-numeric code and for any code
	 * without a case. For example, "14051" parses to 14051 and yields
	 * "service_not_configured_operation_withRowId". A digit string too large for an int makes
	 * parseInt throw NumberFormatException.
	 */
	public static String getErrorMessageKey(final String errorCode) {
		String errorMessageKey = "";
		if (StringUtils.isNumeric(errorCode)) {
			final int code = Integer.parseInt(errorCode);
			switch (code) {
			case 14050:
				errorMessageKey = "no_download_mode_satisfying_object_found";
				break;
			case 14051:
				errorMessageKey = "service_not_configured_operation_withRowId";
				break;
			case 14052:
				errorMessageKey = "client_row_entity_abortonerorr_msg";
				break;
			case 14053:
				errorMessageKey = "client_row_entity_continueonerror_msg";
				break;
			case 14054:
				errorMessageKey = "related_entity_continueonerror_msg";
				break;
			case 14055:
				errorMessageKey = "get_returned_empty_after_successful_create_or_update";
				break;
			case 20022:
				errorMessageKey = "invalid_batchsize_in_url";
				break;
			default:
				break;
			}
		}
		return errorMessageKey;
	}

	public static String getErrorMessage(final String errorCode) {
		return MWProperties.getInstnce().getErrorMessage(getErrorMessageKey(errorCode));
	}

	/**
	 * The cause fills the {0} placeholder of the stored message through MessageFormat, so single
	 * quotes in that message follow MessageFormat quoting rules.
	 */
	public static String getErrorMessage(final String errorCode, final String cause) {
		return MessageFormat.format(MWProperties.getInstnce().getErrorMessage(getErrorMessageKey(errorCode)), cause);
	}
}
