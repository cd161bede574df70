/*
 * Tenant-specific middleware error that carries a numeric string code from the 13000–13014 block
 * defined here. A switch maps each code to a message-property key, and the shared MWProperties
 * error messages turn that key into text. The static throw helpers turn a caught exception into a
 * TenantException. They unwrap its cause when the cause is already a tenant or middleware error,
 * and otherwise fall back to the tenant-not-exist code.
 */
package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.exceptions.MiddlewareException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TenantException extends MiddlewareException {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(TenantException.class);

    /**
     * Codes are kept as strings, and each must match a case label in getErrorMessageKey, so adding
     * a code means adding its case there too.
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

    public TenantException(String errorCode, String message, Exception rootException) {
        super(errorCode, message, rootException);
    }

    /**
     * Maps a code to its message-property key, for example "13011" becomes "tenant_not_exist"; a
     * code made of non-digits, or a number with no case here, returns the empty string.
     */
    public static String getErrorMessageKey(String errorCode) {
        String errorMsgKey = "";
        if (StringUtils.isNumeric(errorCode))
            switch (Integer.parseInt(errorCode)) {
                case 13000:
                    errorMsgKey = "tenant_already_exist";
                    break;
                case 13001:
                    errorMsgKey = "sql_error";
                    break;
                case 13002:
                    errorMsgKey = "required_params_not_found";
                    break;
                case 13003:
                    errorMsgKey = "payload_not_found_error";
                    break;
                case 13004:
                    errorMsgKey = "bad_tenant_register_url_format_error";
                    break;
                case 13005:
                    errorMsgKey = "tenant_folder_delete_error";
                    break;
                case 13006:
                    errorMsgKey = "tenant_folder_create_error";
                    break;
                case 13007:
                    errorMsgKey = "tenant_cache_refresh_error";
                    break;
                case 13008:
                    errorMsgKey = "tenant_db_connection_error";
                    break;
                case 13009:
                    errorMsgKey = "tenant_inactive";
                    break;
                case 13010:
                    errorMsgKey = "bad_service_url_format";
                    break;
                case 13011:
                    errorMsgKey = "tenant_not_exist";
                    break;
                case 13012:
                    errorMsgKey = "tenant_expired";
                    break;
                case 13013:
                    errorMsgKey = "tenant_load_failed";
                    break;
                case 13014:
                    errorMsgKey = "invalid_tenant_action_uri_error";
                    break;
            }
        return errorMsgKey;
    }

    /**
     * Two-step lookup: the code becomes a key through getErrorMessageKey, then the key becomes
     * text through MWProperties.
     */
    public static String getErrorMessage(String errorCode) {
        return MWProperties.getInstnce().getErrorMessage(getErrorMessageKey(errorCode));
    }

    /**
     * Always throws; the message passed on is the property key itself, not the resolved text, and
     * e is kept as the root cause.
     */
    public static void throwTenantNotFoundException(String errorCode, Exception e)
            throws TenantException {
        String erroMsgKey = getErrorMessageKey(errorCode);
        throw new TenantException(errorCode, erroMsgKey, e);
    }

    /**
     * Always throws, so a caller can treat the call as the end of its catch block; e must be
     * non-null because its cause is read first.
     */
    public static void throwTenantException(String tenantIdentifier, Exception e)
            throws TenantException {
        // TenantException is tested before MiddlewareException because it is a subclass; reversing
        // the checks would rewrap tenant errors as new instances.
        if (e.getCause() instanceof TenantException) {
            LOGGER.error("Exception occured while fetching tenant:["
                    + tenantIdentifier + "]", e);
            // The cause is rethrown as-is, so its own code and message reach the caller and the
            // wrapper e is dropped.
            TenantException ex = (TenantException) e.getCause();
            throw ex;
        } else if (e.getCause() instanceof MiddlewareException) {
            LOGGER.error("MiddlewareException occured while fetching tenant:["
                    + tenantIdentifier + "]", e);
            MiddlewareException ex = (MiddlewareException) e.getCause();
            // Keeps the middleware code and message but throws a TenantException, with the whole
            // wrapper e as the root cause.
            throw new TenantException(ex.getErrorCode(), ex.getMessage(), e);
        }
        LOGGER.error("Tenant not found with the tenant key:["
                + tenantIdentifier + "]", e);
        // Any other cause, including none, becomes code 13011 with the key tenant_not_exist.
        TenantException.throwTenantNotFoundException(
                TenantException.TENANT_NOT_EXIST, e);
    }

}
