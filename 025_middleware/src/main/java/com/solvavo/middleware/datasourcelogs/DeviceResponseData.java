/*
 * Holds a device response's headers and body for logging, and turns the body into a Gson
 * JsonObject on demand. getBodyAsJson gives an empty object for a null body and otherwise whatever
 * convertToJSONQuietly returns, which can be null.
 */
package com.solvavo.middleware.datasourcelogs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceResponseData {

    private static final Logger LOGGER = LogManager.getLogger(DeviceResponseData.class);

    private final Map<String, String> headers = new HashMap<>();
    private Object body;

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public JsonObject getBodyAsJson() {
        return body != null ? convertToJSONQuietly(body) : new JsonObject();
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public static JsonObject convertToJSONQuietly(Object responseObj) {
        try {
            // Only a String holding a JSON object, or an existing JsonObject, converts. Other
            // types return null, and text such as "[1]" fails getAsJsonObject, is logged and also
            // returns null.
            if (responseObj instanceof String) {
                return new JsonParser().parse((String) responseObj).getAsJsonObject();
            } else if (responseObj instanceof JsonObject) {
                return (JsonObject) responseObj;
            }
            return null;
        } catch (Exception ex) {
            LOGGER.error("Exception while parsing object to json.", ex);
            return null;
        }
    }

}
