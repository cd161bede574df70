/*
 * Presents a servlet request through the DataControllerRequest interface, layering its own
 * parameters, headers and attributes over it. Parameters given at construction or added later hide
 * the servlet's parameters of the same name. Headers parsed from the "httpheaders" parameter hide
 * real headers, matched without regard to case. Attributes live only in this object's map. The
 * uploaded-file methods return files only when the servlet request is a
 * KHttpServletRequestWrapper, and null otherwise.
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

public class DataControllerRequestHttpImpl extends AbstractDataControllerRequestImpl{

	/**
	 * The constructor calls getCookies on this request, so passing null fails at construction.
	 */
	private HttpServletRequest request_ = null;

	/**
	 * This field is not final because addRequestParam_ rebuilds the map when it is null.
	 */
	private HashMap<String, String> additionalParams_ = new HashMap<String, String>(0);
	private final HashMap<String, Object> attrMap_ = new HashMap<>(0);

	/**
	 * Because of the case-insensitive order, a lookup for "accept" finds an entry stored as
	 * "Accept", and keys differing only in case share one entry.
	 */
	private final Map<String,String> headersMap = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);

	@Override
	public void updateOriginalRequest(Map<String, Object> params) {
		// Do Nothing
	}

	public DataControllerRequestHttpImpl(HttpServletRequest request, Map<String, String> requestParams) {
		request_ = request;
		// The entries are copied, so later changes to the caller's map do not reach this request.
		// A null map leaves the request with no extra parameters.
		if(requestParams != null)
			additionalParams_.putAll(requestParams);

		// Extract the headers passed in the "httpheaders" parameter
		extractHeaders((additionalParams_ !=null)? additionalParams_.get("httpheaders"):null);
		
		// Runs after header parsing and hands the servlet cookies to the inherited conversion.
		extractCookiesAndConvertToApacheCookies(request.getCookies());
	}

	/**
	 * Reads a value shaped like "{a=b, c=d}": the first and last characters are dropped, then it
	 * is split on commas and each pair on its first "=". A part without "=" is joined back, with
	 * its comma, onto the previous value, and a value may itself contain "=". For example
	 * "{Accept=a, b}" stores Accept to "a, b".
	 */
	private Map<String,String> extractHeaders(String value){
		// A null value or one of a single character adds nothing, and the existing map is returned
		// unchanged.
		if(value != null && value.length() > 1){
			value = value.substring(1,value.length()-1);
			final String[] pairs = value.split(",");
			String lastKey = null;
			for (int i=0;i<pairs.length;i++) {
				String pair = pairs[i];
				pair = pair.trim();
				if (pair == null || pair.length() == 0){
					continue;
				}
				final String[] keyValue = pair.split("=", 2);
				if (keyValue.length < 2) {
					if (lastKey != null) {
						// Appends the untrimmed part, so the space after the comma is kept. A part
						// without "=" that comes before any key is dropped.
						headersMap.put(lastKey, headersMap.get(lastKey) + "," + pairs[i]);
					}
					continue;
				}
				lastKey = keyValue[0].trim();
				// A repeated key overwrites its earlier value, so the last occurrence wins.
				headersMap.put(lastKey, keyValue[1].trim());
			}
		}
		return headersMap;
	}

	public String getParameter(String name) {
		// An added parameter wins even when the servlet request has the same name.
		String paramValue = (additionalParams_ != null) ? additionalParams_.get(name) : null;
		if (paramValue == null) {
			paramValue = request_.getParameter(name);
		}
		return paramValue;
	}

	public String[] getParameterValues(String name) {
		String[] paramValues = null;
		String paramValue = (additionalParams_ != null) ? additionalParams_.get(name) : null;
		if (paramValue == null) {
			paramValues = request_.getParameterValues(name);
		} else {
			// Any servlet values for this name are hidden behind the single added value.
			paramValues = new String[] {paramValue};
		}
		return paramValues;
	}

	public Iterator<String> getParameterNames() {
		// The set union lists a name found in both sources only once, in no fixed order.
		Set<String> paramNames = new HashSet<String>();
		Map map = request_.getParameterMap();
		if (map != null) {
			paramNames.addAll(map.keySet());
		}
		if (additionalParams_ != null) {
			paramNames.addAll(additionalParams_.keySet());
		}
		return paramNames.iterator();
	}

	public File getUploadedFile(String name) {
		if(name == null){
			return null;
		}
		if (request_ instanceof KHttpServletRequestWrapper) {
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request_;
			List<File> files =  krequest.getUploadedFiles();
			for(File file : files){
				// Matches on the file's name only, not its path, and returns the first match.
				if(name.equals(file.getName())){
					return file;
				}
			}
		}
		return null;
	}


	public String[] getUploadedFileNames() {
		if (request_ instanceof KHttpServletRequestWrapper) {
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request_;
			List<File> files =  krequest.getUploadedFiles();
			String[] fileNames = new String[files.size()];
			int i=0;
			for(File file : files){
				fileNames[i++] = file.getName();
			}
			return fileNames;
		}
		return null;
	}

	public File[] getUploadedFiles() {
		if (request_ instanceof KHttpServletRequestWrapper) {
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper) request_;
			List<File> files =  krequest.getUploadedFiles();
			return files.toArray(new File[files.size()]);
		}
		return null;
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

	/**
	 * Returns only the servlet's parameters, without the added ones.
	 */
	public Map getSource() {
		return request_.getParameterMap();
	}

	public Session getSession() {
		// Each call wraps the servlet session in a new HttpSessionImpl.
		HttpSession ses = request_.getSession();
		if (ses == null) {
			return null;
		}
		return new HttpSessionImpl(ses);
	}

	public Session getSession(boolean flag) {
		HttpSession ses = request_.getSession(flag);
		if (ses == null) {
			return null;
		}
		return new HttpSessionImpl(ses);
	}
	
	@Override
	public boolean containsKeyInRequestContext(String name) {
		return attrMap_.containsKey(name);
	}

	@Override
	public boolean containsKeyInRequest(String key) {
		// True if either the added parameters or the servlet request hold the key.
		return getParameter(key) != null;
	}
	
	@Override
	public void setSession(Session session) {
		throw new RuntimeException("Not Required for HTTP Request");
	}

	@Override
	public Object getOriginalRequest() {
		return request_;
	}

	@Override
	public String getHeader(String headerKey) {
		// Parsed headers take precedence over the servlet's own headers.
		if(headersMap.containsKey(headerKey)){
			return headersMap.get(headerKey);
		}
		return request_.getHeader(headerKey);
	}

	@Override
	public void addRequestParam_(String key, String value) {
		if (additionalParams_ == null) {
			additionalParams_ = new HashMap<>();
		}
		additionalParams_.put(key, value);
	}

	@Override
	public String getRemoteAddr() {
		return request_.getRemoteAddr();
	}


	/**
	 * Creates a new request over the same servlet request and copies the
	 * additional params, attributes and cookies into it.
	 *
	 * @return the new DataControllerRequest
	 */
	@Override
	public DataControllerRequest clone() {
		super.clone();
		// Passing null means the constructor parses no headers. The copies below bring over the
		// parsed headers instead. The maps are copied, but attribute values are shared with this
		// request.
		DataControllerRequestHttpImpl newRequest = new DataControllerRequestHttpImpl(request_, null);
		newRequest.additionalParams_.putAll(additionalParams_);
		newRequest.attrMap_.putAll(attrMap_);
		newRequest.headersMap.putAll(headersMap);
		// The constructor has already converted the servlet cookies again, so putAll replaces
		// entries with the same key and adds the rest.
		newRequest.cookies.putAll(cookies);
		return newRequest;
	}

	@Override
	public Map<String, Object> getHeaderMap() {
		// Built from the servlet headers only, so headers parsed from "httpheaders" are not
		// included. For a repeated header, getHeader gives its first value.
		Map<String, Object> reqHeaderMap = new HashMap<String, Object>();
		for(Enumeration<?> headerNames = request_.getHeaderNames(); headerNames.hasMoreElements(); ) {
			String key = (String) headerNames.nextElement();
			reqHeaderMap.put(key, request_.getHeader(key));
		}
		return reqHeaderMap;
	}

}
