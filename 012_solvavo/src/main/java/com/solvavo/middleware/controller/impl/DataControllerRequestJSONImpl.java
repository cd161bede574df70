/*
 * Adapts a parsed JSON request body to the DataControllerRequest contract. Parameters are read
 * from a JsonObject, headers from a map captured at construction, and attributes from a private
 * map held by each instance. The servlet constructor delegates to the map-based one, so header
 * copying and cookie conversion happen before the servlet request is stored. Session and
 * remote-address calls are then forwarded to that stored request. Upload, multi-value and source
 * accessors return null, and updating the original request does nothing.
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

public class DataControllerRequestJSONImpl extends AbstractDataControllerRequestImpl {

	private Map<String, Object> headerMap = null;
	private JsonObject jsonObject;
	private Session session_;
	/**
	 * Holds request-scoped attributes. clone copies these entries into the new instance's map, so
	 * later puts on either instance stay separate, although the values themselves are shared by
	 * reference.
	 */
	private final Map<String, Object> attrMap_ = new HashMap<>(0);
	
	private HttpServletRequest request_ = null;
	
	public DataControllerRequestJSONImpl(JsonObject json, Map<String, Object> headers,
			Cookie[] cookies) {
		this.headerMap = headers;

		// A null body becomes an empty object, so parameter lookup and name listing need no null
		// checks and simply find nothing.
		if (json != null)
			this.jsonObject = json;
		else
			this.jsonObject = new JsonObject();
		extractCookiesAndConvertToApacheCookies(cookies);
	}

	
	public DataControllerRequestJSONImpl(JsonObject json,
			HttpServletRequest request) {
		this(json, getHeaders(request), request.getCookies());
		request_ = request;
	}

	/**
	 * Maps each header name to the single value getHeader returns, which keeps only one value for
	 * a repeated header. A null name enumeration yields an empty map.
	 */
	private static Map<String, Object> getHeaders(HttpServletRequest request) {
		Map<String, Object> reqHeaders = new HashMap<>();
		Enumeration<?> headerNames = request.getHeaderNames();
		if (headerNames != null) {
			while (headerNames.hasMoreElements()) {
				String key = (String) headerNames.nextElement();
				reqHeaders.put(key, request.getHeader(key));
			}
		}
		return reqHeaders;
	}

	@Override
	public void updateOriginalRequest(Map<String, Object> requestParameters) {
		return;
	}

	@Override
	public String getParameter(String paramName) {
		// Primitives come back unquoted, so {"age":5} gives 5. Arrays, objects and JSON null fall
		// to toString, so {"ids":[1,2]} gives [1,2] and an explicit null gives the text null,
		// while an absent key gives Java null.
		JsonElement jsonElement = jsonObject.get(paramName);
		if(jsonElement!=null) {
			if(jsonElement.isJsonPrimitive())
				return jsonElement.getAsString();
			else
				return jsonElement.toString();
		}
		return null;
	}

	@Override
	public String[] getParameterValues(String paramName) {
		return null;
	}

	@Override
	public Object getAttribute(String key) {
		return attrMap_.get(key);
	}

	@Override
	public void setAttribute(String key, Object val) {
		attrMap_.put(key, val);
	}

	@Override
	public Iterator<String> getAttributeNames() {
		return attrMap_.keySet().iterator();
	}

	@Override
	public Iterator<String> getParameterNames() {
		// Names are copied into a new set, so the returned iterator is detached from the JSON body
		// and does not keep its key order.
		Set<String> paramNames = new HashSet<>();
		Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
		for(Map.Entry<String, JsonElement> entry : entries) {
			paramNames.add(entry.getKey());
		}
		return paramNames.iterator();
	}

	@Override
	public String[] getUploadedFileNames() {
		return null;
	}

	@Override
	public File getUploadedFile(String fieldName) {
		return null;
	}

	@Override
	public File[] getUploadedFiles() {
		return null;
	}

	@Override
	public Session getSession() {
		HttpSession ses = request_.getSession();
		if(ses == null)
			return new SessionImpl();
		else
			return new HttpSessionImpl(ses);
	}

	@Override
	public Session getSession(boolean create) {
		HttpSession ses = request_.getSession(create);
		if(ses == null)
			return new SessionImpl();
		else
			return new HttpSessionImpl(ses);
	}

	@Override
	public void setSession(Session s) {
		this.session_ = s;
		
	}

	/**
	 * Checks the attribute map, not the JSON body; containsKeyInRequest below checks the body.
	 */
	public boolean containsKeyInRequestContext(String key) {
		return attrMap_.containsKey(key);
	}
	
	public boolean containsKeyInRequest(String key) {
		return jsonObject.has(key);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map getSource() {
		return null;
	}
	
	@Override
	public Object getOriginalRequest() {
		return request_;
	}

	@Override
	public  String  getHeader(String headerKey) {
		// The exact-case key is tried first, then the lower-cased key, so asking for Content-Type
		// also finds a content-type entry. Anything else, including a null map, returns null.
		if (headerMap != null) {
			if (headerMap.get(headerKey) != null)
				return headerMap.get(headerKey).toString();
			if (headerMap.get(headerKey.toLowerCase()) != null)
				return headerMap.get(headerKey.toLowerCase()).toString();
		}
		return null;
	}

	@Override
	public Map<String, Object> getHeaderMap() {
		// The map is created lazily, so callers can always put into the returned live map.
		if (headerMap == null) {
			headerMap = new HashMap<>();
		}
		return headerMap;
	}


	@Override
	public String toString() {
		return "DataControllerRequestJSONImpl [headerMap=" + headerMap
				+ ", jsonObject=" + jsonObject.toString() + ", session_=" + session_
				+ ", attrMap_=" + attrMap_ + "]";
	}
	
	/**
	 * Adds or replaces a string property in the body, which later getParameter calls on this
	 * instance will see.
	 */
	public void addRequestParam_(String key, String value) {		
		this.jsonObject.addProperty(key, value);
	}
	
	public JsonObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	
	@Override
	public String getRemoteAddr() {
		return this.request_.getRemoteAddr();
	}

	@Override
	public DataControllerRequest clone() {
		super.clone();
		// The body is round-tripped through its JSON text to get an independent copy for the
		// clone.
		JsonObject newJsonObject = (JsonObject) new JsonParser().parse(jsonObject.toString());
		// Headers and cookies are reread from the servlet request when there is one, then overlaid
		// with this request's entries.
		DataControllerRequestJSONImpl newRequest = this.request_ != null
				? new DataControllerRequestJSONImpl(newJsonObject, this.request_)
				: new DataControllerRequestJSONImpl(newJsonObject, new HashMap<String, Object>(), new Cookie[0]);
		// putAll lets this request's headers win over same-named ones reread from the servlet
		// request. Attribute and cookie entries are then copied into the new instance in the same
		// way.
		newRequest.headerMap.putAll(this.headerMap);
		newRequest.attrMap_.putAll(this.attrMap_);
		newRequest.cookies.putAll(this.cookies);
		return newRequest;
	}
	
}
