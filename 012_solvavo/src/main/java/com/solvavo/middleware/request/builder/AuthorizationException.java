/*
 * Raised when the gateway authorization check fails. It carries an error code and message and,
 * through the constructor that takes three strings, the app id. Its message comes from a lookup
 * that maps only code 17005 to a message key, and getErrorResult turns it into a Result whose
 * errcode and opstatus are both 17005.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppRegistryException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AuthorizationException extends MiddlewareException {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger
            .getLogger(AppRegistryException.class);
    /**
     * Error code for a failed authorization check.
     */
    public static final String MBAAS_AUTHORIZATION_ERROR = "17005";
    private String appId;

    public AuthorizationException(String errorCode, String errorMessage,
            String appId) {
        super(errorCode, errorMessage);
        this.appId = appId;
    }

    /**
     * These two constructors leave appId unset, so getErrorResult then adds an appId param with a
     * null value.
     */
    public AuthorizationException(String errorCode, String message,
            Exception rootException) {
        super(errorCode, message, -1, rootException);
    }

    public AuthorizationException(String errorCode, String message,
            int httpStatusCode, Exception rootException) {
        super(errorCode, message, httpStatusCode, rootException);
    }

    private static String getErrorMessageKey(String errorCode) {

        // Only the numeric code 17005 maps to a key; any other code, or a non-numeric one, gives a
        // null key.
        if (StringUtils.isNumeric(errorCode)) {
            int code = Integer.parseInt(errorCode);
            switch (code) {

            case 17005:
                return "mbaas_authorization_error";
            }
        }
        return null;
    }

    public static String getErrorMessage(String errorCode) {

        return MWProperties.getInstnce().getErrorMessage(
                getErrorMessageKey(errorCode));
    }

    public Result prepareErrorResult() {
        return getErrorResult();
    }

    public Result getErrorResult() {

        // The code and message are fixed to 17005 and its message, whatever code the exception was
        // built with.
        LOGGER.debug("Authorization check failed and response is being returned without processing ");
        Result errorResult = new Result();
        errorResult.addParam(new Param("errcode",
                MBAAS_AUTHORIZATION_ERROR, "int"));
        errorResult.addParam(new Param("opstatus",
                MBAAS_AUTHORIZATION_ERROR, "int"));
        errorResult.addParam(new Param("errmsg",
                MWProperties.getInstnce().getErrorMessage(
                        "mbaas_authorization_error"), "string"));
        errorResult.addParam(new Param("appId", appId,
                "string"));
        return errorResult;
    }
}
