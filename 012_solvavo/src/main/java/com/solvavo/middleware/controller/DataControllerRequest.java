/*
 * Defines the request view that controller code reads: parameters, attributes, uploaded files,
 * session, headers, cookies and remote address. It is implemented both over a live servlet request
 * and over a plain map of values. Implementations can clone themselves and build a ServicesManager
 * from their own parameters and attributes.
 */
package com.solvavo.middleware.controller;

import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.session.Session;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public interface DataControllerRequest extends Cloneable {
	
	/**
	 * Replaces the parameter set from a map; the HTTP-backed implementation ignores it.
	 */
	public void updateOriginalRequest(Map<String, Object> map);

	public String getParameter(String name);

	public String[] getParameterValues(String name);

	public Object getAttribute(String name);

	public void setAttribute(String name, Object val);

	public Iterator<String> getAttributeNames();

	public Iterator<String> getParameterNames();

	public String[] getUploadedFileNames();

	public File getUploadedFile(String name);
	
	public File[] getUploadedFiles();

	public Session getSession();

	public Session getSession(boolean param);

	public void setSession(Session session);

	public boolean containsKeyInRequestContext(String key);

	public boolean containsKeyInRequest(String key);

	public Map getSource();

	@Deprecated
	public Object getOriginalRequest();
	
	public String getHeader(String headerKey);

	public Map<String, Object> getHeaderMap();

	public String getRemoteAddr();
	
	public Map<String, Cookie> getCookies();

	public DataControllerRequest clone();
	
	/**
	 * Adds or overrides a single-valued parameter, which later getParameter calls then return.
	 */
	public void addRequestParam_(String key, String value);
	
	ServicesManager getServicesManager() throws AppRegistryException;
}
