package com.solvavo.middleware.throttle;

import com.solvavo.middleware.exceptions.MiddlewareException;

/**
 * Thrown when a request goes over a rate limit; it carries the error code and the HTTP status
 * (429, too many requests) of the response.
 */
public class ThrottleException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Error code of a throttled request. */
    public static final String DEFAULT_ERROR_CODE = MiddlewareException.OPSTATUS_THROTTLED;

    /** HTTP status of a throttled request: too many requests. */
    public static final int DEFAULT_HTTP_STATUS_CODE = MiddlewareException.THROTTLE_HTTP_STATUS;

    private final String errorCode;
    private final int httpStatusCode;

    public ThrottleException(String message) {
        this(message, DEFAULT_ERROR_CODE, DEFAULT_HTTP_STATUS_CODE);
    }

    public ThrottleException(String message, String errorCode, int httpStatusCode) {
        super(message);
        this.errorCode = errorCode;
        this.httpStatusCode = httpStatusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
