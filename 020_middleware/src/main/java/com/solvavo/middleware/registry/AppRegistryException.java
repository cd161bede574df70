package com.solvavo.middleware.registry;

import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Exception for application registry lookups and service definition operations; the string
 * constants are the error codes passed to the constructors, and getErrorMessage maps a code to a
 * localized message through MWProperties.
 */
public class AppRegistryException extends MiddlewareException {

    private static final long serialVersionUID = -9059092926023568912L;

    private final static Logger LOGGER = Logger
        .getLogger(AppRegistryException.class);

    //this error code is in addition to the error codes in HttpURLConnection.Using this so that we can differentiate between app id not found and version id not found.
    public static final int HTTP_NO_VERSION_FOR_APP_ERROR = 512;

    /**
     * 5002 errcode. Thrown when the Service and Operation Id combination is
     * invalid.
     */
    public static final String APP_ID_SERVICE_ID_NOT_FOUND = "5002";

    /**
     * 10101 errcode. Thrown when the app id is not found.
     */
    public static final String NO_APP_EXISTS_WITHID = "10101";

    /**
     * 10102. Thrown when the service id of app service is not found.
     */
    public static final String NO_SERVICE_EXISTS_WITHID = "10102";

    /**
     * 10107. Thrown when the the version id of an app is not found.
     */
    public static final String NO_APP_EXISTS_WITHID_VERSION = "10107";

    /**
     * 10108. Thrown when the service id of object service as not found in
     * specified app version.
     */
    public static final String NO_OBJECT_SERVICE_EXISTS_WITHID_VERSION = "10108";

    /**
     * 14003 errcode. Thrown when the properties are not valid for the object
     * ID.
     */
    public static final String ADD_PROPS_FAILED = "14003";

    /**
     * 14004 errcode. This message will be shown when user tries to add
     * version/properties into registry object even before adding registry
     * details.
     */
    public static final String APP_REGISTRY_DOESNT_EXIST = "14004";

    /**
     * 14039 errcode. Thrown when the object ID is not found.
     */
    public static final String OBJECT_ID_NOT_FOUND = "14039";

    /**
     * 14040 errcode. Thrown when the object ID is not found.
     */
    public static final String NO_OBJECT_EXIST_WITH_ID = "14040";

    /**
     * 14041 errcode. Thrown when the object operation not found for the
     * specified object service and operational.
     */
    public static final String OPERATION_NOT_FOUND = "14041";

    /**
     * 14042 errcode. Thrown when the service_id is not associated.
     */
    public static final String SERVICE_NOT_CONFIGURED_FOR_OPERATION = "14042";

    /**
     * 14043 errcode. Thrown when the service id is not avilable/not specified in the route
     * request.
     */
    public static final String OBJECT_SERVICE_ID_NOT_FOUND = "14043";

    /**
     * 14044 errcode. Service id is not found in registry for this object
     * service.
     */
    public static final String NO_OBJECT_SERVICE_EXISTS_WITHID = "14044";

    /**
     * 14045 errcode. Thrown when the URL is invalid.
     */
    public static final String IN_VALID_URL = "14045";
    
    /**
	 * 14046 errcode.
	 * Appregistry not implemented.
	 */
	public static final String UNSUPPORTED_IMPLEMENTATION = "14046";
	
	/**
    * 14047 errcode.
    * Method called is not supported.
    */
    public static final String METHOD_NOT_SUPPORTED = "14047";
    

    /**
     * 14016 errcode. Has a message key in getErrorMessageKey even though it carries no javadoc.
     */
    public static final String SERVICEID_IS_NULL = "14016";


    /**
     * 14020 errcode. Thrown when adding a service definition fails.
     */
    public static final String ERROR_ADDING_SERVICE_DEF = "14020";

    /**
     * 14021 errcode. Thrown when updating a service definition fails.
     */
    public static final String ERROR_UPDATING_SERVICE_DEF = "14021";

    /**
     * 14022 errcode. Thrown when fetching all service definitions fails.
     */
    public static final String ERROR_FETCHING_ALL_SERVICE_DEF = "14022";

    /**
     * 14023 errcode. Thrown when loading a service definition fails.
     */
    public static final String ERROR_LOADING_SERVICE_DEF = "14023";

    /**
     * 14024 errcode. Thrown when deleting a service definition fails.
     */
    public static final String ERROR_DELETING_SERVICE_DEF = "14024";

    /**
     * @param errorCode
     *        errorCode of the exception
     * @param errorMessage
     *        errorMessage for the exception
     */
    public AppRegistryException(String errorCode, String errorMessage) {
        super(errorCode, errorMessage);
        LOGGER.debug("AppRegistry exception created with error code and message.");
    }


    /**
     * @param errorCode
     *        errorCode of the exception
     * @param errorMessage
     *        errorMessage for the exception
     * @param e exception
     */
    public AppRegistryException(String errorCode, String errorMessage, Exception e) {
        super(errorCode, errorMessage, e);
        LOGGER.debug("AppRegistry exception created with error code and message.");
    }

    /**
     * @param errorCode
     *        errorCode of the exception
     * @param errorMessage
     *        errorMessage for the exception
     * @param httpStatusCode
     *        http status code
     */
    public AppRegistryException(String errorCode, String errorMessage, int httpStatusCode) {
        super(errorCode, errorMessage, httpStatusCode);
        LOGGER.debug("AppRegistry exception created with error code, message and HTTP status code.");
    }

    /**
     * @param opstatus
     *        catalogue entry giving the error code and the message template
     * @param params
     *        values for the placeholders of the message
     */
    public AppRegistryException(Opstatus opstatus, Object... params) {
        super(opstatus, params);
        LOGGER.debug("AppRegistry exception created with opstatus.");
    }

    public AppRegistryException(Throwable throwable, Opstatus opstatus, Object... params) {
        super(throwable, opstatus, params);
        LOGGER.debug("AppRegistry exception created with opstatus and root exception.");
    }

    public AppRegistryException(int httpStatusCode, Opstatus opstatus, Object... params) {
        super(httpStatusCode, opstatus, params);
        LOGGER.debug("AppRegistry exception created with opstatus and HTTP status code.");
    }

    public AppRegistryException(Throwable throwable, int httpStatusCode, Opstatus opstatus, Object... params) {
        super(throwable, httpStatusCode, opstatus, params);
        LOGGER.debug("AppRegistry exception created with opstatus, HTTP status code and root exception.");
    }


    /**
     * Get the error message key for this error code.
     * @param errorCode errorCode of the exception
     * @return the error message key
     */
    private static String getErrorMessageKey(String errorCode) {
        // Stays empty for codes with no case below, so getErrorMessage then asks MWProperties for
        // the empty key.
        String errorMessageKey = "";

        // Guards the parse: a non-numeric code such as "ABC" would make Integer.parseInt throw. A
        // null code counts as not numeric and yields the empty key. A digit string longer than int
        // range still passes this check and makes parseInt throw.
        if (StringUtils.isNumeric(errorCode)) {
            int errCode = Integer.parseInt(errorCode);
            // Each case must match the numeric value of a constant above; adding a constant
            // without a case here leaves it with the empty key. The 14047 code has no case and so
            // maps to the empty key.
            switch (errCode) {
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

                default:
            }
        }
        return errorMessageKey;
    }

    /**
     * Get the error message
     * @param errorCode errorCode of the exception
     * @return the error message
     */
    public static String getErrorMessage(String errorCode) {
        // Message text is resolved on each call, so it follows whatever MWProperties currently
        // holds for the key.
        return MWProperties.getInstance().getErrorMessage(getErrorMessageKey(errorCode));
    }
}
