/*
 * Defines the middleware exception for tenant operations, whose error codes are numeric strings
 * from 13000 to 13014. getErrorMessageKey maps a code to a message key, and getErrorMessage
 * resolves that key to text through MWProperties. throwTenantException looks at the cause of a
 * caught exception and decides what to throw. It rethrows a TenantException cause unchanged and
 * rewraps a MiddlewareException cause with its code and message. Any other cause becomes
 * TENANT_NOT_EXIST.
 */
package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.exceptions.MiddlewareException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TenantException extends MiddlewareException {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger
			.getLogger(TenantException.class);

	/**
	 * Each code here needs a matching case in getErrorMessageKey, or its key comes back as the
	 * empty string.
	 */
	public static final String TENANT_ALREADY_EXIST_ERROR = "13000";
	public static final String SQL_ERROR = "13001";
	public static final String REQUIRED_PARAMS_NOT_FOUND_ERROR = "13002";
	public static final String PAYLOAD_NOT_FOUND_ERROR = "13003";
	public static final String BAD_TENANT_REGISTER_URL_FORMAT_ERROR = "13004";
	public static final String TENANT_FOLDER_DELETE_ERROR = "13005";
	public static final String TENANT_FOLDER_CREATE_ERROR = "13006";
	public static final String TENANT_CACHE_REFRESH_ERROR = "13007";
	public static final String TENANT_DB_CONNECTION_ERROR = "13008";
	public static final String TENANT_INACTIVE = "13009";
	public static final String BAD_SERVICE_URL_FORMAT = "13010";
	public static final String TENANT_NOT_EXIST = "13011";
	public static final String TENANT_EXPIRED = "13012";
	public static final String TENANT_LOAD_FAILED_ERROR = "13013";
	public static final String INVALID_TENANT_ACTION_URI_ERROR = "13014";

	public TenantException(String errorCode, String message) {
		super(errorCode, message);

	}

	public TenantException(String errorCode, String message,
			Exception rootException) {
		super(errorCode, message, rootException);

	}
	
	public static String getErrorMessageKey(String errorCode){
		// The numeric check guards parseInt, so text such as "abc" falls through to the empty key.
		// For example, "13011" parses to 13011 and returns "tenant_not_exist".
		if(StringUtils.isNumeric(errorCode)){
			int code = Integer.parseInt(errorCode);
			switch(code) {
			case 13000: return "tenant_already_exist";
			case 13001: return "sql_error";
			case 13002: return "required_params_not_found";
			case 13003: return "payload_not_found_error";
			case 13004: return "bad_tenant_register_url_format_error";
			case 13005: return "tenant_folder_delete_error";
			case 13006: return "tenant_folder_create_error";
			case 13007: return "tenant_cache_refresh_error";
			case 13008: return "tenant_db_connection_error";
			case 13009: return "tenant_inactive";
			case 13010: return "bad_service_url_format";
			case 13011: return "tenant_not_exist";
			case 13012: return "tenant_expired";
			case 13013: return "tenant_load_failed";
			case 13014: return "invalid_tenant_action_uri_error";
			}
		}
		// Numeric codes outside the switch, such as "12000", also end here.
		return "";
	}
	
	public static String getErrorMessage(String errorCode){
		// The text comes from whatever MWProperties holds under the resolved key.
		return MWProperties.getInstance().getErrorMessage(getErrorMessageKey(errorCode));
	}

	public static void throwTenantNotFoundException(String errorCode, Exception e) throws TenantException {
		// The new exception's message is the key itself, not the resolved text from
		// getErrorMessage.
		String erroMsgKey = getErrorMessageKey(errorCode);
	    throw new TenantException(errorCode, erroMsgKey, e);
	}
	
	public static void throwTenantException(String tenantIdentifier, Exception e) throws TenantException {
		// Only the direct cause is inspected. This check must come before the MiddlewareException
		// branch because TenantException extends MiddlewareException; otherwise a TenantException
		// cause would be rewrapped instead of rethrown.
		if(e.getCause() instanceof TenantException){
			LOGGER.error("Exception occurred while fetching tenant:[" + tenantIdentifier + "]", e);
			TenantException ex = (TenantException)e.getCause();
			throw ex;
		}
		else if (e.getCause() instanceof MiddlewareException){
			LOGGER.error("MiddlewareException occurred while fetching tenant:[" + tenantIdentifier + "]", e);
			MiddlewareException ex = (MiddlewareException)e.getCause();
			// The code and message come from the cause, while the outer exception e becomes the
			// root.
			throw new TenantException(ex.getErrorCode(), ex.getMessage(), e);
		}
		else {
			LOGGER.error("Tenant not found with the tenant key:[" + tenantIdentifier + "]", e);
			// This call always throws, so the method never returns normally on any branch.
			throwTenantNotFoundException(TENANT_NOT_EXIST, e);
		}
	}
}
