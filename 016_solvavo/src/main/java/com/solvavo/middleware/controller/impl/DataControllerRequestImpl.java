package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestListener;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.SessionImpl;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * This class provides the implementation of the DataControllerRequest
 * interface, and provides the incoming request parameters and session object/session
 * attributes.
 */
public class DataControllerRequestImpl extends AbstractDataControllerRequestImpl{

	/**
	 * Filled by updateOriginalRequest; stays null if the constructor got a null map, and
	 * getParameter, getParameterNames and containsKeyInRequest then throw NullPointerException.
	 */
	private Map<String, String[]> paramMap;
	private Map<String, Object> headerMap;
	private final List<File> files = new ArrayList<>();
	private final String remoteAddress;
	private DataControllerRequestListener listener;
	private String queryString;
	/** The servlet request the data came from, when one was given; getOriginalRequest returns it. */
	private HttpServletRequest request;

	public DataControllerRequestImpl(Map<String, Object> map) {
		this(map, null);
	}
	
	public DataControllerRequestImpl(Map<String, Object> map,Map<String, Object> headerMap) {
		this(map, headerMap, null);
	}
	
	public DataControllerRequestImpl(Map<String, Object> map,Map<String, Object> headerMap, String remoteAddress) {
		this(map, headerMap, remoteAddress, null, null);
	}
	
	public DataControllerRequestImpl(Map<String, Object> map,Map<String, Object> headerMap, String remoteAddress,
			DataControllerRequestListener listener, String queryString) {
		this(map, headerMap, remoteAddress, null, null, listener, queryString);
	}

	public DataControllerRequestImpl(Map<String, Object> paramMap,
			Map<String, Object> headerMap, String remoteAddress,
			Cookie[] cookies, Map<String, org.apache.http.cookie.Cookie> conversionCookies,
			DataControllerRequestListener listener, String queryString) {
		super();
		// Runs before the other fields are set, so the parameter map is ready before anything else
		// reads it.
		this.updateOriginalRequest(paramMap);
		this.headerMap = headerMap;
		this.remoteAddress = remoteAddress;
		// Already converted cookies take precedence; servlet cookies are converted only when none
		// were passed in.
		if (conversionCookies != null && !conversionCookies.isEmpty()) {
			this.addCookies(conversionCookies);
		} else {
			this.extractCookiesAndConvertToApacheCookies(cookies);
		}
		this.listener = listener;
		this.queryString = queryString;
	}

	/**
	 * The same, keeping the servlet request the data came from.
	 */
	public DataControllerRequestImpl(Map<String, Object> paramMap,
			Map<String, Object> headerMap, String remoteAddress,
			Cookie[] cookies, Map<String, org.apache.http.cookie.Cookie> conversionCookies,
			DataControllerRequestListener listener, String queryString, HttpServletRequest request) {
		this(paramMap, headerMap, remoteAddress, cookies, conversionCookies, listener, queryString);
		this.request = request;
	}

	/**
	 * Rebuilds paramMap from scratch each call, dropping earlier parameters, but files keep piling
	 * up because the list is never cleared. A null map leaves the current state untouched.
	 */
	@Override
	public void updateOriginalRequest(Map<String, Object> map) {
		if(map==null) {
			return;
		}
		// The map has to exist before the loop, because addRequestParam_ writes into paramMap.
		paramMap = new HashMap<>(map.size());
		for(String key : map.keySet()) {
			Object value = map.get(key);
			// Arrays are stored as they are, without copying, so later changes by the caller show
			// through. Other values are wrapped as single-element arrays.
			if(value instanceof String[]) {
				paramMap.put(key, (String[]) value);
			}else if(value instanceof String) {
				addRequestParam_(key, (String) value);
			}else if(value instanceof File) {
				files.add((File) value);
			}else if(value instanceof Date) {
				addRequestParam_(key, MiddlewareUtils.getFormattedDateString((Date)value));
			}else if(value!=null) {
				addRequestParam_(key, value.toString());
			}
		}
	}

	/**
	 * Returns the value of a request parameter as a String, or null if the
	 * parameter does not exist.
	 * <p>
	 * You should only use this method when you are sure the parameter has only
	 * one value. If the parameter might have more than one value, use
	 * getParameterValues().
	 * <p>
	 * If you use this method with a multivalued parameter, the value returned
	 * is equal to the first value in the array returned by
	 * getParameterValues().
	 * 
	 * 
	 * @param name
	 *            a String specifying the name of the parameter
	 * 
	 * @return a String representing the single value of the parameter
	 * 
	 */
	@Override
	public String getParameter(String name) {
		String[] strVal = paramMap.get(name);
		// For an empty array stored by updateOriginalRequest this throws
		// ArrayIndexOutOfBoundsException rather than returning null.
		return (strVal != null) ? strVal[0] : null;
	}

	/**
	 * Returns an array of String objects containing all of the values the given
	 * request parameter has, or null if the parameter does not exist.
	 * <p>
	 * If the parameter has a single value, the array has a length of 1.
	 * 
	 * @param name
	 *            a String containing the name of the parameter whose value is
	 *            requested
	 * 
	 * @return an array of String objects containing the parameter's values
	 * 
	 */
	public String[] getParameterValues(String name) {
		return paramMap.get(name);
	}

	/**
	 * Returns an Iterator of String objects containing the parameter names.
	 * 
	 * 
	 */

	@Override
	public Iterator<String> getParameterNames() {
		Set<String> keys = paramMap.keySet();
		// Removing through this iterator removes the parameter from the live map.
		return keys.iterator();
	}

	/**
	 * Returns the {@link File} object for a file uploaded to the server.
	 * 
	 * 
	 */

	@Override
	public File getUploadedFile(String name) {
		// Matches on the file's own name, not on the parameter key it came in under; when names
		// repeat, the first file added wins.
		for(File file: files) {
			if(name.equals(file.getName()))
				return file;
		}
		return null;
	}

	/**
	 * Returns string array containing all file names uploaded.
	 * 
	 * 
	 */
	public String[] getUploadedFileNames() {
		String[] strUploadedFiles = new String[files.size()];
		int i=0;
		for(File file: files) {
			strUploadedFiles[i++] = file.getName();
		}
		return strUploadedFiles;
	}

	public File[] getUploadedFiles() {
		return files.toArray(new File[files.size()]);
	}

	public Map<String, String[]> getSource() {
		return paramMap;
	}

	@Override
	public Session getSession(boolean createNewIfNotExist) {
		// Created lazily and then reused whatever the flag says, so a session is always returned,
		// even when createNewIfNotExist is false.
		if (session == null) {
			session = (this.listener!=null)?
					new SessionImpl(this.listener.getSessionAttributeListener()): new SessionImpl();
		}
		return session;
	}
	
	@Override
	public boolean containsKeyInRequest(String key) {
		return paramMap.containsKey(key);
	}

	/*
	 * (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getOriginalRequest()
	 */
	@Override
	public Object getOriginalRequest() {
		return request;
	}	

	/*
	 * (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getHeader(java.lang.String)
	 */
	@Override
	public String getHeader(String headerKey) {
		if(this.headerMap != null) {
			// Tries the exact key first and then its lower-case form, so a header stored in lower
			// case is found by a mixed-case name.
			if(this.headerMap.get(headerKey)!=null){
				return this.headerMap.get(headerKey).toString();
			}else if(this.headerMap.get(headerKey.toLowerCase())!=null){
				return this.headerMap.get(headerKey.toLowerCase()).toString();
			}
		}
		return null;
	}
	
	
	
	/* 
	 * (non-Javadoc)
     * @see com.solvavo.middleware.controller.DataControllerRequest#addRequestParam_(java.lang.String, java.lang.String)
	 */
	@Override
	public void addRequestParam_(String key, String data) {
		// Replaces any earlier values for the key instead of appending to them.
		String[] value = new String[1];
		value[0] = data;
		paramMap.put(key,value);
	}

	@Override
	public String getRemoteAddr() {
		return remoteAddress;
	}
	

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#clone()
	 */
	@Override
	public DataControllerRequest clone() {
		// Null maps keep the constructor from reading parameters or cookies; the copies are filled
		// in below.
		DataControllerRequestImpl newInstance = new DataControllerRequestImpl(null, null, this.remoteAddress,
				null, null, this.listener, this.queryString, this.request);
		if(this.paramMap!=null) {
			// Shallow copy: the new map shares the same String[] arrays as the original.
			newInstance.paramMap = new HashMap<>(this.paramMap);
		}
		if(this.headerMap!=null) {
			newInstance.headerMap = new HashMap<>(this.headerMap);
		}
		newInstance.attributesMap.putAll(this.attributesMap);
		newInstance.files.addAll(this.files);
		newInstance.cookies.putAll(this.cookies);
		// The session object is shared, not copied, so changes made through either request are
		// seen by both. The listener, the query string and the servlet request are carried over.
		newInstance.session = this.session;
		return newInstance;
	}

	@Override
	public Map<String, Object> getHeaderMap() {
		// Created on demand so callers can always add headers to the map that is returned.
		if(this.headerMap == null) {
			this.headerMap = new HashMap<String, Object>();
		}
		return headerMap;
	}

	@Override
	public String getQueryString() {
		return queryString;
	}	
	
}
