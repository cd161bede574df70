/*
 * Holds one device request's URL, body, query parameters and headers, and converts it to and from
 * a flat JSON record. In that record each map is stored as multi-line "key: value" text. toJson
 * builds that text through getMaskedString, and fromJson splits it back into maps with
 * buildMapFromJson. A body that arrives as a JSON object is kept verbatim in bodyJson, and when
 * set it takes precedence over the body map on output.
 */
package com.solvavo.middleware.datasourcelogs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.utilities.MaskUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceRequestData {

    /**
     * Property names of the JSON record; toJson and fromJson both use them, so a rename must apply
     * to both directions.
     */
    public static final String BODY = "body";
    private static final String HEADERS = "headers";
    private static final String QUERY_PARAMS = "queryParams";
    private static final String REQUEST_URL = "requestUrl";
    private String requestUrl;
    /**
     * Raw text of an object-valued body; while non-null, getMaskedBody and toJson use it instead
     * of the body map.
     */
    private String bodyJson;
    private Map<String, String> queryParams;
    private Map<String, String> body;
    private Map<String, String> headers;

    public Map<String, String> getQueryParams() {
        return this.queryParams;
    }

    public void setQueryParams(Map<String, String> requestQueryParams) {
        this.queryParams = requestQueryParams;
    }

    public Map<String, String> getBody() {
        return this.body;
    }

    public void setBody(Map<String, String> requestParams) {
        this.body = requestParams;
    }

    public String getBodyAsJson() {
        return this.bodyJson;
    }

    public void setBodyJson(String requestPayload) {
        this.bodyJson = requestPayload;
    }

    public String getRequestUrl() {
        return this.requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> requestHeaders) {
        this.headers = requestHeaders;
    }

    public String getMaskedQueryParams() {
        return getMaskedString(this.queryParams);
    }

    public String getMaskedHeaders() {
        return getMaskedString(this.headers);
    }

    public String getMaskedBody() {
        // The raw JSON body is returned unchanged and does not go through MaskUtils; only the map
        // form passes through getMaskedString.
        return bodyJson != null ? bodyJson : getMaskedString(this.body);
    }

    public JsonObject toJson() {
        final JsonObject eventsJson = new JsonObject();
        // Gson stores a null string as JSON null, so an unset URL or map appears as null in the
        // record.
        eventsJson.addProperty(REQUEST_URL, requestUrl);
        eventsJson.addProperty(BODY, getMaskedBody());
        eventsJson.addProperty(QUERY_PARAMS, getMaskedQueryParams());
        eventsJson.addProperty(HEADERS, getMaskedHeaders());
        return eventsJson;
    }

    public static DeviceRequestData fromJson(String requestJson) {
        final DeviceRequestData deviceRequestData = new DeviceRequestData();
        // The text must parse to a JSON object with a requestUrl property; otherwise parsing or
        // the getAsString call below throws before any field is set.
        final JsonObject jsonObject = new JsonParser().parse(requestJson).getAsJsonObject();
        deviceRequestData.setRequestUrl(jsonObject.get(REQUEST_URL).getAsString());
        // Only an object-valued body keeps its JSON text; a string body, such as the one toJson
        // writes, is parsed back into key-value lines.
        if (jsonObject.has(BODY) && jsonObject.get(BODY).isJsonObject()) {
            deviceRequestData.setBodyJson(jsonObject.get(BODY).toString());
        } else {
            deviceRequestData.setBody(buildMapFromJson(BODY, jsonObject));
        }
        deviceRequestData.setQueryParams(buildMapFromJson(QUERY_PARAMS, jsonObject));
        deviceRequestData.setHeaders(buildMapFromJson(HEADERS, jsonObject));
        return deviceRequestData;
    }

    private static String getMaskedString(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Entries appear in the map's iteration order, which for the HashMap built by fromJson
        // follows no fixed order.
        params.forEach((key, maybeMaskedValue) -> {
            String maskedValue = MaskUtils.maskParamValue(key, maybeMaskedValue);
            sb.append(key).append(": ").append(maskedValue).append('\n');
        });
        // Trimming drops the final newline; an empty map yields an empty string, while a null map
        // yields null above.
        return sb.toString().trim();
    }

    private static Map<String, String> buildMapFromJson(String param, JsonObject jsonObject) {
        final Map<String, String> queryParams = new HashMap<>();
        // A missing or JSON-null property yields an empty map rather than null, so a null map that
        // went through toJson comes back empty.
        if (jsonObject.has(param) && !jsonObject.get(param).isJsonNull()) {
            String requestParamStr = jsonObject.get(param).getAsString();
            final String[] eachRequestParams = requestParamStr.split("\n");
            for (String eachReuestParam : eachRequestParams) {
                // Only the first colon splits, so "Host: a:8080" gives key "Host" and value
                // "a:8080". Lines without a colon are skipped, and a repeated key keeps its last
                // value.
                final String[] keyValue = eachReuestParam.split(":", 2);
                if (keyValue.length == 2) {
                    queryParams.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        }
        return queryParams;
    }

}
