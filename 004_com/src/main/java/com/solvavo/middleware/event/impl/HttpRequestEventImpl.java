/*
 * Turns a captured Apache HTTP request into a Gson JSON object holding the headers as a flat
 * name-to-value map, the method, the request URI and the body under "Payload". toJson builds the
 * object and hands the body to addEntityPayload, which embeds the body as parsed JSON when it
 * parses and otherwise stores it as a plain string.
 */
package com.solvavo.middleware.event.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.event.EventDetail;
import com.wellato.mobilefabric.temenos.Logger;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.util.EntityUtils;

public class HttpRequestEventImpl implements EventDetail {

    private static final long serialVersionUID = 1L;
    private final static Logger LOGGER = Logger.getLogger(HttpRequestEventImpl.class);
    private final HttpRequest httpRequest;

    public HttpRequestEventImpl(HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    @Override
    public JsonElement toJson() {
        JsonObject jsonObject = new JsonObject();
        // With no headers, the "Headers" key is left out entirely rather than written as an empty
        // object.
        if (httpRequest.getAllHeaders() != null && httpRequest.getAllHeaders().length > 0) {
            // Duplicate header names collapse to one key, with the later value winning; two Accept
            // headers keep only the second value.
            Map<String, String> headerMap = new HashMap<>();
            for (Header header : httpRequest.getAllHeaders()) {
                headerMap.put(header.getName(), header.getValue());
            }
            jsonObject.add("Headers", new Gson().toJsonTree(headerMap));
        }
        jsonObject.addProperty("Method", httpRequest.getRequestLine().getMethod());
        jsonObject.addProperty("Url", httpRequest.getRequestLine().getUri());
        addEntityPayload(jsonObject);
        return jsonObject;
    }

    private void addEntityPayload(JsonObject jsonObject) {
        // Starts empty, so requests without an enclosed entity and entities that are null end up
        // with "Payload" set to "".
        String data = "";
        if (httpRequest instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) httpRequest).getEntity();
            if (entity != null) {
                try {
                    // Reading the entity consumes its stream, so a non-repeatable body cannot be
                    // read again after this event is serialized.
                    data = EntityUtils.toString(entity);
                    jsonObject.add("Payload", JsonParser.parseString(data));
                    // Returning here stops the fallback below from overwriting the parsed payload.
                    return;
                } catch (Exception e) {
                    // If reading succeeded but parsing threw, data already holds the raw text,
                    // which the fallback stores as a string; if reading threw, data is still "".
                    LOGGER.D().debugLog(Logger.T, "Unable to parse entity or not a JSON entity", e);
                }
            }
        } 
        jsonObject.addProperty("Payload", data);
    }
}
