package com.solvavo.middleware.exceptions;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Exception for backend provider integration errors; its codes are in the 17000 range.
 */
public class MBaaSException extends MiddlewareException {

	private static final long serialVersionUID = 1L;

	/**
	 * Logger for Exception
	 */
	private final static Logger LOGGER = Logger.getLogger(MBaaSException.class);

	// MBAAS backend provider integration errors 17000 onwards 
	//for generic error/exception it will be 17001 to 17099 .
		public static final String INVALID_PROVIDER_TYPE = "17001";
		/**
		 * These codes must stay in step with the cases in getErrorCodeMessage, or the constructor
		 * that takes only a code loses its message.
		 */
		public static final String ERROR_VALIDATING_AUTH_TOKEN = "17002";
		public static final String MISSING_INSTANCE_URL = "17003";
		public static final String MISSING_ACCESS_TOKEN = "17004";
		/**
		 * ExceptionUtil uses this code for every gateway authorization failure.
		 */
		public static final String MBAAS_AUTHORIZATION_ERROR = "17005";
		public static final String MBAAS_TENANT_NULL_ERROR = "17006";
		public static final String INVALID_CONNECTOR_TYPE = "17007";
		public static final String MISSING_INSTANCE_URL_AND_ACCESS_TOKEN = "17008";
		public static final String MBAAS_GATEWAY_EXCEPTION = "17009";
		public static final String MISSING_AUTH_TOKEN_FOR_IDENTITY = "17010";


		/**
		 * @param errorcode
		 *            Error Code
		 * @param erroMessage
		 *            Error message, which tells cause of the exception.
		 * @param httpStatusCode
		 *            Http status code of the exception. This will be sent to the
		 *            client.
		 */
		public MBaaSException(String errorcode, String erroMessage,
				int httpStatusCode) {
			super(errorcode, erroMessage, httpStatusCode);
			LOGGER.debug("MBaaS exception created with error code, message and HTTP status code.");
		}

		/**
		 * @param errorcode
		 *            Error Code
		 * @param erroMessage
		 *            Error message, which tells cause of the exception.
		 * @param httpStatusCode
		 *            Http status code of the exception. This will be sent to the
		 *            client.
		 * @param rootExcpetion
		 *            Original exception with all stack traces.
		 */
		public MBaaSException(String errorcode, String erroMessage,
				int httpStatusCode, Exception rootExcpetion) {
			super(errorcode, erroMessage, httpStatusCode, rootExcpetion);
			LOGGER.debug("MBaaS exception created with error code, message, HTTP status code and root exception.");
		}

		/**
		 * @param erroMessage
		 *            Error message, which tells cause of the exception.
		 * @param errorcode
		 *            Error Code
		 * @param rootExcpetion
		 *            Original exception with all stack traces.
		 */
		public MBaaSException(String erroMessage, String errorcode,
				Exception rootExcpetion) {
			// Unlike the other constructors, this one takes the message before the code; the
			// superclass takes the code first.
			super(errorcode, erroMessage, rootExcpetion);
			LOGGER.debug("MBaaS exception created with error code, message and root exception.");
		}

		/**
		 * @param errorcode
		 *            Error Code
		 * @param errorMessage
		 *            Error message, which tells cause of the exception.
		 */
		public MBaaSException(String errorcode, String errorMessage) {
			super(errorcode, errorMessage);
			LOGGER.debug("MBaaS exception created with error code and message.");
		}
		
		/**
		 * Construct the mbaas excepetion with the error code only.
		 * 
		 * @param errorCode
		 */
		public MBaaSException(String errorCode) {
			// The message is looked up from the code; an unknown code falls through to a lookup
			// with a null key.
			super(errorCode, MBaaSException.getErrorCodeMessage(errorCode));
			LOGGER.debug("MBaaS exception created with error code and message.");
		}

		public MBaaSException(Opstatus error, Object... params) {
			// Always carries HTTP status 401, whatever the opstatus.
			super(401, error, params);
		}

		public MBaaSException(Throwable t, Opstatus error, Object... params) {
			super(t, 401, error, params);
		}

		/**
		 * Returns error message for given error code.
		 * This way we do not need to pass message at the time of declaring exception.
		 * @param errorCode
		 * @return
		 */
		public static String getErrorCodeMessage(String errorCode) {
			String errorMessage = null;
			String errorMessageKey = null;
			if (StringUtils.isNumeric(errorCode)) {
				// A digit string larger than an int makes parseInt throw NumberFormatException,
				// even though isNumeric accepted it.
				switch (Integer.parseInt(errorCode)) {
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
					case 17010:
						// The key is spelled exactly as the properties entry is spelled, so it
						// must not be corrected here alone.
						errorMessageKey = "missing_x_kony_auth_token_for_idenity_params";
						break;
				}
			}
	
			// Runs for unknown and non-numeric codes too, with errorMessageKey still null.
			errorMessage = MiddlewareException.getErrorMessageForKey(errorMessageKey);
			return errorMessage;
		}
	}
