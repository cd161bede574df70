/*
 * Checked registry error carrying a code string alongside its message; getMessage returns the
 * stored message instead of the superclass one.
 */
package com.solvavo.middleware.registry;

public class AppRegistryException extends Exception {
	
	private String errorCode_="";
	private String message_="";
	
	public AppRegistryException (String errCode, String message)
	{
		errorCode_=errCode;
		message_=message;
	}
	
	@Override
	public String getMessage() {
		return message_;
	}
	
	public String getErrorCode (){
		return errorCode_;
	}
}
