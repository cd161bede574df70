/*
 * Object-services exception whose error codes are kept here as constants and mapped to message
 * keys. Static helpers fetch the message text from MWProperties and can format a cause into it.
 * The constructors pass a code and message, plus an optional HTTP status or root exception, to
 * MiddlewareException and log at debug level.
 */
package com.solvavo.middleware.exceptions;

import com.solvavo.middleware.common.MWProperties;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ObjectServicesException extends MiddlewareException { 
    

    private static final long serialVersionUID = 1L;
    
    private static final Logger LOGGER = Logger.getLogger(ObjectServicesException.class);
    
    // ObjectServices Exception Error codes
    public static final String NO_DOWNLOD_MODE_SATISFYING_OBJECT_FOUND = "14050"; 
    
    public static final String INVALID_BATCHSIZE_IN_URL = "20022"; 
    
    public static final String SERVICE_NOT_CONFIGURED = "14051";
    /**
     * These four opstatus values are long constants, not strings, so a caller needing a String
     * code has to convert them.
     */
    public static final long CLIENT_ROW_ENTITY_ABORTON_OPSTATUS = 14052;
    public static final long CLIENT_ROW_ENTITY_CONTINUE_ON_ERROR_CREATEFAILEED_OPSTATUS = 14053;
    public static final long RELATED_ENTITY_CONTINUE_ON_ERROR_FAILURE_OPSTATUS = 14054;
    public static final long BULK_UNEXPECTED_FAILURE_DURING_PROCESSING_OPSTATUS = 14056;
    public static final String GET_RETURN_EMPTY_AFTER_SUCCESSFUL_CREATE_OR_UPDATE = "14055";    
    public static final String INVALID_TIMESTAMP_FILTER = "14058";
    public static final String UNEXPECTED_EXCEPTION_OPSTATUS = "14057";
    
    /**
     * The upload-cache codes have six digits but still fit the int switch below.
     */
    public static final String UPLOAD_CACHE_REQUEST_REMOVED_AFTER_CACHE = "500209";
    public static final String UPLOAD_CACHE_REQUEST_IN_PROGRESS = "500210";
    public static final String UPLOAD_CACHE_BACKEND_EXCEPTION = "500211";
    public static final String UPLOAD_CACHE_EXCEPTION_WHILE_OPERATING_ON_CACHE = "500212";
    public static final String UPLOAD_CACHE_NO_REQUEST_HASH_FOUND = "500213";
    
    /**
     * Exception constructor
     * @param errorCode
     * @param errorMessage
     */
    public ObjectServicesException(final String errorCode, final String errorMessage) {
        super(errorCode, errorMessage);
        LOGGER.debug("ObjectServices exception created with error code and message.");
    }
    
    /**
     * Exception constructor with httpstatus code
     * @param errorCode
     * @param errorMessage
     * @param httpStatusCode
     */
    public ObjectServicesException(final String errorCode, final String errorMessage, int httpStatusCode) {
        super(errorCode, errorMessage,httpStatusCode);
        LOGGER.debug("ObjectServices exception created with error code, message and HTTP status code.");
    }
    
    
    /**
     * Exception constructor with root exception
     * @param errorCode
     * @param errorMessage
     * @param e
     */
    public ObjectServicesException(final String errorCode, final String errorMessage, Exception e) {
        super(errorCode, errorMessage,e);
        LOGGER.debug("ObjectServices exception created with error code, message and Exception.");
    }
    
    /**
     * Returns the error message key against its errorcode
     * @param errorCode
     * @return
     */
    public static String getErrorMessageKey(final String errorCode) {
        // isNumeric only checks for digits, so a code with other characters skips the switch and
        // gets "". A digit string too large for an int makes parseInt throw NumberFormatException.
        if(StringUtils.isNumeric(errorCode)) {
            switch (Integer.parseInt(errorCode)) {
            case 14050:
                return "no_download_mode_satisfying_object_found";
            case 14051:
                return "service_not_configured_operation_withRowId";
            case 14052:
                return "client_row_entity_abortonerorr_msg";
            case 14053:
                return "client_row_entity_continueonerror_msg";
            case 14054:
                return "related_entity_continueonerror_msg";
            case 14055:
                return "get_returned_empty_after_successful_create_or_update";
            case 20022:
                return "invalid_batchsize_in_url";
            case 500209:
                return "upload_cache_request_removed_after_cache";
            case 500210:
                return "upload_cache_request_in_progress";
            case 500212:
                return "upload_cache_exception_while_operating_on_cache";
            case 500213:
                return "upload_cache_no_request_has_found";
            }
        }
        // Codes without a case, such as 14056, 14057, 14058 and 500211, also end here.
        return "";
    }
    
    /**
     * Method to return the error message from MWProperties
     * @param errorCode
     * @return
     */
    public static String getErrorMessage(final String errorCode) {
        // Resolves the code to a key and the key to text; for example, 14050 reads the text stored
        // under no_download_mode_satisfying_object_found.
        return MWProperties.getInstance().getErrorMessage(getErrorMessageKey(errorCode));
    }
    
    /**
     * Method to return the error message from MWProperties, formatted with the cause
     * @param errorCode
     * @param cause
     * @return
     */
    public static String getErrorMessage(final String errorCode, final String cause) {
        // The looked-up text is used as a MessageFormat pattern with cause as argument 0, so
        // pattern "x {0}" with cause "y" gives "x y". Single quotes in the stored text act as
        // MessageFormat quoting and disappear unless doubled.
        return MessageFormat.format(MWProperties.getInstance().getErrorMessage(getErrorMessageKey(errorCode)), cause);
    }
}
