/*
 * Maps numeric tenant error codes to message keys and turns failures met while fetching a tenant
 * into this exception. Codes travel as decimal strings of the TenantExceptionErrorCode constants:
 * getErrorMessageKey turns one into a key, getErrorMessage resolves that key to text, and the
 * throw helpers build the exception and always end by throwing it.
 */
package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.exceptions.MiddlewareException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tenant-specific middleware exception whose error codes are the numeric strings of the
 * TenantExceptionErrorCode constants. It is a kind of the tenant package's TenantException, so
 * code that catches or declares that one also covers this one.
 */
public class TenantException extends com.solvavo.middleware.tenant.TenantException {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(TenantException.class);

	public TenantException(String errorCode, String message) {
		super(errorCode, message);
	}

	public TenantException(String errorCode, String message, Exception rootException) {
		super(errorCode, message, rootException);
	}

	/**
	 * Returns the message key for a code string, or an empty string when the string is not numeric
	 * or matches no case. For example, "13011" parses to 13011, which is TENANT_NOT_EXIST, so the
	 * result is "tenant_not_exist". A code added to TenantExceptionErrorCode needs its own case
	 * here.
	 */
	public static String getErrorMessageKey(String errorCode) {

		if (StringUtils.isNumeric(errorCode)) {
			int code = Integer.parseInt(errorCode);

			switch (code) {
				case TenantExceptionErrorCode.TENANT_ALREADY_EXIST_ERROR :
					return "tenant_already_exist";
				case TenantExceptionErrorCode.SQL_ERROR :
					return "sql_error";
				case TenantExceptionErrorCode.REQUIRED_PARAMS_NOT_FOUND_ERROR :
					return "required_params_not_found";
				case TenantExceptionErrorCode.PAYLOAD_NOT_FOUND_ERROR :
					return "payload_not_found_error";
				case TenantExceptionErrorCode.BAD_TENANT_REGISTER_URL_FORMAT_ERROR :
					return "bad_tenant_register_url_format_error";
				case TenantExceptionErrorCode.TENANT_FOLDER_DELETE_ERROR :
					return "tenant_folder_delete_error";
				case TenantExceptionErrorCode.TENANT_FOLDER_CREATE_ERROR :
					return "tenant_folder_create_error";
				case TenantExceptionErrorCode.TENANT_CACHE_REFRESH_ERROR :
					return "tenant_cache_refresh_error";
				case TenantExceptionErrorCode.TENANT_DB_CONNECTION_ERROR :
					return "tenant_db_connection_error";
				case TenantExceptionErrorCode.TENANT_INACTIVE :
					return "tenant_inactive";
				case TenantExceptionErrorCode.BAD_SERVICE_URL_FORMAT :
					return "bad_service_url_format";
				case TenantExceptionErrorCode.TENANT_NOT_EXIST :
					return "tenant_not_exist";
				case TenantExceptionErrorCode.TENANT_EXPIRED :
					return "tenant_expired";
				case TenantExceptionErrorCode.TENANT_LOAD_FAILED_ERROR :
					return "tenant_load_failed";
				case TenantExceptionErrorCode.INVALID_TENANT_ACTION_URI_ERROR :
					return "invalid_tenant_action_uri_error";
			}
		}
		return "";
	}

	/**
	 * Resolves the code's key to text through the shared MWProperties instance.
	 */
	public static String getErrorMessage(String errorCode) {
		return MWProperties.getInstance().getErrorMessage(getErrorMessageKey(errorCode));
	}

	public static void throwTenantNotFoundException(String errorCode, Exception e) throws TenantException {
		// The exception's message is the key itself, such as "tenant_not_exist", not the resolved
		// text.
		String erroMsgKey = getErrorMessageKey(errorCode);
		throw new TenantException(errorCode, erroMsgKey, e);
	}

	public static void throwTenantException(String tenantIdentifier, Exception e) throws TenantException {
		// Unwraps the cause: a cause of this type is logged and rethrown as is, keeping its own
		// code, message and cause.
		if (e.getCause() instanceof TenantException) {
			LOGGER.error("Exception occurred while fetching tenant:[" + tenantIdentifier + "]", e);
			TenantException ex = (TenantException) e.getCause();
			throw ex;
		} else if (e.getCause() instanceof MiddlewareException) {
			LOGGER.error("MiddlewareException occurred while fetching tenant:[" + tenantIdentifier + "]", e);
			MiddlewareException ex = (MiddlewareException) e.getCause();
			// Copies code and message from the middleware cause but wraps the outer exception e,
			// so the whole chain stays reachable.
			throw new TenantException(ex.getErrorCode(), ex.getMessage(), e);
		} else {
			LOGGER.error("Tenant not found with the tenant key:[" + tenantIdentifier + "]", e);
			// Any other cause, null included, becomes code 13011 with message key
			// "tenant_not_exist".
			throwTenantNotFoundException(String.valueOf(TenantExceptionErrorCode.TENANT_NOT_EXIST), e);
		}
	}
}
