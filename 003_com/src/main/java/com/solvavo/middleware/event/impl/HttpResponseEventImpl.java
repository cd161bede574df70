/*
 * Turns an HTTP response and its already-read body text into a Gson JSON object for an event: the
 * numeric status code, a Success/Error label, the headers when there are any, and the body.
 */
package com.solvavo.middleware.event.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.event.EventDetail;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpResponseEventImpl implements EventDetail {
    private static final long serialVersionUID = 1L;
    private static final int HTTP_STATUS_CODE_299 = 299;
    private final HttpResponse httpResponse;
    private final String responseBody;

    public HttpResponseEventImpl(HttpResponse httpResponse, String responseBody) {
        super();
        this.httpResponse = httpResponse;
        this.responseBody = responseBody;
    }

    @Override
    public JsonElement toJson() {
        JsonObject jsonObject = new JsonObject();

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        jsonObject.addProperty("StatusCode", statusCode);

        // The range is inclusive at both ends, so 200 and 299 give Success, while 199 or 302 give
        // Error.
        if (statusCode >= 200 && statusCode <= HTTP_STATUS_CODE_299) {
            jsonObject.addProperty("Status", "Success");
        } else {
            jsonObject.addProperty("Status", "Error");
        }

        if (httpResponse.getAllHeaders() != null && httpResponse.getAllHeaders().length > 0) {
            // A header name that appears more than once keeps only its last value, because put
            // overwrites the earlier entry.
            Map<String, String> headerMap = new HashMap<>();
            for (Header header : httpResponse.getAllHeaders()) {
                headerMap.put(header.getName(), header.getValue());
            }

            jsonObject.add("Headers", new Gson().toJsonTree(headerMap));
        }

        // A body that parses is embedded as a JSON tree; if the parser throws, the raw text is
        // stored as a string property under the same key.
        try {
            jsonObject.add("ResponseBody", new JsonParser().parse(responseBody));
        } catch (Exception ex) {
            jsonObject.addProperty("ResponseBody", responseBody);
        }
        return jsonObject;
    }

}
