package com.solvavo.middleware.controller;

import com.solvavo.middleware.session.Session;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Request object for Controller functionality. All the request params and data
 * is encapsulated in this object. Service Implementor needs to pick the request
 * params and inputs from this object
 * 
 */
public interface DataControllerRequest extends Cloneable{
	
	/**
	 * Replaces the request parameters held for the original request with the given map.
	 */
	void updateOriginalRequest(HashMap<String, Object> updatedReqParams);
	/**
	 * Returns the value of a request parameter as a String, or null if the
	 * parameter does not exist.
	 * 
	 * @param paramName
	 * @return
	 */
	String getParameter(String paramName);

	/**
	 * Returns an array of String objects containing all of the values the given
	 * request parameter has, or null if the parameter does not exist.
	 * 
	 * @param paramName
	 * @return
	 */
	String[] getParameterValues(String paramName);

	/**This method will return the attribute for a given Attributename 
	 * @param attName
	 * 
	 * @return
	 */
	Object getAttribute(String attName);
	
	/**
	 * This method will set attribute to controller request 
	 * @param attName
	 * @param obj
	 */
	void setAttribute(String attName,Object obj);
	
	/**
	 * This method will return all attributes set in controller request
	 */
	Iterator<String> getAttributeNames();
	
	/**
	 * This method will return all parameter names of controller request
	 */
	Iterator<String> getParameterNames();

	/**
	 * This method will return all uploaded file names
	 * @return string array of uploaded file names
	 */
	String[] getUploadedFileNames();

	/**
	 * This method will return the uploaded file for a given file name
	 * @return uploaded file
	 */
	File getUploadedFile(String fileName);

	/**
	 * This method will return all uploaded files
	 * @return array of uploaded files
	 */
	File[] getUploadedFiles();

    /**
     * Get the session associated with controller input object
     * @return {@link com.solvavo.middleware.session.Session}
     */
	Session getSession();
	/**
	 * The flag says whether a session may be created when none exists yet.
	 */
	Session getSession(boolean createSession);
	void setSession(Session session);
	
	/**
	 * Returns true if this key exists only in the controller context and not in the http request 
	 * @param key
	 * @return
	 */
	boolean containsKeyInRequestContext(String key);
	
	/**
	 * Returns true if this key exists only in the http request and not in the controller context
	 * @param key
	 * @return
	 */
	boolean containsKeyInRequest(String key);
	
	/**
	 * Returns the data in the request(context + http request)
	 * @return
	 */
	Map getSource();
	/**
	 * Returns the data in the original http request
	 * @return
	 */
	Object getOriginalRequest();
	
	/**
	 * Returns the header value specified in the header key 
	 * @param headerKey
	 * @return value of the header
	 */
	public String getHeader(String headerKey);
	
	/**
	 * Adds or overrides one request parameter under the given name.
	 */
	public void addRequestParam_(String request_, String value);
	
	/**
	 * returns client's IP-Address 
	 * @return String
	 */
	public String getRemoteAddr(); 
	/**
	 * Creates a shallowcopy of controller request 
	 * @return
	 */
	DataControllerRequest clone();
}
