/*
 * Backs a DataControllerRequest with in-memory data instead of a servlet request.
 * updateOriginalRequest turns a map into single- or multi-valued parameters and a list of files.
 * The constructors add headers, remote address and cookies. A session is created on first request
 * and kept, attributes stay in a local map, and clone copies each collection into a new instance.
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
	 * Null until updateOriginalRequest receives a non-null map; lookups below assume it has been
	 * set.
	 */
	private HashMap<String, String[]> paramMap_ = null;
	private final HashMap<String, Object> attrMap_ = new HashMap<String, Object>(0);
	private final List<File> files = new ArrayList<File>(0);
	private Map<String, Object> headerMap = null;
	private final String remoteAddr;

	@Override
	public void updateOriginalRequest(Map<String, Object> map) {
		if (map == null) {
			return;
		}
		// Each call starts a fresh parameter map, while files found in the map are appended to the
		// existing list.
		paramMap_ = new HashMap<String, String[]>(map.size());
		for (String key : map.keySet()) {
			Object value = map.get(key);

			// String arrays are kept as multi-valued parameters. Strings, dates formatted by
			// MiddlewareUtils and other non-null values become one-element arrays. Null values are
			// skipped.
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

	private Session session_ = null;

	public DataControllerRequestImpl(Map<String, Object> map) {
		this(map, null);
	}

	public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap) {
		this(map, headerMap, null);
	}

	public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap, String remoteAddr) {
		this(map, headerMap, remoteAddr, null, null);
	}

	public DataControllerRequestImpl(Map<String, Object> map, Map<String, Object> headerMap, String remoteAddr,
			Cookie[] cookies, Map<String, org.apache.http.cookie.Cookie> apacheCookies) {
		super();

		updateOriginalRequest(map);
		this.headerMap = headerMap;
		this.remoteAddr = remoteAddr;

		// A non-empty client-cookie map takes precedence; servlet cookies are converted only when
		// it is null or empty.
		if (apacheCookies != null && apacheCookies.size() > 0) {
			addCookies(apacheCookies);
		} else {
			extractCookiesAndConvertToApacheCookies(cookies);
		}
	}

	@Override
	public String getParameter(String name) {
		String[] paramValues = paramMap_.get(name);
		// Multi-valued parameters yield only their first value.
		return (paramValues != null) ? paramValues[0] : null;
	}

	@Override
	public String[] getParameterValues(String name) {
		return paramMap_.get(name);
	}

	@Override
	public Iterator<String> getParameterNames() {
		return paramMap_.keySet().iterator();
	}

	@Override
	public File getUploadedFile(String name) {
		File file = null;
		for (File temp : files) {
			if (name.equals(temp.getName())) {
				file = temp;
				break;
			}
		}
		return file;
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
		return attrMap_.get(name);
	}

	@Override
	public void setAttribute(String name, Object val) {
		attrMap_.put(name, val);
	}

	@Override
	public Iterator<String> getAttributeNames() {
		return attrMap_.keySet().iterator();
	}

	@Override
	public Map getSource() {
		return paramMap_;
	}

	@Override
	public Session getSession() {
		// Created lazily and reused; the boolean overload below behaves the same whatever its
		// argument.
		if (session_ == null) {
			session_ = new SessionImpl();
		}
		return session_;
	}

	@Override
	public Session getSession(boolean b) {
		if (session_ == null) {
			session_ = new SessionImpl();
		}
		return session_;
	}

	@Override
	public void setSession(Session session) {
		session_ = session;
	}

	@Override
	public boolean containsKeyInRequestContext(String key) {
		return attrMap_.containsKey(key);
	}

	@Override
	public boolean containsKeyInRequest(String key) {
		return (paramMap_.containsKey(key));
	}

	@Override
	public Object getOriginalRequest() {
		return null;
	}

	@Override
	public String getHeader(String headerKey) {
		if (headerMap != null) {
			// Tries the exact key, then its lower-case form; e.g. "Content-Type" falls back to
			// "content-type", but a header stored in upper case is not found from a lower-case
			// key.
			if (headerMap.get(headerKey) != null) {
				return headerMap.get(headerKey).toString();
			} else if (headerMap.get(headerKey.toLowerCase()) != null) {
				return headerMap.get(headerKey.toLowerCase()).toString();
			}
		}
		return null;
	}

	@Override
	public void addRequestParam_(String k, String v) {
		// Replaces any existing values for the key with a single value.
		paramMap_.put(k, new String[] { v });
	}

	@Override
	public String getRemoteAddr() {
		return remoteAddr;
	}

	@Override
	public DataControllerRequest clone() {
		super.clone();
		// The three-argument constructor passes a null map, so the copy starts with no parameter
		// map, and one is created when the original has parameters. Collections are copied
		// shallowly and the session object is shared.
		DataControllerRequestImpl newRequest = new DataControllerRequestImpl(null, null, remoteAddr);
		if (paramMap_ != null) {
			if (newRequest.paramMap_ == null)
				newRequest.paramMap_ = new HashMap<String, String[]>();
			newRequest.paramMap_.putAll(paramMap_);
		}
		if (headerMap != null) {
			if (newRequest.headerMap == null)
				newRequest.headerMap = new HashMap<String, Object>();
			newRequest.headerMap.putAll(headerMap);
		}
		newRequest.attrMap_.putAll(attrMap_);
		newRequest.files.addAll(files);
		newRequest.cookies.putAll(cookies);
		newRequest.session_ = session_;
		return newRequest;
	}

	@Override
	public Map<String, Object> getHeaderMap() {
		if (headerMap == null)
			headerMap = new HashMap<String, Object>();
		// Returns the live map, so entries a caller adds are seen by getHeader.
		return headerMap;
	}
}
