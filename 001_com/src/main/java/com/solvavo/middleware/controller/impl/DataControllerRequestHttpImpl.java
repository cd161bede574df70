/*
 * Adapts a servlet request to DataControllerRequest and layers in-memory overrides on top of it.
 * Parameters passed to the constructor or added later sit in additionalParams and win over servlet
 * parameters in every lookup. Headers parsed from the "httpheaders" parameter win over servlet
 * headers in getHeader. Attributes live only in this object's own map. Uploaded files are
 * available only when the wrapped request is a KHttpServletRequestWrapper; otherwise the file
 * methods return null.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.HttpSessionImpl;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * {@link DataControllerRequest} implementation wrapping {@link HttpServletRequest}
 */
public class DataControllerRequestHttpImpl extends AbstractDataControllerRequestImpl {
	private final HttpServletRequest request;
	/**
	 * Request-scoped attributes held by this object alone; the servlet request's own attributes
	 * are not read or written here.
	 */
	private final Map<String, Object> attributesMap = new HashMap<>(0);
	/**
	 * Header overrides from "httpheaders"; the case-insensitive order lets getHeader("accept")
	 * find a key stored as "Accept".
	 */
	private final Map<String, String> headersMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); 
	/**
	 * Parameters that override the servlet's, filled from the constructor map, addRequestParam_
	 * and clone.
	 */
	private Map<String, String> additionalParams = new HashMap<>(0);
	
	public DataControllerRequestHttpImpl(HttpServletRequest request, Map<String, String> requestParams) {
		this.request = request;
		if (requestParams != null) {
			// The caller's entries are copied, so later changes to that map do not reach this
			// request.
			this.additionalParams.putAll(requestParams); 
		}
		// Headers can be passed under "httpheaders" as {key1=value1, key2=value2}
		extractHeaders(additionalParams != null ? additionalParams.get("httpheaders") : null);
		// Cookies are read here from the servlet request; clone runs this again and then puts the
		// copied cookie map over the result.
		extractCookiesAndConvertToApacheCookies(request.getCookies());
	}

	@Override
	public void updateOriginalRequest(Map<String, Object> map) {

	}
	
	@Override
	public String getParameter(final String name) {
		String paramValue = additionalParams != null ? additionalParams.get(name) : null;
		// An override of any value, even an empty string, hides the servlet parameter; only a
		// missing key falls through to request.getParameter.
		return paramValue == null ? request.getParameter(name) : paramValue;
	}

	@Override
	public String[] getParameterValues(final String name) {
		String paramValue = additionalParams != null ? additionalParams.get(name) : null;
		// An overridden name yields a one-element array, so a multi-valued servlet parameter of
		// the same name is hidden entirely.
		return paramValue == null ? request.getParameterValues(name) : new String[] {paramValue};
	}

	@Override
	public Iterator<String> getParameterNames() {

		// The set removes duplicates, so a name present in both sources appears once; iteration
		// order is unspecified.
		final Set<String> paramNames = new HashSet<String>();
		
		final Map<String, String[]> map = request.getParameterMap();
		if (map != null) {
			paramNames.addAll(map.keySet());
		}
		if (additionalParams != null) {
			paramNames.addAll(additionalParams.keySet());
		}
		return paramNames.iterator();
	}

	@Override
	public File getUploadedFile(final String name) {
	
		if(name == null) {
			return null;
		}
		
		if(request instanceof KHttpServletRequestWrapper) {
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper)request;
			List<File> files = krequest.getUploadedFiles();
			for (File file : files) {
				// Matches on File.getName, the last name in the path, and returns the first file
				// whose name is equal.
				if(name.equals(file.getName())) {
					return file;
				}
			}
		
		}
		return null;
	}

	@Override
	public String[] getUploadedFileNames() {
		if(request instanceof KHttpServletRequestWrapper) {
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper)request;
			List<File> files = krequest.getUploadedFiles();
			String[] fileNames = new String[files.size()];
			int i = 0;
			for (File file : files) {
				fileNames[i++] = file.getName();
			}
			return fileNames;
		
		}
		
		// A plain servlet request yields null rather than an empty array.
		return null;
	}
	
	@Override
	public File[] getUploadedFiles() {
		if(request instanceof KHttpServletRequestWrapper) {
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper)request;
			List<File> files = krequest.getUploadedFiles();
			return files.toArray(new File[files.size()]);
		}
		return null;
	}

	@Override
	public Object getAttribute(final String name) {
		return attributesMap.get(name);
	}

	@Override
	public void setAttribute(final String name, final Object val) {
		attributesMap.put(name, val);
	}

	@Override
	public Iterator<String> getAttributeNames() {
		return attributesMap.keySet().iterator();
	}

	@Override
	public Map<String, String[]> getSource() {
		// Only the servlet parameters; overrides in additionalParams are not part of this map.
		return request.getParameterMap();
	}
	
	@Override
	public Session getSession() {
		return getSession(true);
	}
	
	@Override
	public Session getSession(boolean flag) {
		HttpSession session = request.getSession(flag);
		// A new HttpSessionImpl wrapper is built on every call, so two calls return distinct
		// wrappers around one HttpSession.
		return session != null ? new HttpSessionImpl(session) : null;
	}
	
	@Override
	public boolean containsKeyInRequestContext(
			String key) {
		return attributesMap.containsKey(key);
	}

	@Override
	public boolean containsKeyInRequest(
			String key) {
		// Goes through getParameter, so a key counts when it is present in either the overrides or
		// the servlet parameters.
		return getParameter(key) != null ? true : false;
	}

	@Override
	public void setSession(Session session) {
		// HttpSession is available by default. 
		throw new RuntimeException("Not Required for HTTP Request");
	}

	@Override
	public Object getOriginalRequest() {
		return request;
	}

	@Override
	public String getHeader(String headerKey) {
		// An override from "httpheaders" wins; only when none exists is the servlet header read.
		return headersMap.containsKey(headerKey) ? headersMap.get(headerKey) : request.getHeader(headerKey);
	}
	
	@Override
	public void addRequestParam_(String key, String value) {
		if (additionalParams == null) {
			additionalParams = new HashMap<String, String>();
		}
		// A repeated key replaces the earlier override.
		additionalParams.put(key, value);
	}

	@Override
	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}
	
	@Override
	public DataControllerRequest clone() {
		super.clone();
		// Passing null parameters avoids reparsing headers; the parsed "httpheaders" overrides
		// are copied instead.
		DataControllerRequestHttpImpl newRequest = new DataControllerRequestHttpImpl (request, null);
		newRequest.additionalParams.putAll(additionalParams);
		newRequest.headersMap.putAll(headersMap);
		newRequest.attributesMap.putAll(attributesMap);
		// The constructor above already read the servlet cookies; the stored cookies are put over
		// them, so this instance's values win for equal keys.
		newRequest.cookies.putAll(cookies);
		return newRequest;
	}

	@Override
	public Map<String, Object> getHeaderMap() {
		// Built fresh from the servlet headers only, so "httpheaders" overrides do not appear, and
		// each name keeps the single value getHeader returns.
		Map<String, Object> reqHeaderMap = new HashMap<String, Object>();
		Enumeration<?> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String key = (String) headerNames.nextElement();
			reqHeaderMap.put(key, request.getHeader(key));
		}
		return reqHeaderMap;
	}
	
	
	private Map<String, String> extractHeaders(String value) {
		if (StringUtils.isNotBlank(value)) {
			// Drops the first and last characters without checking them, expecting a wrapper such
			// as braces. Example: "{Accept=json, X-Id=7}" becomes "Accept=json, X-Id=7", splits
			// into "Accept=json" and " X-Id=7", and after trimming stores Accept→json and X-Id→7.
			value = value.substring(1,value.length()-1);
			// A comma inside a value splits it into separate pairs.
			String[] pairs = value.split(",");
			for (int i=0;i<pairs.length;i++) {
			    String pair = pairs[i];
			    pair = pair.trim();
			    if (StringUtils.isNotBlank(pair)) {
				    // Every non-blank pair must contain '='; a pair without it is
				    // skipped.
				    String[] keyValue = pair.split("=", 2);
				    if (keyValue.length == 2) {
				        headersMap.put(keyValue[0].trim(), keyValue[1].trim());
				    }
			    }
			}			
		}
		return headersMap;
	}
}
