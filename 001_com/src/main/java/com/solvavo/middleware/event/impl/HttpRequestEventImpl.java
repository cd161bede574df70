/*
 * Turns an Apache HttpCore request into a JSON event with optional "Headers", plus "Method", "Url"
 * and "Payload" keys. toJson reads the headers and request line, reads the entity body (if the
 * request carries one) as form-style name=value pairs, then merges in the query-string pairs
 * parsed by getParametermap. Query-string values win over body values with the same name, and each
 * value is stored as a one-element array.
 */
package com.solvavo.middleware.event.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.adapter.event.EventDetail;
import com.solvavo.middleware.utilities.EncodeUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpRequestEventImpl implements EventDetail {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(HttpRequestEventImpl.class);

	/**
	 * The only state; toJson reads it on every call, and there is no setter.
	 */
	private final HttpRequest httpRequest;

	public HttpRequestEventImpl(HttpRequest request) {
		this.httpRequest = request;
	}

	@Override
	public JsonElement toJson() {
		JsonObject jsonObject = new JsonObject();
		// The "Headers" key is omitted entirely when the request has no headers; repeated header
		// names collapse to the last value seen.
		if (httpRequest.getAllHeaders() != null && httpRequest.getAllHeaders().length > 0) {
			Map<String, String> headerMap = new HashMap<>();
			for (Header header : httpRequest.getAllHeaders()) {
				headerMap.put(header.getName(), header.getValue());
			}
			jsonObject.add("Headers", new Gson().toJsonTree(headerMap));
		}
		jsonObject.add("Method", new Gson().toJsonTree(httpRequest.getRequestLine().getMethod()));
		jsonObject.add("Url", new Gson().toJsonTree(httpRequest.getRequestLine().getUri()));
		HttpEntity entity = null;
		// Only entity-enclosing requests (for example POST or PUT) can have a body; for all others
		// the payload comes from the query string alone.
		if (httpRequest instanceof HttpEntityEnclosingRequest) {
			entity = ((HttpEntityEnclosingRequest) httpRequest).getEntity();
		}
		byte[] data = null;
		if (entity == null) {
			data = new byte[] {};
		} else {
			try {
				data = EntityUtils.toByteArray(entity);
			} catch (IOException e) {
				logger.error("error while parsing the entity.", e);
			}
		}
		// Decoded with the platform default charset, since no charset is passed.
		String reqData = new String(data);
		Map<String, String[]> parametrMap = new HashMap<>();
		if (reqData != null) {
			String[] pairs = reqData.split("\\&");
			for (int i = 0; i < pairs.length; i++) {
				// split("=") keeps only the text between the first and second '=', so "a=b=c"
				// yields value "b". An empty body still yields one empty pair, added only if the
				// decoder returns non-null for it.
				String[] fields = pairs[i].split("=");
				String name = EncodeUtils.decode(fields[0]);
				String value = (fields.length > 1) ? EncodeUtils.decode(fields[1]) : "";
				String[] values = new String[1];
				if (name != null && value != null) {
					values[0] = value;
					parametrMap.put(name, values);
				}
			}
		}
		// putAll runs last, so for "x=1" in the body and "?x=2" in the URL, x maps to ["2"].
		parametrMap.putAll(getParametermap());
		jsonObject.add("Payload", new Gson().toJsonTree(parametrMap));
		return jsonObject;
	}

	/**
	 * Parses the text after the first '?' in the request URI, for example "?a=1&b" gives {a:["1"],
	 * b:[""]}. A repeated key keeps only its last value.
	 */
	private Map<String, String[]> getParametermap() {
		Map<String, String[]> map = new HashMap<String, String[]>();
		String url = httpRequest.getRequestLine().getUri();
		int index = url.indexOf('?');
		if (index != -1) {
			String queryString = url.substring(index + 1, url.length());
			// Each key and value is decoded after splitting, so an encoded '&' or '=' stays inside
			// its value.
			StringTokenizer st = new StringTokenizer(queryString, "&");
			while (st.hasMoreTokens()) {
				String query = st.nextToken();
				// Splitting at the first '=' keeps later '=' in the value: "a=b=c" gives
				// a:["b=c"].
				int separator = query.indexOf("=");
				// a parameter without '=' gets an empty value
				String key = decodeQueryPart(separator != -1 ? query.substring(0, separator) : query);
				String value = decodeQueryPart(separator != -1 ? query.substring(separator + 1, query.length()) : "");
				String[] values = new String[1];
				values[0] = value;
				map.put(key, values);
			}
		}
		return map;
	}

	/**
	 * URLDecoder throws IllegalArgumentException on a bad escape such as "%zz"; the raw text is
	 * then kept instead of dropping the parameter.
	 */
	private static String decodeQueryPart(String part) {
		try {
			return URLDecoder.decode(part);
		} catch (IllegalArgumentException e) {
			logger.error("malformed escape in query parameter.", e);
			return part;
		}
	}

}
