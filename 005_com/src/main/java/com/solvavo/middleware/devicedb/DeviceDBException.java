package com.solvavo.middleware.devicedb;

/**
 * This class wraps the errors / exceptions thrown from
 * the device db module
 * 
 */
public class DeviceDBException extends Exception {

    private String errorCode_ = "";
    private String message_ = "";

    /**
     * 
     * @param errorCode
     *            the error code or exception identifier
     * @param message
     *            the message associated with the error
     */
    public DeviceDBException(String errorCode, String message) {
	errorCode_ = errorCode;
	message_ = message;
    }

    /**
     * Get the error message
     */
    @Override
    public String getMessage() {
	return message_;
    }

    public String getErrorCode() {
	return errorCode_;
    }



}
