package com.solvavo.middleware.common;

/**
 * The constant names are the upper-case method names that getHttpMethod compares against.
 */
public enum HttpMethods {
	GET, POST, PUT, DELETE, PATCH, OPTIONS, TRACE, CONNECT, HEAD;
	
	/**
	 * Case-insensitive lookup, so "get" maps to GET; unknown or null input returns null rather
	 * than throwing.
	 */
	public static HttpMethods getHttpMethod(String httpmethod) {
		for(HttpMethods method:HttpMethods.values()) {
			if(method.name().equalsIgnoreCase(httpmethod)) {
				return method;
			}
		}
		return null;
	}
	
	/**
	 * Compares ignoring case; a null argument returns false.
	 */
	public boolean nameEquals(String opertionType) {
		return name().equalsIgnoreCase(opertionType);
	}
}
