/*
 * Wraps a request whose parameters arrive as a Gson JsonObject and answers parameter, header,
 * cookie, file and session queries from it. The servlet-request constructor reads headers and
 * cookies from that request and then adds the headers returned by
 * consumeHeadersFromCustomProcessor; the other constructor takes them ready-made. getParameter and
 * addRequestParam_ use the same JsonObject, so added values show up in later reads. clone copies
 * that object through its JSON text so the two requests change independently.
 */
package com.solvavo.middleware.controller.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.HttpSessionImpl;
import com.solvavo.middleware.session.impl.SessionImpl;
import com.solvavo.middleware.utilities.Enumerations;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class provides a DataControllerRequest implementation
 * that provides the request data as a JSON object.
 */

public class DataControllerRequestJSONImpl extends AbstractDataControllerRequestImpl{

	protected final Map<String, Object> headerMap;
	protected final JsonObject jsonObject;
	protected Map<String, File> uploadedFilesMap;
	protected HttpServletRequest request;
	
	
	public DataControllerRequestJSONImpl(JsonObject jsonObject, HttpServletRequest request) {
		this(jsonObject,getHeaders(request), request.getCookies());
		headerMap.putAll(consumeHeadersFromCustomProcessor(request));
		this.request = request;
	}

	public DataControllerRequestJSONImpl(JsonObject jsonObject,
			Map<String, Object> headerMap, Cookie[] cookies) {
		super();
		this.headerMap = headerMap;
		// A null body becomes an empty object, so getJsonObject and every lookup built on it get a
		// non-null object.
		this.jsonObject = (jsonObject!=null)?jsonObject:new JsonObject();
		this.extractCookiesAndConvertToApacheCookies(cookies);
	}

	@Override
	public String getParameter(String key) {
		JsonElement element = getJsonElementByName(key);
		if(element != null) {
			// Primitives come back as their plain value, so {"a":5} gives "5" and {"a":"x"} gives
			// x without quotes; arrays and objects come back as JSON text, so {"a":[1,2]} gives
			// "[1,2]", and an explicit JSON null gives the text "null".
			return element.isJsonPrimitive() ? element.getAsString() : element.toString();
		}
		return null;
	}

	public String[] getParameterValues(String key) {
		return null;
	}

	@Override
	public Iterator<String> getParameterNames() {
		final Set<String> parameterNameSet = new HashSet<String>();
		JsonObject jsonObject = getJsonObject();
		if(jsonObject !=null) {
			jsonObject.entrySet().forEach(entry -> parameterNameSet.add(entry.getKey()));
		}
		return parameterNameSet.iterator();
	}

	public String[] getUploadedFileNames() {
		return uploadedFilesMap == null ? null : uploadedFilesMap.keySet().toArray(new String[0]);
	}

	@Override
	public File getUploadedFile(String key) {
		// The three file accessors return null, not an empty result, while uploadedFilesMap is
		// unset.
		return uploadedFilesMap == null ? null : uploadedFilesMap.get(key);
	}

	public File[] getUploadedFiles() {
		return uploadedFilesMap == null ? null : uploadedFilesMap.values().toArray(new File[0]);
	}

	@Override
	public Session getSession(boolean createNewIfNotExist) {
		HttpSession httpSession = request.getSession(createNewIfNotExist);
		// Each call builds a new wrapper and replaces the stored session; when no HttpSession
		// exists and none is created, the result is a standalone SessionImpl.
		this.session = httpSession == null ? new SessionImpl() : new HttpSessionImpl(httpSession);
		return session;
	}

	@Override
	public boolean containsKeyInRequest(String key) {
		return getJsonObject().has(key);
	}

	public Map<String, String[]> getSource() {
		return null;
	}

	@Override
	public Object getOriginalRequest() {
		return request;
	}

	@Override
	public String getHeader(String headerKey) {
		if(this.headerMap != null) {
			if(this.headerMap.get(headerKey)!=null){
				return this.headerMap.get(headerKey).toString();
			}else if(this.headerMap.get(headerKey.toLowerCase())!=null){
				return this.headerMap.get(headerKey.toLowerCase()).toString();
			}
		} 
		return null;		
	}
	
	
	@Override
	public Map<String, Object> getHeaderMap() {
		return this.headerMap;
	}
	
	@Override
	public void addRequestParam_(String key, String data) {
		// addProperty replaces any existing member with the same key, so the new value is the only
		// one seen afterwards.
		getJsonObject().addProperty(key, data);	
	}
	
	
	@Override
	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}
	
	
	@Override
	public String toString() {
		return String.format("%s [headerMap=%s, jsonObject=%s, session=%s, attributesMap=%s]",
				getClass().getSimpleName(), headerMap, getJsonObject(), session, attributesMap);
	}

	/* Creates a deep copy clone of this object.
	 * (non-Javadoc)
	 * @see com.solvavo.middleware.controller.DataControllerRequest#clone()
	 */
	@Override
	public DataControllerRequest clone() {
		JsonObject copyObj = (JsonObject)new JsonParser().parse(this.getJsonObject().toString());
		DataControllerRequestJSONImpl newInstance = this.request != null
				? new DataControllerRequestJSONImpl(copyObj, this.request)
				: new DataControllerRequestJSONImpl(copyObj, new HashMap<String, Object>(), new Cookie[0]);
		// Copying after construction lets this instance's headers override those re-read from the
		// servlet request. The session is not carried over.
		if (this.headerMap != null) {
			newInstance.headerMap.putAll(this.headerMap);
		}
		newInstance.attributesMap.putAll(this.attributesMap);
		newInstance.cookies.putAll(this.cookies);
		return newInstance;
	}

	public JsonObject getJsonObject() {
		return this.jsonObject;
	}

	protected JsonElement getJsonElementByName(String paramName) {
		return getJsonObject().get(paramName);
	}
	
	private static Map<String, Object> getHeaders(HttpServletRequest paramRequest) {
		return Enumerations.toMap(paramRequest.getHeaderNames(), paramRequest::getHeader);
	}
}
