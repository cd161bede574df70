/*
 * Wraps an Apache HTTP request as an event detail and renders it on demand as a Gson JSON object
 * holding its headers, method, URI and body. toJson adds headers, method and URL first, then hands
 * the object to addEntityPayload, which always sets the Payload field.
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
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpRequestEventImpl implements EventDetail {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LogManager.getLogger(HttpRequestEventImpl.class);

    private final HttpRequest httpRequest;

    /**
     * Only the reference is kept, so headers and entity are read when toJson runs, not at
     * construction.
     */
    public HttpRequestEventImpl(final HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    /**
     * Returns the request details as a json object
     */
    @Override
    public JsonElement toJson() {
        JsonObject jsonObj = new JsonObject();
        // Headers are added only when at least one exists, so a request without headers yields no
        // Headers key at all rather than an empty object.
        if (null != httpRequest.getAllHeaders() && httpRequest.getAllHeaders().length > 0) {
            Map<String, String> map = new HashMap<String, String>();
            // Repeated header names collapse to one map entry holding the last value seen; for
            // example, two Accept headers give a single Accept key.
            for (Header header : httpRequest.getAllHeaders()) {
                map.put(header.getName(), header.getValue());
            }
            jsonObj.add("Headers", new Gson().toJsonTree(map));
        }
        jsonObj.addProperty("Method", httpRequest.getRequestLine().getMethod());
        jsonObj.addProperty("Url", httpRequest.getRequestLine().getUri());
        addEntityPayload(jsonObj);
        return jsonObj;
    }

    private void addEntityPayload(JsonObject jsonObj) {
        String strPayload = "";
        // Only entity-enclosing requests carry a body; any other request, or one with no entity,
        // falls through to an empty-string payload.
        if (httpRequest instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest httpEntityEnclosingRequest = ((HttpEntityEnclosingRequest)httpRequest);
            HttpEntity httpEntity = httpEntityEnclosingRequest.getEntity();
            if (null != httpEntity) {
                try {
                    // EntityUtils.toString consumes the entity stream, so a non-repeatable entity
                    // cannot be read again after this.
                    strPayload = EntityUtils.toString(httpEntity);
                    jsonObj.add("Payload", new JsonParser().parse(strPayload));
                    // Returning here skips the fallback below, so the parsed payload is not
                    // overwritten by the string form.
                    return;
                } catch (Exception e) {
                    // A body that is read but is not JSON keeps its text in strPayload and is
                    // stored below as a plain string.
                    LOGGER.debug("Unable to parse entity or not a JSON entity", e);
                }
            }
        }
        jsonObj.addProperty("Payload", strPayload);
    }

}
