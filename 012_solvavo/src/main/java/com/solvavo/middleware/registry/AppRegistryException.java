/*
 * Defines the registry error type, a MiddlewareException subclass that carries string error codes,
 * and a static lookup that turns a code into message text. Callers pass one of the code constants
 * and a message to a constructor. Separately, getErrorMessage maps a code to a property key
 * through getErrorMessageKey and asks MWProperties for the text stored under that key.
 */
package com.solvavo.middleware.registry;

import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.exceptions.MiddlewareException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AppRegistryException extends MiddlewareException {
	private static final long serialVersionUID = -9059092926023568912L;
	private static final Logger LOGGER = Logger
			.getLogger(AppRegistryException.class);

	/**
	 * Codes are kept as strings so they can go straight into the constructors. A constant gets a
	 * message key only if getErrorMessageKey has a case with the same number.
	 */
	public static final String APP_ID_SERVICE_ID_NOT_FOUND = "5002";

	public static final String ADD_PROPS_FAILED = "14003";
	public static final String APP_REGISTRY_DOESNT_EXIST = "14004";
	public static final String NO_SERVICE_EXISTS_WITHID = "10102";
	public static final String NO_APP_EXISTS_WITHID = "10101";
	public static final String NO_APP_EXISTS_WITHID_VERSION = "10107";
	public static final String SERVICEID_IS_NULL = "14016";
	public static final String ERROR_ADDING_SERVICE_DEF = "14020";
	public static final String ERROR_UPDATING_SERVICE_DEF = "14021";
	public static final String ERROR_FETCHING_ALL_SERVICE_DEF = "14022";
	public static final String ERROR_LOADING_SERVICE_DEF = "14023";
	public static final String ERROR_DELETING_SERVICE_DEF = "14024";
	/**
	 * Unlike the codes above, this is an int, the type the httpStatusCode constructor takes.
	 */
	public static final int HTTP_NO_VERSION_FOR_APP_ERROR = 512;

	public static final String OBJECT_ID_NOT_FOUND = "14039";
	public static final String NO_OBJECT_EXIST_WITH_ID = "14040";
	public static final String OPERATION_NOT_FOUND = "14041";
	public static final String SERVICE_NOT_CONFIGURED_FOR_OPERATION = "14042";
	public static final String OBJECT_SERVICE_ID_NOT_FOUND = "14043";
	public static final String NO_OBJECT_SERVICE_EXISTS_WITHID = "14044";
	public static final String NO_OBJECT_SERVICE_EXISTS_WITHID_VERSION = "10108";

	public static final String IN_VALID_URL = "14045";
	public static final String UNSUPPORTED_IMPLEMENTATION = "14046";
	public static final String METHOD_NOT_SUPPORTED = "14047";

	/**
	 * Every constructor logs at debug level after super has stored the code and message, so
	 * creating the exception leaves a log line whether or not it is later thrown.
	 */
	public AppRegistryException(String errorCode, String errorMessage) {
		super(errorCode, errorMessage);
		LOGGER.debug(
				"AppRegistry exception created with error code and message.");
	}

	public AppRegistryException(String errorCode, String errorMessage, Exception e) {
		super(errorCode, errorMessage, e);
		LOGGER.debug(
				"AppRegistry exception created with error code and message.");
	}

	/**
	 * Takes the HTTP status as a plain int, and nothing here checks its range.
	 */
	public AppRegistryException(String errorCode, String errorMessage, int httpStatusCode) {
		super(errorCode, errorMessage, httpStatusCode);
		LOGGER.debug("AppRegistry exception created with error code, message and HTTP status code.");
	}

	/**
	 * StringUtils.isNumeric accepts digits only, so null, "-5" or "14 004" skip the switch. A
	 * digit string is parsed and matched: "14004" becomes 14004 and yields
	 * app_registry_doesnt_exist. A numeric code with no case, or any code isNumeric rejects,
	 * leaves the key at its initial value.
	 */
	private static String getErrorMessageKey(String errorCode) {
		String errorMessageKey = "";
		if (StringUtils.isNumeric(errorCode)) {
			int code = Integer.parseInt(errorCode);
			switch (code) {
			case 5002:
				errorMessageKey = "app_id_service_id_not_found";
				break;

			case 10101:
				errorMessageKey = "no_app_exists_withid";
				break;
			case 10102:
				errorMessageKey = "no_service_exists_withid";
				break;
			case 10107:
				errorMessageKey = "no_app_exists_withid_version";
				break;
			case 10108:
				errorMessageKey = "object_service_not_exists_given_id";
				break;
			case 14003:
				errorMessageKey = "adding_props_failed";
				break;
			case 14004:
				errorMessageKey = "app_registry_doesnt_exist";
				break;
			case 14016:
				errorMessageKey = "serviceid_is_null";
				break;
			case 14020:
				errorMessageKey = "error_adding_service_def";
				break;
			case 14021:
				errorMessageKey = "error_updating_service_def";
				break;
			case 14022:
				errorMessageKey = "error_fetching_all_service_def";
				break;
			case 14023:
				errorMessageKey = "error_loading_service_def";
				break;
			case 14024:
				errorMessageKey = "error_deleting_service_def";
				break;
			case 14039:
				errorMessageKey = "object_id_not_found";
				break;
			case 14040:
				errorMessageKey = "no_object_exists_with_id";
				break;
			case 14041:
				errorMessageKey = "operation_not_found";
				break;
			case 14042:
				errorMessageKey = "service_not_configured_operation";
				break;
			case 14043:
				errorMessageKey = "object_service_not_found";
				break;
			case 14044:
				errorMessageKey = "object_service_not_exists";
				break;
			case 14045:
				errorMessageKey = "invalid_url";
				break;
			case 14046:
				errorMessageKey = "not_implemented";
				break;
			}
		}
		return errorMessageKey;
	}

	/**
	 * Looks the text up through the MWProperties singleton on every call. What comes back for a
	 * key with no entry depends on MWProperties.
	 */
	public static String getErrorMessage(String errorCode) {
		return MWProperties.getInstnce().getErrorMessage(getErrorMessageKey(errorCode));
	}

}
