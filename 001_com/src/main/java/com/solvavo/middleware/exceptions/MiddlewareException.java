/*
 * Base checked error for the middleware, pairing a string error code with an optional HTTP status.
 * Every constructor that takes a code funnels into the four-argument one, so the status defaults
 * to -1 and the root cause to null when they are omitted.
 */
package com.solvavo.middleware.exceptions;

import com.solvavo.middleware.common.MWProperties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MiddlewareException extends Exception {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(MiddlewareException.class);
    public static final String SERVER_BUSY = "14048"; 
    private String errorCode;
    /**
     * -1 marks that no HTTP status was supplied.
     */
    private int httpStatusCode = -1;

    /**
     * Leaves errorCode null and the status at -1.
     */
    public MiddlewareException() {
        super();
        LOGGER.debug("Default middleware exception created.");
    }

    /**
     * Same as the full constructor with the status set to -1.
     */
    public MiddlewareException(String errorCode, String message, Exception rootException) {
        this(errorCode, message, -1, rootException);
    }
    public MiddlewareException(String errorCode, String message, int httpStatusCode,  Exception rootException) {
        super(message, rootException);
        this.errorCode = errorCode;
        this.httpStatusCode = httpStatusCode;
        LOGGER.debug("Middleware exception created with error code, message, HTTP status code and root exception.");
    }

    public MiddlewareException(String errorCode, String message) {
    	this(errorCode, message, -1);
	}
    
    public MiddlewareException(String errorCode, String message, int httpStatusCode) {
        this(errorCode, message, httpStatusCode, null);
    }

    public String getErrorCode() {
        return errorCode;
    }
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Returns null for a null, empty or whitespace-only key instead of querying MWProperties;
     * otherwise returns the configured text for that key.
     */
    public static String getErrorMessageForKey(String errorMsgKey){
    	if(StringUtils.isNotBlank(errorMsgKey))
    		return MWProperties.getInstnce().getErrorMessage(errorMsgKey);
    	else
    		return null;
    }

	public int getHttpStatusCode() {
		return httpStatusCode;
	}
	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}
}
