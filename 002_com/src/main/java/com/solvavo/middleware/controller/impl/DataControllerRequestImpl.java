/*
 * Standalone request built from a plain map instead of a servlet request. The constructor sorts
 * map values by type into string-array parameters, a file list or formatted strings, and stores
 * optional headers, a remote address and cookies. The shorter constructors all funnel into the
 * five-argument one. The session is created lazily per object unless a caller sets one, and
 * getOriginalRequest returns null.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerRequest;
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

public class DataControllerRequestImpl extends AbstractDataControllerRequestImpl {
	/**
	 * Stays null when the constructor gets null params; getParameter, getParameterValues,
	 * getParameterNames, containsKeyInRequest and addRequestParam_ then throw
	 * NullPointerException.
	 */
	private HashMap<String, String[]> paramMap_ = null;
	private final HashMap<String, Object> attrMap_ = new HashMap<>(0);
	private final List<File> files = new ArrayList<>(0);
	private Map<String, Object> headerMap = null;
	private final String remoteAddr;
	private Session session_ = null;

	/**
	 * Replaces paramMap_ with a fresh map on each call, dropping earlier parameters, while files
	 * keep accumulating. Strings become one-element arrays, a File goes into files and its key is
	 * dropped, a Date is formatted, any other object uses toString, and null values are skipped.
	 * For example, {"id": 5} stores "id"→["5"]. paramMap_ must exist before the loop, since
	 * addRequestParam_ writes into it.
	 */
	@Override
	public void updateOriginalRequest(HashMap<String, Object> params) {
		if (params == null) {
			return;
		}

		paramMap_ = new HashMap<String, String[]>(params.size());
		for (String key : params.keySet()) {
			Object value = params.get(key);

			if (value instanceof String[]) {
				paramMap_.put(key, (String[]) value);
			} else if (value instanceof String) {
				addRequestParam_(key, (String) value);
			} else if (value instanceof File) {
				files.add((File) value);
			} else if (value instanceof Date) {
				addRequestParam_(key, MiddlewareUtils.getFormattedDateString((Date) value));
			} else if (value != null) {
				addRequestParam_(key, value.toString());
			}
		}
	}

	public DataControllerRequestImpl(HashMap<String, Object> params) {
		this(params, null);
	}

	public DataControllerRequestImpl(HashMap<String, Object> params, HashMap<String, Object> headerMap) {
		this(params, headerMap, null);
	}

	public DataControllerRequestImpl(HashMap<String, Object> params, HashMap<String, Object> headerMap,
			String remoteAddr) {
		this(params, headerMap, remoteAddr, null, null);
	}

	/**
	 * When apacheCookies is non-empty, the servlet cookies are ignored entirely; the two sources
	 * are never merged.
	 */
	public DataControllerRequestImpl(HashMap<String, Object> params, Map<String, Object> headerMap,
			String remoteAddr, Cookie[] cookies, Map<String,org.apache.http.cookie.Cookie> apacheCookies) {
		updateOriginalRequest(params);
		this.headerMap = headerMap;
		this.remoteAddr = remoteAddr;
		if(apacheCookies != null && apacheCookies.size() > 0) {
			addCookies(apacheCookies);
		} else {
			extractCookiesAndConvertToApacheCookies(cookies);
		}
	}

	public String getParameter(String name) {
		String[] paramValues = paramMap_.get(name);
		return paramValues != null ? paramValues[0] : null;
	}

	public String[] getParameterValues(String name) {
		return paramMap_.get(name);
	}

	public Iterator<String> getParameterNames() {
		return paramMap_.keySet().iterator();
	}

	/**
	 * Compares by the last path segment and returns the first match.
	 */
	public File getUploadedFile(String name) {
		for (File file : files) {
			if (name.equals(file.getName())) {
				return file;
			}
		}
		return null;
	}

	public String[] getUploadedFileNames() {
		String[] fileNames = new String[files.size()];
		int i = 0;
		for (File file : files) {
			fileNames[i++] = file.getName();
		}
		return fileNames;
	}

	public File[] getUploadedFiles() {
		return files.toArray(new File[files.size()]);
	}

	public Object getAttribute(String name) {
		return attrMap_.get(name);
	}

	public void setAttribute(String name, Object val) {
		attrMap_.put(name, val);
	}

	public Iterator<String> getAttributeNames() {
		return attrMap_.keySet().iterator();
	}

	public Map getSource() {
		return paramMap_;
	}

	/**
	 * Both overloads ignore the flag and create a SessionImpl on first use, then return that same
	 * instance.
	 */
	public Session getSession() {
		if (session_ == null) {
			session_ = new SessionImpl();
		}
		return session_;
	}

	public Session getSession(boolean flag) {
		if (session_ == null) {
			session_ = new SessionImpl();
		}
		return session_;
	}

	public void setSession(Session session) {
		session_ = session;
	}

	@Override
	public boolean containsKeyInRequestContext(String key) {
		return attrMap_.containsKey(key);
	}

	@Override
	public boolean containsKeyInRequest(String key) {
		return paramMap_.containsKey(key);
	}

	@Override
	public Object getOriginalRequest() {
		return null;
	}

	@Override
	public String getHeader(String headerKey) {
		// Tries the exact key, then the lower-cased key, so "Content-Type" finds a header stored
		// as "content-type", but not the other way round.
		if (headerMap != null) {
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
		// Overwrites any existing values for the key with a single-element array.
		paramMap_.put(key, new String[] { value });
	}

	@Override
	public String getRemoteAddr() {
		return remoteAddr;
	}


	/**
	 * Creates a new request and copies the params, attributes, files and
	 * cookies into it. Headers, remote address and session are not copied.
	 *
	 * @return the new DataControllerRequest
	 */
	@Override
	public DataControllerRequest clone() {
		super.clone();
		// Built with null params, so the copy's paramMap_ starts null and must be allocated before
		// the copy. putAll shares the same String[] arrays between the two requests.
		DataControllerRequestImpl newRequest = new DataControllerRequestImpl(null);
		
		if (paramMap_ != null) {
			if (newRequest.paramMap_ == null) {
				newRequest.paramMap_ = new HashMap<>();
			}
			newRequest.paramMap_.putAll(paramMap_);
		}
		newRequest.attrMap_.putAll(attrMap_);
		newRequest.files.addAll(files);
		newRequest.cookies.putAll(cookies);
		return newRequest;
	}

	@Override
	public Map<String, Object> getHeaderMap() {
		// The created map is stored, so headers a caller adds to it are later seen by getHeader.
		if(headerMap == null){
			headerMap = new HashMap<String,Object>();
		}
		return headerMap;
	}
}
