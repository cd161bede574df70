/*
 * Signals application-registry failures, carrying a numeric error-code string and, optionally, an
 * HTTP status inherited from MiddlewareException. The public constants name the known codes.
 * getErrorMessage turns a code into a message key through a switch and then looks up the text
 * through MWProperties, so each constant needs a matching case to produce a message.
 */
package com.solvavo.middleware.registry;

import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.exceptions.MiddlewareException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AppRegistryException extends MiddlewareException {

    private static final long serialVersionUID = -9059092926023568912L;

    private static final Logger LOGGER = Logger.getLogger(AppRegistryException.class);

    /**
     * When adding a code constant, add its case to getErrorMessageKey too; an unmapped code falls
     * through to the empty key.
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
     * Unlike the surrounding error-code strings, this is an int, the same type as the
     * httpStatusCode constructor parameter.
     */
    public static final int HTTP_NO_VERSION_FOR_APP_ERROR = 512;

    public static final String OBJECT_ID_NOT_FOUND = "14039";

    public static final String NO_OBJECT_EXIST_WITH_ID = "14040";

    public static final String OPERATION_NOT_FOUND = "14041";

    public static final String SERVICE_NOT_CONFIGURED_FOR_OPERATION = "14042";

    public static final String OBJECT_SERVICE_ID_NOT_FOUND = "14043";

    public static final String NO_OBJECT_SERVICE_EXISTS_WITHID = "14044";

    /**
     * This code sits in the 101xx range beside the app lookups, not with the other 140xx
     * object-service codes, and maps to object_service_not_exists_given_id.
     */
    public static final String NO_OBJECT_SERVICE_EXISTS_WITHID_VERSION = "10108";

    public static final String IN_VALID_URL = "14045";
    
    public static final String UNSUPPORTED_IMPLEMENTATION = "14046";
    
    public AppRegistryException(final String errorCode, final String errorMessage) {
        super(errorCode, errorMessage);
        LOGGER.debug("AppRegistry exception created with error code and message.");
    }

    public AppRegistryException(final String errorCode, final String errorMessage, final int httpStatusCode) {
        super(errorCode, errorMessage, httpStatusCode);
        LOGGER.debug("AppRegistry exception created with error code, message and HTTP status code.");
    }

    private static String getErrorMessageKey(final String errorCode) {
        // Non-numeric codes such as "E1" skip the switch. Because the switch compares parsed ints,
        // "05002" still maps to app_id_service_id_not_found.
        if (StringUtils.isNumeric(errorCode)) {
            int code = Integer.parseInt(errorCode);
            switch (code) {
            case 5002:
                return "app_id_service_id_not_found";
            case 14003:
                return "adding_props_failed";
            case 14004:
                return "app_registry_doesnt_exist";
            case 10101:
                return "no_app_exists_withid";
            case 10102:
                return "no_service_exists_withid";
            case 10107:
                return "no_app_exists_withid_version";
            case 10108:
                return "object_service_not_exists_given_id";
            case 14016:
                return "serviceid_is_null";
            case 14020:
                return "error_adding_service_def";
            case 14021:
                return "error_updating_service_def";
            case 14022:
                return "error_fetching_all_service_def";
            case 14023:
                return "error_loading_service_def";
            case 14024:
                return "error_deleting_service_def";
            case 14039:
                return "object_id_not_found";
            case 14040:
                return "no_object_exists_with_id";
            case 14041:
                return "operation_not_found";
            case 14042:
                return "service_not_configured_operation";
            case 14043:
                return "object_service_not_found";
            case 14044:
                return "object_service_not_exists";
            case 14045:
                return "invalid_url";
            case 14046:
                return "not_implemented";
            // A numeric code with no case, such as "99999", gets the empty key.
            default:
                // No corresponding error message available for error code , Middleware
                // might
                // have thrown an instance of this Exception with an unhandled error code
                return "";
            }
        }
        return "";
    }

    public static String getErrorMessage(final String errorCode) {
        // For example, "14041" becomes the key operation_not_found, whose text is then read from
        // MWProperties.
        return MWProperties.getInstnce().getErrorMessage(getErrorMessageKey(errorCode));
    }

}
