/*
 * Wraps a servlet request so callers read parameters, headers, session and uploaded files through
 * DataControllerRequest. Parameters supplied at construction or through addRequestParam_ are
 * looked up before the servlet request's own parameters. Attributes live in a private map and are
 * never read from or written to the servlet request. Uploaded files are reachable only when the
 * wrapped request is a KHttpServletRequestWrapper; otherwise the file methods return null.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.HttpSessionImpl;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Implementation of the DataControllerRequest interface to wrap a
 * HttpServletRequest object.
 */
public class DataControllerRequestHttpImpl implements DataControllerRequest {
	
	private HttpServletRequest request_ = null;
	/**
	 * Holds one value per name, and it takes precedence over any value of the same name in
	 * request_.
	 */
	private HashMap<String, String> additionalParams_ = new HashMap<String, String>(0);
	private HashMap<String, Object> attrMap_ = new HashMap<String, Object>(0);
	
	/**
	 * Does nothing for HTTP requests.
	 */
	public void updateOriginalRequest(HashMap<String, Object> map) {
	}
	
	/**
	 * Class Constructor
	 * 
	 * @param 		request		Original HTTPRequest object
	 * @param		requestParams	Additional parameters to be set in the DataControllerRequest
	 */
	public DataControllerRequestHttpImpl(HttpServletRequest request, HashMap requestParams){
		// request_ is not checked, and nearly every accessor dereferences it.
		request_ = request;
		if(requestParams != null)
			additionalParams_.putAll(requestParams);
	}

	public String getParameter(String name) {
		
		// For example, with extras {"id":"7"} and a request carrying id=3, the result is "7"; only
		// when the extras have no value is request_ consulted.
		String paramValue = (additionalParams_ != null) ? additionalParams_.get(name) : null;
		if(paramValue == null)
			paramValue = request_.getParameter(name);

		return paramValue;
	}

	public String[] getParameterValues(String name) {
		
		String[] paramValues = null;
		String paramValue = (additionalParams_ != null) ? additionalParams_.get(name) : null;
		// A value in the extras hides every value the request has for that name and is returned as
		// a one-element array.
		if(paramValue == null)
			paramValues = request_.getParameterValues(name);
		else
			paramValues = new String[]{paramValue};
		
		return paramValues;
	}

	public Iterator<String> getParameterNames() {
		
		// Collecting into a set lists a name found in both sources once; HashSet gives no fixed
		// iteration order.
		Set<String> paramNames = new HashSet<String>();
		Map map = request_.getParameterMap();
		if(map != null)
			paramNames.addAll(map.keySet());
		if(additionalParams_ != null)
			paramNames.addAll(additionalParams_.keySet());
		
		return paramNames.iterator();
	}

	public File getUploadedFile(String name) {

		if(name == null)
			return null;
		
		/*
		 * All uploaded files are added to the HttpServletRequest parent request and hence we need to cast it to the appropriate type
		 */
		if(request_ instanceof KHttpServletRequestWrapper){
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper)request_;
			List<File> files = krequest.getUploadedFiles();
			// Returns the first file whose File.getName (the last path segment) equals name
			// exactly.
			for(File file:files){
				if(name.equals(file.getName()))
					return file;
			}
		}
		return null;
	}

	public String[] getUploadedFileNames() {

		/*
		 * All uploaded files are added to the HttpServletRequest parent request and hence we need to cast it to the appropriate type
		 */
		if(request_ instanceof KHttpServletRequestWrapper){
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper)request_;
			List<File> files = krequest.getUploadedFiles();
			// The array is sized to the list, so an empty upload list yields an empty array, while
			// a request of any other type yields null below.
			String[] fileNames = new String[files.size()];
			int i = 0;
			for(File file:files){
				fileNames[i++] = file.getName();
			}
			return fileNames;
		}
		return null;
	}

	public File[] getUploadedFiles() {
		
		/*
		 * All uploaded files are added to the HttpServletRequest parent request and hence we need to cast it to the appropriate type
		 */
		if(request_ instanceof KHttpServletRequestWrapper){
			KHttpServletRequestWrapper krequest = (KHttpServletRequestWrapper)request_;
			List<File> files = krequest.getUploadedFiles();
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


	public Map getSource() {
		// Only the servlet request's parameter map is returned; names added through
		// additionalParams_ are not in it.
		return request_.getParameterMap();
	}

	public Session getSession() {
		
		HttpSession ses = request_.getSession();
		if(ses == null)
			return null;
		// Each call returns a new HttpSessionImpl around the servlet session.
		return new HttpSessionImpl(ses);
	}

	public Session getSession(boolean flag) {
		
		// With flag false the servlet API returns null when no session exists, and that null is
		// passed on.
		HttpSession ses = request_.getSession(flag);
		if(ses == null)
			return null;
		return new HttpSessionImpl(ses);
	}

	public boolean containsKeyInRequestContext(String key) {
		return attrMap_.containsKey(key);
	}

	public boolean containsKeyInRequest(String key) {
		// True when either the extras or the servlet request has a value for key.
		return (getParameter(key) != null)?true:false;
	}

	public void setSession(Session session) {
		throw new RuntimeException("Not Required for HTTP Request");
	}

	public Object getOriginalRequest() {
		return request_;
	}

	public String getHeader(String headerKey) {
		return request_.getHeader(headerKey);
	}

	public void addRequestParam_(String key, String value) {
		if(additionalParams_ == null )
			additionalParams_ = new HashMap<String, String>();
		// A later call with the same key replaces the earlier extra value.
		additionalParams_.put(key, value);
	}

	public String getRemoteAddr() {
		return request_.getRemoteAddr();
	}

	public DataControllerRequest clone() {
		// The copy wraps the same servlet request; its two maps are new, but the values in them
		// are the same objects as in this request.
		DataControllerRequestHttpImpl newRequest = new DataControllerRequestHttpImpl(request_, null);
		newRequest.additionalParams_.putAll(additionalParams_);
		newRequest.attrMap_.putAll(attrMap_);
		return newRequest;
	}
}
