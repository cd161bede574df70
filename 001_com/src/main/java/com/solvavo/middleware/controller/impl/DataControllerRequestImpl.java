/*
 * Implements DataControllerRequest without a servlet request, working from plain maps supplied by
 * the caller. Each constructor delegates down to the seven-argument one. That constructor sorts
 * the input map through updateOriginalRequest into string-array parameters and a list of files. It
 * keeps the header map, address, listener and query string, and loads cookies. The session is
 * created lazily on first use and is shared with clones.
 */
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

import javax.servlet.http.Cookie;

/**
 * {@link DataControllerRequest} implementation wrapping a Map of request attributes
 */
public class DataControllerRequestImpl extends AbstractDataControllerRequestImpl {
	private final Map<String, Object> attributeMap = new HashMap<>(0);
	private final List<File> files = new ArrayList<>(0);
	private final String remoteAddress;
	/**
	 * Parameter name to values; stays null when the constructor receives a null map, and each
	 * updateOriginalRequest call replaces it wholesale.
	 */
	private Map<String, String[]> paramMap;
	/**
	 * The caller's map is kept by reference, not copied, so getHeaderMap hands back that same map.
	 */
	private Map<String, Object> headerMap;
	/**
	 * Created lazily by getSession or set through setSession; clone shares the same object.
	 */
	private Session session;
	private DataControllerRequestListener listener;
	
	private String queryString;

	public DataControllerRequestImpl(Map<String, Object> map) {
		this(map, null);
	}

	public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap) {
		this(map, headerMap, null);
	}
	
	/**
	 * Create a DataControllerRequest Implementation for given remote address. Expects a map of {@link Object}'s mapped to specific keys.
	 * Accepted object's as values of map should be any of String[], String, File and Date.
	 * Other data types will be converted to String.
	 * 
	 * @param map of attributes to be set to request.
	 */
	public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap, String remoteAddress) {

		this(map, headerMap, remoteAddress, null, null);
	}
	
	public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap, String remoteAddress, DataControllerRequestListener requestListener, String queryString) {
		this(map, headerMap, remoteAddress, null, null, requestListener, queryString);
	}
	
	public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap, String remoteAddress, Cookie[] cookies, Map<String, org.apache.http.cookie.Cookie> apacheCookies, DataControllerRequestListener requestListener, String queryString) {
		updateOriginalRequest(map);
		this.headerMap = headerMap;
		this.remoteAddress = remoteAddress;
		// A non-empty apache cookie map takes precedence; servlet cookies are converted only when
		// that map is null or empty.
		if (apacheCookies != null && !apacheCookies.isEmpty()) {
			addCookies(apacheCookies);
		} else {
			extractCookiesAndConvertToApacheCookies(cookies);
		}
		this.listener = requestListener;
		this.queryString = queryString;
	}

	@Override
	public void updateOriginalRequest(Map<String, Object> map) {
		if(map == null) {
			return;
		}
		// Assigned before the loop because addRequestParam_ writes into this map; earlier
		// parameters are dropped, but files added by earlier calls stay in the list.
		this.paramMap = new HashMap<>(map.size());
		// Example: {a="x", b=["1","2"], n=5} gives a→["x"], b→["1","2"], n→["5"]; a File value
		// goes to the file list and its key is discarded, and null values are skipped.
		for (final String key : map.keySet()) {
			Object value = map.get(key);
			if (value instanceof String[]) {
				this.paramMap.put(key, (String[]) value);
			} else if (value instanceof String) {
				this.addRequestParam_(key, (String) value);
			} else if (value instanceof File) {
				this.files.add((File) value);
			} else if (value instanceof Date) {
				// Dates are stored as formatted text, so getParameter returns a string, not the
				// Date.
				this.addRequestParam_(key, MiddlewareUtils.getFormattedDateString((Date) value));
			} else if (value != null){
				this.addRequestParam_(key, value.toString());
			}
		}		
	}
	
	@Override
	public String getParameter(String name) {
		String[] paramValues = paramMap.get(name);
		// Only the first value of a multi-valued parameter is returned.
		return paramValues != null ? paramValues[0] : null;
	}
	
	@Override
	public String[] getParameterValues(String name) {
		return paramMap.get(name);
	}

	@Override
	public Iterator<String> getParameterNames() {
		return this.paramMap.keySet().iterator();
	}
	
	@Override
	public File getUploadedFile(String name) {
		for (File file : files) {
			// Matches on the file's own name, not on the map key it arrived under.
			if(name.equals(file.getName())) {
				return file;
			}
		}		
		return null;
	}

	@Override
	public String[] getUploadedFileNames() {
		String[] fileNames = new String[files.size()];
		int i = 0;
		for (File file : files) {
			fileNames[i++] = file.getName();
		}
		return fileNames;
	}
	
	@Override
	public File[] getUploadedFiles() {
		return files.toArray(new File[files.size()]);
	}
	
	@Override
	public Object getAttribute(String name) {
		return attributeMap.get(name);
	}
	
	@Override
	public void setAttribute(String name, Object val) {
		attributeMap.put(name, val);
	}
	
	@Override
	public Iterator<String> getAttributeNames() {
		return attributeMap.keySet().iterator();
	}
	
	@Override
	public Map<String, String[]> getSource() {
		return paramMap;
	}
	
	@Override
	public Session getSession() {
		return getSession(true);
	}
	
	@Override
	public Session getSession(boolean flag) {
		// The flag is ignored: a session is created on the first call, with the listener's session
		// listener when a listener was given, and reused afterwards.
		if (this.session == null) {
			this.session = this.listener != null ? new SessionImpl(this.listener.getSessionListener()) : new SessionImpl(); 
		}
		return this.session;
	}
	
	@Override
	public void setSession(Session session) {
		this.session = session;
	}

	@Override
	public boolean containsKeyInRequestContext(
			String key) {
		return attributeMap.containsKey(key);
	}

	@Override
	public boolean containsKeyInRequest(
			String key) {
		return paramMap.containsKey(key);
	}

	@Override
	public Object getOriginalRequest() {
		return null;
	}

	@Override
	public String getHeader(String headerKey) {
		if (headerMap != null) {
			// Tries the exact key, then its lower-cased form; "Content-Type" thus also finds a
			// "content-type" entry, but not one stored as "CONTENT-TYPE".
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
		// Each call replaces any earlier values for the key with a single-element array.
		this.paramMap.put(key, new String[]{value}); 
	}

	@Override
	public String getRemoteAddr() {
		return this.remoteAddress;
	}
	
	@Override
	public DataControllerRequest clone() {
		super.clone();
		// A null map leaves the new instance's paramMap null, so it is created here before
		// copying.
		DataControllerRequestImpl newRequest = new DataControllerRequestImpl(null, null, this.remoteAddress, this.listener, this.queryString);
		if (this.paramMap != null) {
			if (newRequest.paramMap == null) {
				newRequest.paramMap = new HashMap<String, String[]>();
			}
			newRequest.paramMap.putAll(this.paramMap);
		}
		if (this.headerMap != null) {
			if (newRequest.headerMap == null) {
				newRequest.headerMap = new HashMap<String, Object>();
			}
			newRequest.headerMap.putAll(this.headerMap);
		}
		// Map and list contents are copied into the clone's own containers, but the value objects
		// and the session are shared with this request.
		newRequest.attributeMap.putAll(attributeMap);
		newRequest.files.addAll(files);
		newRequest.cookies.putAll(cookies);
		newRequest.session = this.session;
		return newRequest;
	}

	@Override
	public Map<String, Object> getHeaderMap() {
		// Created on demand so callers can add headers to the returned map even when none were
		// given.
		if (this.headerMap == null) {
			this.headerMap = new HashMap<String, Object>();
		}
		return headerMap;
	}

	@Override
	public String getQueryString() {
		return this.queryString;
	}
}
