/*
 * Adapts one Row of a structured request to the DataControllerRequest contract. Parameters are
 * read through the row's elements, while names are listed and added through the JsonObject the row
 * wraps. Headers live in a map captured at construction, attributes live in a per-instance map,
 * and session and remote-address calls go to the stored servlet request. The servlet constructor
 * delegates to the map-based one before storing the request. Multi-value, upload and source
 * accessors return null, and updating the original request does nothing.
 */
package com.solvavo.middleware.controller.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowElement;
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

public class DataControllerRequestRowImpl extends AbstractDataControllerRequestImpl {
	
	private Map<String, Object> headerMap = null;
	private Row row;
	private Session session;
	/**
	 * Holds per-instance attributes; clone copies the entries into the new request's own map.
	 */
	private final Map<String, Object> attrMap = new HashMap<>(0);
	private HttpServletRequest request = null;
	
	public DataControllerRequestRowImpl(Row row, Map<String, Object> headers,
			Cookie[] cookies) {
		this.headerMap = headers;
		this.row = row;
		// Cookies are passed to the inherited conversion helper. The cookies map that clone copies
		// is inherited as well.
		extractCookiesAndConvertToApacheCookies(cookies);
	}
	
	public Row getRow() {
		return row;
	}
	
	public DataControllerRequestRowImpl(Row row,
			HttpServletRequest request) {
		this(row, getHeaders(request), request.getCookies());
		this.request = request;
	}
	
	/**
	 * Builds a name-to-value header map from the servlet request; a null name enumeration gives an
	 * empty map.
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
		// Lookup goes through the row element, so both a missing element and an element without a
		// JSON value give null. Otherwise a primitive 5 gives 5, and arrays or objects are
		// returned as JSON text.
		RowElement rowElement = row.getValue(paramName);
		if(rowElement != null) {
			JsonElement jsonElement = rowElement.getJsonElement();
			if (jsonElement != null) {
				if(jsonElement.isJsonPrimitive())
					return jsonElement.getAsString();
				else
					return jsonElement.toString();
			}
		}
		return null;
	}

	@Override
	public String[] getParameterValues(String paramName) {
		return null;
	}

	@Override
	public Object getAttribute(String key) {
		return attrMap.get(key);
	}

	@Override
	public void setAttribute(String key, Object val) {
		attrMap.put(key, val);
	}

	@Override
	public Iterator<String> getAttributeNames() {
		return attrMap.keySet().iterator();
	}

	@Override
	public Iterator<String> getParameterNames() {
		Set<String> paramNames = new HashSet<>();
		// getAsJsonObject requires the row's JSON to be an object, and Gson throws
		// IllegalStateException otherwise. Names are copied into a new set so the iterator is
		// detached from the row.
		JsonObject asJsonObject = row.getJsonElement().getAsJsonObject();
		if(asJsonObject != null) {
			Set<Map.Entry<String, JsonElement>> entries = asJsonObject.entrySet();
			for(Map.Entry<String, JsonElement> entry : entries) {
				paramNames.add(entry.getKey());
			}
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
		HttpSession ses = request.getSession();
		if(ses == null)
			return new SessionImpl();
		else
			return new HttpSessionImpl(ses);
	}

	@Override
	public Session getSession(boolean create) {
		HttpSession ses = request.getSession(create);
		return (ses == null) ? (new SessionImpl()) : (new HttpSessionImpl(ses));
	}

	@Override
	public void setSession(Session s) {
		this.session = s;
	}

	@Override
	public boolean containsKeyInRequestContext(String key) {
		return attrMap.containsKey(key);
	}
	
	@Override
	public boolean containsKeyInRequest(String key) {
		// Reads the row's JSON directly, with the same object requirement as getParameterNames.
		return row.getJsonElement().getAsJsonObject().has(key);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map getSource() {
		return null;
	}

	@Override
	public Object getOriginalRequest() {
		return request;
	}
	
	@Override
	public  String  getHeader(String headerKey) {
		// The exact-case key is tried first, then the lower-cased one, so Accept also matches an
		// accept entry; a null map returns null.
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
		// The map is created lazily so callers always get a live map they can fill.
		if (headerMap == null) {
			headerMap = new HashMap<>();
		}
		return headerMap;
	}
	
	@Override
	public String toString() {
		return "DataControllerRequestJSONImpl [headerMap=" + headerMap
				+ ", jsonObject=" + row.toString() + ", session_=" + session
				+ ", attrMap_=" + attrMap + "]";
	}
	
	@Override
	public void addRequestParam_(String key, String value) {
		// getAsJsonObject returns the row's own object, so the property is written into the row
		// and is visible to anything else holding that row.
		JsonObject requestJson = this.row.getJsonElement().getAsJsonObject();
		requestJson.addProperty(key, value);
	}

	@Override
	public String getRemoteAddr() {
		return this.request.getRemoteAddr();
	}

	@Override
	public DataControllerRequest clone() {
		super.clone();
		JsonElement jsonElement = row.getJsonElement();
		// The cast requires the row element to be a JsonObject. The clone wraps a deep copy of
		// the JSON, so parameter edits on one request do not affect the other.
		Row clonedRow = new Row(((JsonObject)jsonElement).deepCopy());
		// The clone gets the metadata object returned by the source row's getMetadata.
		clonedRow.setMetadata(row.getMetadata());
		// Unlike the JSON variant, headers and cookies are not reread from the servlet request.
		// The clone starts with empty maps, takes this request's header, attribute and cookie
		// entries, and shares the same servlet request reference, so session and remote-address
		// calls reach the same request.
		DataControllerRequestRowImpl newRequest = new DataControllerRequestRowImpl(clonedRow,
				new HashMap<String, Object>(), new Cookie[0]);
		newRequest.request = this.request;
		newRequest.headerMap.putAll(this.headerMap);
		newRequest.attrMap.putAll(this.attrMap);
		newRequest.cookies.putAll(this.cookies);
		return newRequest;
	}

	/**
	 * Returns the row's live object, not a copy, so edits through it change the row's JSON.
	 */
	public JsonObject getJsonObject() {
		return this.row.getJsonElement().getAsJsonObject();
	}
	
}
