package com.solvavo.middleware.controller;

import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Response Object for Controller object. This has to be the end result returned
 * by Invoke method in Controller
 * 
 */
public interface DataControllerResponse {
	/**
	 * These attributes belong to the response and are separate from the request's attributes.
	 */
	Object getAttribute(String attName);

	Iterator<String> getAttributeNames();

	void setAttribute(String attName, Object obj);

	/**
	 * This is the operation response
	 * @param response
	 */
	public void setResponse(String response);
	/**
	 * Returns whatever the last setResponse call stored.
	 */
	public String getResponse();
	public String getCharsetEncoding();


	/**
	 * This is the operation response charset encoding
	 * @param encoding
	 */
	public void setCharsetEncoding(String encoding);


	/**
	 * This is the setter for response status code for immediate response 
	 * @param statusCode
	 */
	public void setStatusCode(int statusCode);
	/**
	 * Status code, cookies and location only take effect when an immediate response is sent, as
	 * their setters state.
	 */
	public int getStatusCode();
	
	
	/**
	 * This is the setter for response cookies for immediate response 
	 * @param cookies
	 */
	public void setCookies(List<Cookie> cookies);
	/**
	 * Cookies use the Apache HttpClient Cookie type rather than the servlet one.
	 */
	public List<Cookie> getCookies();

	/**
	 * This is the setter for response Location for immediate response 
	 * @param location
	 */
	public void setLocation(String location);
	public String getLocation();
}
