/*
 * Exception carrying a string error code and a message for tenant registry and tenant db failures,
 * with getMessage returning the stored message. The 13000 to 13014 codes map through
 * getErrorMessageKey to a key, which getErrorMessage resolves to text via MWProperties. DBUtil
 * also throws it with codes 9008 to 9010, which map to an empty key.
 */
package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.common.MWProperties;

import org.apache.commons.lang.StringUtils;

public class TenatRegistryException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Each constant matches a case in getErrorMessageKey, so a new code needs a matching case
     * there to get a key.
     */
    public static final String TENANT_ALREADY_EXIST_ERROR = "13000";
    public static final String SQL_ERROR = "13001";
    public static final String REQUIRED_PARAMS_NOT_FOUND_ERROR = "13002";
    public static final String PAYLOAD_NOT_FOUND_ERROR = "13003";
    public static final String BAD_TENANT_REGISTER_URL_FORMAT_ERROR = "13004";
    public static final String TENANT_FOLDER_DELETE_ERROR = "13005";
    public static final String TENANT_FOLDER_CREATE_ERROR = "13006";
    public static final String TENANT_CACHE_REFRESH_ERROR = "13007";
    public static final String TENANT_DB_CONNECTION_ERROR= "13008";
    public static final String TENANT_INACTIVE= "13009";
    public static final String BAD_SERVICE_URL_FORMAT = "13010";
    public static final String TENANT_NOT_EXIST = "13011";
    public static final String TENANT_EXPIRED = "13012";
    public static final String TENANT_LOAD_FAILED_ERROR = "13013";
    public static final String INVALID_TENANT_ACTION_URI_ERROR = "13014";
    /**
     * Kept in this class rather than passed to the superclass constructor, so getMessage is
     * overridden to return message_.
     */
    private String errorCode_ = "";
    private String message_ = "";

    public TenatRegistryException(String errorCode, String message) {
        errorCode_ = errorCode;
        message_ = message;
    }

    /**
     * Converts the code to an int and picks a fixed key; a null or non-numeric code, or a number
     * outside 13000 to 13014, returns an empty string. Example: "13008" gives
     * tenant_db_connection_error, while "9009" gives "".
     */
    public static String getErrorMessageKey(String errorCode) {
        if (StringUtils.isNumeric(errorCode)) {
            switch(Integer.parseInt(errorCode)){
            case 13000:
                return "tenant_already_exist";
            case 13001:
                return "sql_error";
            case 13002:
                return "required_params_not_found";
            case 13003:
                return "payload_not_found_error";
            case 13004:
                return "bad_tenant_register_url_format_error";
            case 13005:
                return "tenant_folder_delete_error";
            case 13006:
                return "tenant_folder_create_error";
            case 13007:
                return "tenant_cache_refresh_error";
            case 13008:
                return "tenant_db_connection_error";
            case 13009:
                return "tenant_inactive";
            case 13010:
                return "bad_service_url_format";
            case 13011:
                return "tenant_not_exist";
            case 13012:
                return "tenant_expired";
            case 13013:
                return "tenant_load_failed";
            case 13014:
                return "invalid_tenant_action_uri_error";
            default:
                return "";
            }
        }
        return "";
    }

    /**
     * Looks up the text for the key from getErrorMessageKey.
     */
    public static String getErrorMessage(String errorCode) {
        return MWProperties.getInstance().getErrorMessage(getErrorMessageKey(errorCode));
    }

    @Override
    public String getMessage() {
        return message_;
    }

    public String getErrorCode() {
        return errorCode_;
    }

}
