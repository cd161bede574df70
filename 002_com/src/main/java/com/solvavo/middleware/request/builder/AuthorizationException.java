/*
 * Signals a failed authorization check and turns it into a Result holding error code 17005, the
 * configured message and the app id. The constructors hand code and message to
 * MiddlewareException. Only the constructor with a String third argument records appId.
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
    private static final Logger LOGGER = Logger.getLogger(AppRegistryException.class);
    public static final String MBAAS_AUTHORIZATION_ERROR = "17005";
    private String appId;
    
	public AuthorizationException(String errorCode, String errorMessage, String appId) {
        super(errorCode, errorMessage);
        this.appId = appId;
    }
	
	/**
	 * Passes -1 as the HTTP status code. Both this constructor and the next leave appId null.
	 */
	public AuthorizationException(String errorCode, String message, Exception rootException) {
        super(errorCode, message, -1, rootException);        
    }
	
	public AuthorizationException(String errorCode, String message, int httpStatusCode, Exception rootException) {
        super(errorCode, message, httpStatusCode, rootException);
    }
    
    /**
     * Only the numeric code 17005 maps to a key. Every other code, and any non-numeric one, gives
     * null.
     */
    private static String getErrorMessageKey(String errorCode) {
        if (StringUtils.isNumeric(errorCode)) {
            int code = Integer.parseInt(errorCode);

            switch (code) {
                case 17005:
                    return "mbaas_authorization_error";
            }

        }
        return null;
    }
    
    /**
     * Unknown codes reach MWProperties with a null key.
     */
    public static String getErrorMessage(String errorCode) {
        return MWProperties.getInstance().getErrorMessage(getErrorMessageKey(errorCode));
    }

    public Result prepareErrorResult() {
        return getErrorResult();
    }

    public Result getErrorResult() {
        LOGGER.debug("Authorization check failed and response is being returned without processing ");
        Result errorResult = new Result();
        // Both errcode and opstatus carry the fixed 17005 typed as int, whatever code the
        // exception was built with.
        errorResult.setParam(new Param("errcode", MBAAS_AUTHORIZATION_ERROR, "int"));
        errorResult.setParam(new Param("opstatus", MBAAS_AUTHORIZATION_ERROR, "int"));
        errorResult.setParam(new Param("errmsg",
                MWProperties.getInstance().getErrorMessage("mbaas_authorization_error"), "string"));
        // Null when built through the exception-wrapping constructors.
        errorResult.setParam(new Param("appId", this.appId, "string"));
        return errorResult;
    }
}
