/*
 * Holds a request built from a map instead of an HTTP call. In that map, String[] values become
 * parameter arrays, String values become one-element parameter arrays, File values join the upload
 * list, and other values are dropped. Attributes sit in a private map. The session is either
 * created lazily as a SessionImpl or supplied through setSession. No original request, header or
 * remote address exists, so those accessors return null.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.SessionImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the DataControllerRequest Interface
 * backed by a map of parameters and a list of uploaded files instead of an HTTP request.
 */
public class DataControllerRequestImpl implements DataControllerRequest {
	
	/**
	 * Stays null until updateOriginalRequest gets a non-null map, and the parameter accessors and
	 * addRequestParam_ need it set.
	 */
	private HashMap<String, String[]> paramMap_ = null;
	private HashMap<String, Object> attrMap_ = new HashMap<String, Object>(0);
	private List<File> files = new ArrayList<File>(0);
	private Session session_ = null;
	
	/**
	 * Rebuilds the parameter map from the given map: String[] and String values become
	 * parameters, File values are added to the uploaded files.
	 */
	public void updateOriginalRequest(HashMap<String, Object> map) {

		//Construct the param map
		if(map == null)
			return;
		// Each call replaces the whole parameter map, while files keeps the files from earlier
		// calls and appends to them.
		paramMap_ = new HashMap<String, String[]>(map.size());

		for(String key:map.keySet()){
			Object value = map.get(key);
			// Every key in map is distinct, so a String value always reaches addRequestParam_ with
			// no existing entry and becomes a one-element array.
			if(value instanceof String[])
				paramMap_.put(key, (String[])value);
			else if(value instanceof String)
				addRequestParam_(key, (String)value);
			else if(value instanceof File)
				files.add((File)value);
		}
	}
	
	/**
	 * Class Constructor
	 * 
	 * @param 		map		HashMap of parameters
	 */
	public DataControllerRequestImpl(HashMap<String, Object> map){
		updateOriginalRequest(map);
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getParameter(java.lang.String)
	 */
	public String getParameter(String name) {
		
		String[] paramValues = paramMap_.get(name);
		// Only the first value of a multi-valued parameter is returned.
		return (paramValues != null)?paramValues[0]:null;
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getParameterValues(java.lang.String)
	 */
	public String[] getParameterValues(String name) {
		return paramMap_.get(name);
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getParameterNames()
	 */
	public Iterator<String> getParameterNames() {
		return paramMap_.keySet().iterator();
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getUploadedFile(java.lang.String)
	 */
	public File getUploadedFile(String name) {

		for(File file:files){
			// Returns the first file whose File.getName equals name; name must not be null.
			if(name.equals(file.getName()))
				return file;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getUploadedFileNames()
	 */
	public String[] getUploadedFileNames() {

		// An empty file list gives an empty array, not null.
		String[] fileNames = new String[files.size()];
		int i = 0;
		for(File file:files){
			fileNames[i++] = file.getName();
		}
		return fileNames;
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getUploadedFiles()
	 */
	public File[] getUploadedFiles() {
		return files.toArray(new File[files.size()]);
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		return attrMap_.get(name);
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object val) {
		attrMap_.put(name, val);
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getAttributeNames()
	 */
	public Iterator<String> getAttributeNames() {
		return attrMap_.keySet().iterator();
	}


	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getSource()
	 */
	public Map getSource() {
		// Returns the live map, so changes made through it are seen by this request.
		return paramMap_;
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getSession()
	 */
	public Session getSession() {
		// The session is created on first use, and every later call returns that same object.
		if(session_ == null)
			session_ = new SessionImpl();
		return session_;
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#getSession(boolean)
	 */
	public Session getSession(boolean flag) {
		// flag is ignored: a missing session is always created.
		if(session_ == null)
			session_ = new SessionImpl();
		return session_;
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#setSession(com.solvavo.middleware.session.Session)
	 */
	public void setSession(Session session) {
		session_ = session;
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#containsKeyInRequestContext(java.lang.String)
	 */
	public boolean containsKeyInRequestContext(String key) {
		return attrMap_.containsKey(key);
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#containsKeyInRequest(java.lang.String)
	 */
	public boolean containsKeyInRequest(String key) {
		// Tests key presence, so a key mapped to a null array still counts.
		return paramMap_.containsKey(key);
	}

	public Object getOriginalRequest() {
		return null;
	}

	public String getHeader(String headerKey) {
		return null;
	}

	public void addRequestParam_(String key, String value) {
		
		// Appends to the existing values. For example, ["a"] plus "b" becomes a new array of
		// length 2: "a" is copied in, then "b" goes in the last slot.
		if(paramMap_.get(key) != null){
			String[] values = new String[paramMap_.get(key).length + 1];
			System.arraycopy(paramMap_.get(key), 0, values, 0, values.length - 1);
			values[values.length - 1 ] = value;
			paramMap_.put(key, values);
		}
		else{
			paramMap_.put(key, new String[]{value});
		}
	}

	public String getRemoteAddr() {
		return null;
	}

	public DataControllerRequest clone() {
		// Passing null leaves the copy's parameter map null until it is copied below. The
		// parameter map is a new HashMap that shares the same arrays. session_ is not copied, so
		// the clone makes its own SessionImpl when first asked.
		DataControllerRequestImpl newRequest = new DataControllerRequestImpl(null);
		if(paramMap_ != null)
			newRequest.paramMap_ = new HashMap<String, String[]>(paramMap_);
		newRequest.attrMap_.putAll(attrMap_);
		newRequest.files.addAll(files);
		return newRequest;
	}

}
