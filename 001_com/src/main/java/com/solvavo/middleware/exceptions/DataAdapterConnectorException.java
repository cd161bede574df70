package com.solvavo.middleware.exceptions;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Exception for data adapter connector failures; its error codes are strings in the 20000 range.
 */
public class DataAdapterConnectorException extends MiddlewareException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Logger for Exception
	 */
	private static final Logger LOGGER = Logger
			.getLogger(DataAdapterConnectorException.class);

	//Data adapter connector error code start with 20000 onwards
	//for generic error/exception it will be 20001 to 20099 .
	public static String ADAPTER_TYPE_ERROR = "20001";
	/**
	 * These fields are public static and not final, so any code can reassign them at runtime.
	 */
	public static String EMPTY_ADAPTER_TYPE = "20002";
	public static String ASYNC_WAIT_ERROR = "20003";
	public static String CREATE_OPERATOR_ERROR ="20004";
	public static String READ_OPERATOR_ERROR ="20005";
	public static String UPDATE_OPERATOR_ERROR ="20006";
	public static String DELETE_OPERATOR_ERROR ="20007";
	public static String INITIALIZE_OPERATOR_ERROR ="20008";
	public static String EMPTY_OPERAND = "20009";
	public static String DATAADAPTER_EXCEPTION="20010";
	public static String MAPPING_EXCEPTION = "20011"; 
	public static String METADATA_NOT_FOUND = "20012"; 
	public static String SERVICE_OPERATOR_ERROR ="20013";
	public static String OBJECT_SOURCE_MAPPING_ERROR = "20014";
	public static String ERROR_MAPPER_UTILITY = "20015";
	public static String PARTIAL_UPDATE_OPERATOR_ERROR = "20016";
	public static String CREATE_BINARY_OPERATOR_ERROR = "20017";
	public static String READ_BINARY_OPERATOR_ERROR = "20018";
	public static String UPDATE_BINARY_OPERATOR_ERROR = "20019";
	public static String DELETE_BINARY_OPERATOR_ERROR = "20020";
	public static String ASSET_NOT_FOUND_ERROR = "20021";
	/**
	 * 20022 is also used by ObjectServicesException.INVALID_BATCHSIZE_IN_URL, and each class maps
	 * it to a different meaning.
	 */
	public static String INVALID_ODATA = "20022";

	/**
	 * @param errorcode
	 *            Error Code
	 * @param errorMessage
	 *            Error message, which tells cause of the exception.
	 * @param httpStatusCode
	 *            Http status code of the exception. This will be sent to the
	 *            client.
	 */
	public DataAdapterConnectorException(String errorcode, String errorMessage,
			int httpStatusCode) {
		super(errorcode, errorMessage, httpStatusCode);
		LOGGER.debug("DataAdapterConnector exception created with error code, HTTP status code and message.");
	}

	/**
	 * @param errorcode
	 *            Error Code
	 * @param errorMessage
	 *            Error message, which tells cause of the exception.
	 */
	public DataAdapterConnectorException(String errorcode, String errorMessage) {
		super(errorcode, errorMessage);
		LOGGER.debug("DataAdapterConnector exception created with error code and message.");
	}

	/**
	 * @param errorcode
	 *            Error Code; the message is looked up from it.
	 */
	public DataAdapterConnectorException(String errorcode) {
		// The message is resolved from the code at construction, so a code without a mapping gets
		// the lookup result for a null key.
		super(errorcode, getErrorCodeMessage(errorcode));
		LOGGER.debug("DataAdapterConnector exception created with error code and message.");
	}
	
	/**
	 * @param errorcode
	 *            Error Code
	 * @param httpStatusCode
	 *            Http status code of the exception. This will be sent to the
	 *            client.
	 */
	public DataAdapterConnectorException(String errorcode, int httpStatusCode) {
		super(errorcode, getErrorCodeMessage(errorcode), httpStatusCode);
		LOGGER.debug("DataAdapterConnector exception created with error code, HTTP status code and message.");
	}

	/**
	 * Returns error message for given error code.
	 * This way we do not need to pass message at the time of declaring exception.
	 * @param errorCode
	 * @return
	 */
	public static String getErrorCodeMessage(String errorCode) {
		// Non-numeric codes skip the switch and fall through to a lookup with a null key.
		String errorMessage = null;
		String errorMessageKey = null;
		if (StringUtils.isNumeric(errorCode)) {
			// isNumeric accepts only digits, but a digit string too long for an int makes parseInt
			// throw NumberFormatException.
			switch (Integer.parseInt(errorCode)) {
			case 20001:
				errorMessageKey = "adapter_type_error";
				break;
			case 20002:
				errorMessageKey = "empty_adapter_type";
				break;
			case 20003:
				errorMessageKey = "async_wait_error";
				break;
			case 20004:
				errorMessageKey = "create_operator_error";
				break;
			case 20005:
				errorMessageKey = "read_operator_error";
				break;
			case 20006:
				errorMessageKey = "update_operator_error";
				break;
			case 20007:
				errorMessageKey = "delete_operator_error";
				break;
			case 20008:
				errorMessageKey = "initialization_operator_error";
				break;
			case 20009:
				errorMessageKey = "empty_operand";
				break;
			// Codes 20011 and 20012 share the same message key.
			case 20011:
				errorMessageKey = "mapping_exception";
				break;
			case 20012:
				errorMessageKey = "mapping_exception";
				break;
			case 20014:
				errorMessageKey = "object_source_map_error";
				break;
			case 20015:
				errorMessageKey = "mapper_utility_error";
				// Codes 20010, 20013 and 20016 to 20022 have no case here, so their message key
				// stays null.
				break;
			}
		}

		errorMessage = MiddlewareException.getErrorMessageForKey(errorMessageKey);
		return errorMessage;
	}
}
