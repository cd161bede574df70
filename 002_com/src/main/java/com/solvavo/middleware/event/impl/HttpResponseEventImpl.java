/*
 * Turns an Apache HTTP response, plus body text supplied separately, into a Gson JSON object with
 * the status code, a Success/Error label, the headers and the body. The response entity itself is
 * never read here.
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

    private final HttpResponse httpResponse;

    private final String responseBody;

    public HttpResponseEventImpl(final HttpResponse httpResponse, final String responseBody) {
        this.httpResponse = httpResponse;
        this.responseBody = responseBody;
    }

    @Override
    public JsonElement toJson() {
        JsonObject jsonObj = new JsonObject();
        int iStatusCode = httpResponse.getStatusLine().getStatusCode();
        jsonObj.addProperty("StatusCode",iStatusCode);
        // Any code from 200 to 299 counts as Success; 304 or 404, for example, give Error.
        if (iStatusCode >= 200 && iStatusCode <= 299) {
            jsonObj.addProperty("Status", "Success");
        }
        else {
            jsonObj.addProperty("Status", "Error");
        }
        // Headers are omitted when there are none, and duplicate names keep only the last value.
        if (null != httpResponse.getAllHeaders() && httpResponse.getAllHeaders().length > 0) {
            Map<String, String> map = new HashMap<String, String>();
            for (Header header : httpResponse.getAllHeaders()) {
                map.put(header.getName(), header.getValue());
            }
            jsonObj.add("Headers", new Gson().toJsonTree(map));
        }
        // A body that parses as JSON is nested as a tree; if parsing throws, the raw text is
        // stored as a string under the same key instead.
        try {
            jsonObj.add("ResponseBody", new JsonParser().parse(responseBody));
        }
        catch (Exception e) {
            jsonObj.addProperty("ResponseBody", responseBody);
        }
        return jsonObj;
    }

}
