/*
 * Holds a controller response that is itself a HashMap, so attributes are simply map entries keyed
 * by name. The response body, charset, status code, cookies and redirect location are separate
 * fields that callers set and read back unchanged, except that the body is trimmed.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Implementation of the DataControllerResponse interface. 
 * 
 * This class extends java.util.HashMap and hence the user can use this object to set any number
 * of (key,value) pairs.
 */
public class DataControllerResponseImpl extends HashMap<String, Object> implements DataControllerResponse {
	
	private String responseData = null;
	private String charsetEncoding = null;
	/**
	 * Stays 0 until setStatusCode is called.
	 */
	private int statusCode = 0;
	private List<Cookie> cookies = null;
	private String location = null;
	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerResponse#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		return get(name);
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerResponse#getAttributeNames()
	 */
	public Iterator<String> getAttributeNames() {
		return keySet().iterator();
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerResponse#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object value) {
		put(name, value);
	}

	public String getCharsetEncoding() {
		return charsetEncoding;
	}

	public String getResponse() {
		return responseData;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setCharsetEncoding(String encoding) {
		charsetEncoding = encoding;
	}

	public void setResponse(String response) {
		// A null argument leaves the previous body in place; otherwise surrounding whitespace is
		// removed, so "  ok\n" is stored as "ok".
		if(response != null)
			responseData = response.trim();
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public void setCookies(List<Cookie> cookies) {
		// The given list is stored as is, so later changes to it show through getCookies.
		this.cookies = cookies;
	}
	
	public List<Cookie> getCookies() {
		return cookies;
	}

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
