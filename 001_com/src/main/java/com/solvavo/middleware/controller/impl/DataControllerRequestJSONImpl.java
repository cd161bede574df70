/*
 * Implements DataControllerRequest over a Gson JsonObject whose top-level members serve as the
 * request parameters. It can be built from a servlet request, which supplies headers, cookies, the
 * session and the remote address. It can also be built from a header map and cookies alone. In
 * that case getSession falls back to a locally created SessionImpl and the remote address is null.
 * Attributes are held in a private map, and the file, multi-value and source methods return null.
 */
package com.solvavo.middleware.controller.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.HttpSessionImpl;
import com.solvavo.middleware.session.impl.SessionImpl;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DataControllerRequestJSONImpl extends AbstractDataControllerRequestImpl
{

	private final Map<String, Object> attributesMap = new HashMap<>(0);
	/**
	 * May be null when the three-argument constructor receives null; getHeaderMap then creates an
	 * empty one.
	 */
	private Map<String, Object> headerMap;
	private JsonObject jsonObject;
	private Session session;
	/**
	 * Stays null unless the two-argument constructor is used.
	 */
	private HttpServletRequest request;
	
	public DataControllerRequestJSONImpl(JsonObject jsonObject, HttpServletRequest request) {
		this(jsonObject, getHeaders(request), request.getCookies());
		// Set after the delegated constructor, so the three-argument form leaves request null.
		this.request = request;
	}

	public DataControllerRequestJSONImpl(JsonObject jsonObject, Map<String, Object> headerMap, Cookie[] cookies) {
		this.headerMap = headerMap;
		// A null JSON object becomes an empty one, so parameter lookups work on an object in every
		// case.
		this.jsonObject = jsonObject != null ? jsonObject : new JsonObject();
		extractCookiesAndConvertToApacheCookies(cookies);
	}
	
	@Override
	public void updateOriginalRequest(Map<String, Object> map) {

	}

	@Override
	public String getParameter(String name)
	{
		JsonElement jsonElement = jsonObject.get(name);
		// A member holding JSON null is treated like a missing one.
		if (jsonElement != null && !jsonElement.isJsonNull())
		{
			// Primitives give their plain text, so 5 becomes "5" and a JSON string loses its
			// quotes; objects and arrays give JSON text, such as "[1,2]".
			return jsonElement.isJsonPrimitive() ? jsonElement.getAsString() : jsonElement.toString();
		}
		return null;
	}

	@Override
	public String[] getParameterValues(String name) {
		return null;
	}
	
	@Override
	public Object getAttribute(String name)
	{
		return attributesMap.get(name);
	}

	@Override
	public void setAttribute(String name, Object val)
	{
		attributesMap.put(name, val);
	}

	@Override
	public Iterator<String> getAttributeNames()
	{
		return attributesMap.keySet().iterator();
	}

	@Override
	public Iterator<String> getParameterNames()
	{
		Set<String> paramNames = new HashSet<String>();
		Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
		for (Map.Entry<String, JsonElement> entry : entries)
		{
			// Only top-level member names are listed; nested keys are not.
			paramNames.add(entry.getKey());
		}
		return paramNames.iterator();
	}

	@Override
	public String[] getUploadedFileNames()
	{
		return null;
	}

	@Override
	public File getUploadedFile(String name)
	{
		return null;
	}

	@Override
	public File[] getUploadedFiles() {
		return null;
	}


	@Override
	public Session getSession() {
		return getSession(true);
	}
	
	@Override
	public Session getSession(boolean flag) {
		if (this.session != null) {
			return this.session;
		}
		// Without a servlet request, a SessionImpl is made once and kept in the session field.
		if (request == null) {
			this.session = new SessionImpl();
			return this.session;
		}
		// The flag goes to the servlet request, and this result is not stored in the session
		// field, so each call wraps the session again.
		HttpSession session = request.getSession(flag);
		// A missing HTTP session falls back to a new SessionImpl.
		return session == null ? new SessionImpl() : new HttpSessionImpl(session);
	}
	
	@Override
	public void setSession(Session session) {
		this.session = session;
	}


	@Override
	public boolean containsKeyInRequestContext(
			String key) {
		return attributesMap.containsKey(key);
	}

	@Override
	public boolean containsKeyInRequest(
			String key) {
		// Unlike getParameter, a member holding JSON null still counts as present.
		return jsonObject.has(key);
	}

	@Override
	public Map<String, String[]> getSource()
	{
		return null;
	}

	@Override
	public Object getOriginalRequest()
	{
		return request;
	}
	
	/**
	 * Get Header by the given key, falling back to its lower-case form
	 * @param headerKey
	 * @return the header value or null
	 */
	@Override
	public String getHeader(String headerKey) {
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
	public Map<String, Object> getHeaderMap() {
		if (this.headerMap == null) {
			this.headerMap = new HashMap<String, Object>();
		}
		return headerMap;
	}
	
	@Override
	public void addRequestParam_(String key, String value) {
		// Adds the value as a JSON string, replacing any member of the same name.
		jsonObject.addProperty(key, value);
	}
	
	@Override
	public String getRemoteAddr() {
		return request != null ? request.getRemoteAddr() : null;
	}
	
	@Override
	public DataControllerRequest clone() {
		super.clone();
		// Round-trips through JSON text to get a deep copy, so changes to the clone's parameters
		// do not reach this request.
		JsonObject newJsonObject = (JsonObject) (new JsonParser().parse(jsonObject.toString()));
		// With a servlet request the clone shares it and re-reads its headers and cookies; without
		// one the clone starts from an empty header map.
		DataControllerRequestJSONImpl newRequest = this.request != null
				? new DataControllerRequestJSONImpl(newJsonObject, this.request)
				: new DataControllerRequestJSONImpl(newJsonObject, new HashMap<String, Object>(), null);
		// The two-argument constructor already loaded headers from the servlet request, if any; stored
		// headers are then added over them.
		newRequest.headerMap.putAll(headerMap);
		// Attributes and cookies are copied entry by entry; the values themselves are shared.
		newRequest.attributesMap.putAll(attributesMap);
		newRequest.cookies.putAll(cookies);
		return newRequest;
	}
	
	@Override
	public String toString()
	{
		return "DataControllerRequestJSONImpl [headerMap=" + headerMap + ", jsonObject=" + jsonObject.toString() + ", session=" + session + ", attributesMap=" + attributesMap + "]";
	}

	public JsonObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	
	private static Map<String, Object> getHeaders(HttpServletRequest request) {
		Map<String, Object> requestHeaders = new HashMap<String, Object>();
		final Enumeration<?> headerNames = request.getHeaderNames();
		// The servlet API allows getHeaderNames to return null, and that case yields an empty map.
		if (headerNames != null) {
			while (headerNames.hasMoreElements()) {
				String key = (String) headerNames.nextElement();
				// Only the value getHeader gives is kept for each name.
				requestHeaders.put(key, request.getHeader(key));
			}
		}
		return requestHeaders;
	}

}
