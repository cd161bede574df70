package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestListener;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.SessionImpl;
import com.solvavo.middleware.utilities.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Request backed by in-memory maps rather than a live servlet request. Every parameter is stored
 * as a String array, and getParameter returns the first element.
 */
public class DataControllerRequestImpl extends AbstractDataControllerRequestImpl {
    private final List<File> files = new ArrayList<>();
    private final String remoteAddress;
    private Map<String, String[]> paramMap;
    private Map<String, Object> headerMap;
    private final DataControllerRequestListener listener;
    private String queryString;
    private HttpServletRequest request;

    /**
     * Parameters serve only in relevant context.
     * 
     * @param map
     */
    public DataControllerRequestImpl(Map<String, Object> map) {
	this(map, null);
    }

    /**
     * Parameters serve only in relevant context.
     * 
     * @param map
     * @param headerMap
     */
    public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap) {
	this(map, headerMap, null);
    }

    /**
     * Parameters serve only in relevant context.
     * 
     * @param map
     * @param headerMap
     * @param remoteAddress
     */
    public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap, String remoteAddress) {
	this(map, headerMap, remoteAddress, null, null);
    }

    /**
     * Parameters serve only in relevant context.
     * 
     * @param map
     * @param headerMap
     * @param remoteAddress
     * @param listener
     * @param queryString
     */
    public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap, String remoteAddress,
	    DataControllerRequestListener listener, String queryString) {
	this(map, headerMap, remoteAddress, null, null, listener, queryString);
    }

    /***
     * All parameters may not be required in all calling contexts. List of
     * cookies can be passed as either array of Cookie or the map of
     * http-components cookies. If a non-empty map is passed, it is used.
     * 
     * @param map
     * @param headerMap
     * @param remoteAddress
     * @param cookies
     * @param apacheCookies
     * @param listener
     * @param queryString
     * @param request
     */
    public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap, String remoteAddress,
	    javax.servlet.http.Cookie[] cookies, Map<String, org.apache.http.cookie.Cookie> apacheCookies,
	    DataControllerRequestListener listener, String queryString, HttpServletRequest request) {
	// updateOriginalRequest must run before any parameter access. A null map leaves paramMap null,
	// and then getParameter, getParameterNames and containsKeyInRequest throw
	// NullPointerException.
	super();
	updateOriginalRequest(map);
	this.headerMap = headerMap;
	this.remoteAddress = remoteAddress;
	// A non-empty apache cookie map takes precedence. The servlet cookie array is only used when
	// the map is null or empty.
	if (apacheCookies != null && !apacheCookies.isEmpty()) {
	    addCookies(apacheCookies);
	} else {
	    extractCookiesAndConvertToApacheCookies(cookies);
	}
	this.listener = listener;
	this.queryString = queryString;
	this.request = request;
    }

    /***
     * All parameters may not be required in all calling contexts. List of
     * cookies can be passed as either array of Cookie or the map of
     * http-components cookies. If a non-empty map is passed, it is used.
     * 
     * @param map
     * @param headerMap
     * @param remoteAddress
     * @param cookies
     * @param apacheCookies
     * @param listener
     * @param queryString
     */
    public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap, String remoteAddress,
	    javax.servlet.http.Cookie[] cookies, Map<String, org.apache.http.cookie.Cookie> apacheCookies,
	    DataControllerRequestListener listener, String queryString) {
	this(map, headerMap, remoteAddress, cookies, apacheCookies, listener, queryString, null);
    }

    /***
     * This will address any updates to the paramMap.
     * 
     * @param map
     */
    @Override
    public void updateOriginalRequest(Map<String, Object> map) {
	if (map == null) {
	    return;
	}

	// Each call replaces paramMap completely instead of merging, so earlier parameters are
	// dropped. Uploaded files accumulate across calls.
	paramMap = new HashMap<>(map.size());
	for (String key : map.keySet()) {
	    Object value = map.get(key);
	    if (value instanceof String[]) {
		paramMap.put(key, (String[]) value);
	    } else if (value instanceof String) {
		addRequestParam_(key, (String) value);
	    } else if (value instanceof File) {
		// File values are kept only in the files list and are not added as parameters. A lookup by
		// the same key through getParameter returns null.
		files.add((File) value);
	    } else if (value instanceof Date) {
		addRequestParam_(key, DateUtils.getFormattedDateString((Date) value));
	    } else if (value != null) {
		// Null values are skipped entirely, so their key is absent rather than mapped to null.
		addRequestParam_(key, value.toString());
	    }
	}
    }

    @Override
    public String getParameter(String name) {
	String[] paramValues = paramMap.get(name);
	return paramValues != null ? paramValues[0] : null;
    }

    public String[] getParameterValues(String name) {
	return paramMap.get(name);
    }

    @Override
    public Iterator<String> getParameterNames() {
	return paramMap.keySet().iterator();
    }

    @Override
    public java.io.File getUploadedFile(String name) {
	for (java.io.File file : files) {
	    // Files are matched by file name, not by the map key they arrived under. The first match
	    // wins, and a null name throws NullPointerException.
	    if (name.equals(file.getName())) {
		return file;
	    }
	}
	return null;
    }

    public String[] getUploadedFileNames() {
	String[] fileNames = new String[files.size()];
	int i = 0;
	for (java.io.File file : files) {
	    fileNames[i++] = file.getName();
	}
	return fileNames;
    }

    public java.io.File[] getUploadedFiles() {
	return files.toArray(new java.io.File[files.size()]);
    }

    public Map<String, String[]> getSource() {
	return paramMap;
    }

    @Override
    public Session getSession(boolean createNewIfNotExist) {
	// The createNewIfNotExist flag is ignored. A session is always created when none exists.
	if (getExistingSession() == null) {
	    setSession(
		    listener != null ? new SessionImpl(listener.getSessionAttributeListener()) : new SessionImpl());
	}
	return getExistingSession();
    }

    @Override
    public boolean containsKeyInRequest(String key) {
	return paramMap.containsKey(key);
    }

    @Override
    public Object getOriginalRequest() {
	return this.request;
    }

    @Override
    @SuppressWarnings("squid:S2447")
    public String getHeader(String headerKey) {
	if (headerMap != null) {
	    // Tries the exact key first, then its lower-cased form. A lookup for "Content-Type"
	    // therefore also finds "content-type".
	    if (headerMap.get(headerKey) != null) {
		return headerMap.get(headerKey).toString();
	    } else if (headerMap.get(headerKey.toLowerCase()) != null) {
		return headerMap.get(headerKey.toLowerCase()).toString();
	    }
	}

	return null;
    }

    @Override
    public void addRequestParam_(String key, String value) {
	paramMap.put(key, new String[] { value });
    }

    @Override
    public String getRemoteAddr() {
	return remoteAddress;
    }

    @Override
    public DataControllerRequest clone() {
	// The copied maps are shallow, so String[] values and the session are shared with this
	// instance. The listener and the original servlet request are not carried over to the clone.
	DataControllerRequestImpl newRequest = new DataControllerRequestImpl(null, null, remoteAddress);
	if (paramMap != null) {
	    newRequest.paramMap = new HashMap<>(paramMap);
	}
	if (headerMap != null) {
	    newRequest.headerMap = new HashMap<>(headerMap);
	}
	newRequest.getAttributesMap().putAll(getAttributesMap());
	newRequest.files.addAll(files);
	newRequest.getCookies().putAll(getCookies());
	newRequest.setSession(getExistingSession());
	newRequest.queryString = queryString;
	return newRequest;
    }

    @Override
    public Map<String, Object> getHeaderMap() {
	// The header map is created lazily, so callers can add headers to the returned map even when
	// none were supplied.
	if (headerMap == null) {
	    headerMap = new HashMap<>();
	}
	return headerMap;
    }

    @Override
    public String getQueryString() {
	return queryString;
    }
}
