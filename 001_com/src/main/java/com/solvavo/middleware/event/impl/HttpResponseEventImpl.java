/*
 * Renders a wrapped HTTP response and a body string given by the caller as a JSON event detail
 * with StatusCode, Status, optional Headers and ResponseBody members.
 */
package com.solvavo.middleware.event.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.adapter.event.EventDetail;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpResponseEventImpl implements EventDetail {

	private static final long serialVersionUID = 1L;

	private final HttpResponse httpResponse;

	/**
	 * The body text comes from the constructor; the response entity is never read here.
	 */
	private final String responseBody;

	public HttpResponseEventImpl(HttpResponse httpResponse, String responseBody) {
		this.httpResponse = httpResponse;
		this.responseBody = responseBody;
	}

	@Override
	public JsonElement toJson() {
		JsonObject jsonObject = new JsonObject();
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		jsonObject.add("StatusCode", new Gson().toJsonTree(statusCode));
		// Only 200 through 299 count as Success; for example 204 gives Success, while 302 and 404
		// give Error.
		if (statusCode >= 200 && statusCode <= 299) {
			jsonObject.add("Status", new Gson().toJsonTree("Success"));
		} else {
			jsonObject.add("Status", new Gson().toJsonTree("Error"));
		}
		// Headers is left out when there are none, and a repeated header name keeps its last
		// value.
		if (httpResponse.getAllHeaders() != null && httpResponse.getAllHeaders().length > 0) {
			Map<String, String> headerMap = new HashMap<>();
			for (Header header : httpResponse.getAllHeaders()) {
				headerMap.put(header.getName(), header.getValue());
			}
			jsonObject.add("Headers", new Gson().toJsonTree(headerMap));
		}
		jsonObject.add("ResponseBody", new Gson().toJsonTree(responseBody));

		return jsonObject;
	}

}
