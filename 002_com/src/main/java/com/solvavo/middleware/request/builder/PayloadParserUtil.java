/*
 * Turns an HTTP request into a JSON payload plus a map of query parameters, then picks a payload
 * parser from the payload's shape. extractJson sniffs the first body byte: '{' or '[' means raw
 * JSON, anything else is read as '&'-separated pairs where "jsondata" carries the payload and
 * "queryparams" carries a JSON object of extra parameters, and an empty body falls back to the
 * request's parameter map. getPayloadParser feeds that result to a download, single-record or bulk
 * parser. getRequestDataByParsingPayload works from the URI instead, picking a RequestBuilder and
 * storing its result on the request. The queryParams map is filled in place, and later puts for
 * the same key overwrite earlier ones.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.common.XSSValidator;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.request.parser.UriContext;
import com.solvavo.middleware.request.parser.UriParser;
import com.solvavo.middleware.utilities.EncodeUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This utility class has common methods required by all implementations of payload parsers.
 *
 */
public class PayloadParserUtil{
    private static final Logger LOGGER = Logger.getLogger(PayloadParserUtil.class);

    /**
     * Returns null when the object is null or lacks the key; Gson's getAsJsonObject throws a
     * ClassCastException if the value there is not an object.
     */
    public static JsonObject getJsonDataFromKey(JsonObject inputFieldJson, String key) {
        return inputFieldJson != null && inputFieldJson.has(key) ? inputFieldJson.getAsJsonObject(key) : null;
    }

    /**
     * The parameter value is passed through EncodeUtils.decode before parsing; a null key or
     * missing parameter gives null, and malformed JSON makes the parser throw.
     */
    public static JsonElement getJsonDataFromKey(HttpServletRequest httpServletRequest, String key) {
        JsonParser jsonParser = new JsonParser();
        if (key != null && httpServletRequest.getParameter(key) != null) {
            String parameter = httpServletRequest.getParameter(key);
            String decode = EncodeUtils.decode(parameter);
            return jsonParser.parse(decode);
        }
        return null;
    }

    public static String getStringFromKey(HttpServletRequest httpServletRequest, String key) {
        if (key != null && httpServletRequest.getParameter(key) != null) {
            return EncodeUtils.decode(httpServletRequest.getParameter(key));
        } else {
            return null;
        }
    }

    /**
     * Extract JSON from the request payload, or from the URL parameters when the payload is empty,
     * and collect the query parameters
     *
     * @param httpServletRequest
     * @param queryParams
     * @return
     * @throws IOException
     */
    public static JsonElement extractJson(HttpServletRequest httpServletRequest, Map<String, String> queryParams) throws
            IOException {
        LOGGER.debug(" Inside extractJson()");

        StringBuilder sb = new StringBuilder();
        JsonElement inputPayload = null;

        // A one-byte PushbackInputStream lets the first byte be read to choose the format and then
        // pushed back for the JSON parser.
        ServletInputStream inputStream = httpServletRequest.getInputStream();
        PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
        int read = pushbackInputStream.read();

        //Check the payload type
        if (read != -1) {
            // For raw JSON the byte is unread first, so the parser still sees the opening brace or
            // bracket.
            if ((read == '{') || (read == '[')) {
                //JSON payload
                pushbackInputStream.unread(read);
                inputPayload = new JsonParser().parse(new InputStreamReader(pushbackInputStream, "UTF-8"));
            } else {
                //Escaped JSON payload & query params
                do {
                    // Bytes are copied one char each until end of stream, so sb holds the whole
                    // form-style body.
                    sb.append((char) read);
                } while ((read = pushbackInputStream.read()) != -1);
                // After the body pairs are read, setQueryParams merges the URL query string into
                // the same map, so for a key present in both, the URL value wins.
                inputPayload = extractPayloadAndQueryParams(sb, queryParams);
            }
            //Set GET variables in queryParams
            setQueryParams(queryParams, httpServletRequest.getQueryString());
        } else {
            //Escaped payload is empty, So check GET variables
            inputPayload = getPayloadAndSetQueryParamMap(httpServletRequest, queryParams);
        }

        // Without a jsondata pair the result is null, so it is replaced with an empty object and
        // callers can rely on a non-null result.
        if (inputPayload == null) {
            inputPayload = new JsonObject();
        }

        return inputPayload;
    }

    /**
     * Unlike getJsonDataFromKey, this also deletes the key from the input, so later handling of
     * inputFieldJson no longer sees it; returns null if absent.
     */
    public static JsonObject getAndRemove(JsonObject inputFieldJson, String key) {
        JsonObject jsonObject = null;
        if (inputFieldJson != null && inputFieldJson.has(key)) {
            jsonObject = inputFieldJson.getAsJsonObject(key);
            inputFieldJson.remove(key);
        }
        return jsonObject;
    }

    /**
     * Copies the first value of each request parameter into jsonObject as a string property,
     * replacing any property with the same name.
     */
    public static void setQueryParams(HttpServletRequest request, JsonObject jsonObject) {
        LOGGER.debug(" Inside parse()");
        Map<String, String[]> urlParams = request.getParameterMap();
        Set<String> keys = urlParams.keySet();

        for (String key : keys) {
            String decodedKey = EncodeUtils.decode(key);
            // These two keys are skipped case-insensitively here, while the parsing methods below
            // match them case-sensitively.
            if ("jsondata".equalsIgnoreCase(decodedKey) ||
                "queryparams".equalsIgnoreCase(decodedKey)) {
                continue;
            }
            String val = urlParams.get(key)[0];
            String decodedVal = EncodeUtils.decode(val);

            jsonObject.addProperty(decodedKey, decodedVal);
        }
    }

    /**
     * Returns PayloadParser instance by parsing the URL and payload
     * @param httpServletRequest
     * @param httpServletResponse
     * @param context
     * @return
     * @throws IOException
     */
    public static PayloadParser getPayloadParser
            (HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, RequestContext context)
            throws IOException {
        LOGGER.debug(" Inside parse()");

        Map<String, String> queryParams = new HashMap<>();

        // extractJson never returns null, so the isJsonObject check below is safe.
        JsonElement totalPayload = extractJson(httpServletRequest, queryParams);

        /**
         * Check if payload contains "records" or not
         */
        if (totalPayload.isJsonObject()) {
            // The copy is a separate tree built by reparsing, so later changes to totalPayload do
            // not reach the context's raw JSON.
            context.setRawJson(clonePayloadForRecording(totalPayload));
            /**
             * Case of object
             */
            JsonObject inputPayload = totalPayload.getAsJsonObject();
            // An object without "records" goes to DownloadPayloadParser when the default operation
            // is get, otherwise to SingleRecordPayloadParser; e.g. {"name":"a"} with get gives a
            // download parser. Arrays, primitives and objects that have "records" fall through to
            // BulkUploadPayloadParser.
            if (!inputPayload.has("records")) {
                return OperationEnum.get.equals(context.getDefaultOperation()) ? new DownloadPayloadParser
                        (httpServletRequest, context, httpServletResponse, totalPayload, queryParams)
                        : new SingleRecordPayloadParser(httpServletRequest, context, httpServletResponse,
                        totalPayload, queryParams);
            }
        }
        /**
         * Case of list
         */
        return new BulkUploadPayloadParser(httpServletRequest, context, httpServletResponse,
                totalPayload, queryParams);
    }

    /**
     * Creates a copy of payload which can be used later.
     * @param totalPayload
     * @return
     */
    public static JsonObject clonePayloadForRecording(JsonElement totalPayload) {
        JsonParser parser = new JsonParser();

        // Serialising and reparsing yields an independent deep copy; the cast fails for non-object
        // input, which getPayloadParser avoids by calling this only inside its object branch.
        return (JsonObject) parser.parse(totalPayload.toString());
    }

    /**
     * Each '&' token is split at its first '=' only, so values may contain '='; e.g. "a=b=c&d"
     * puts a -> "b=c" and drops "d", since tokens without '=' or with a blank key or value are
     * skipped.
     */
    public static JsonElement extractPayloadAndQueryParams(StringBuilder input,
        Map<String, String> queryParams) throws IOException {
        LOGGER.debug(" Inside parse()");
        JsonParser jsonParser = new JsonParser();

        StringTokenizer st = new StringTokenizer(input.toString(), "&");
        JsonObject totalPayload = null;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token != null && token.trim().length() > 0) {
                String[] keyValue = token.split("=", 2);
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
                        key = EncodeUtils.decode(key.trim());
                        value = EncodeUtils.decode(value.trim());

                        // Key matching is exact and case-sensitive; jsondata must hold a JSON
                        // object, because getAsJsonObject throws IllegalStateException for arrays
                        // or primitives.
                        if ("jsondata".equals(key)) {
                            //extract payload
                            totalPayload = jsonParser.parse(value).getAsJsonObject();
                        } else if ("queryparams".equals(key)) {
                            //extract queryparams
                            JsonObject queryParamJson = jsonParser.parse(value).getAsJsonObject();
                            Set<Map.Entry<String, JsonElement>> entrySet = queryParamJson.entrySet();
                            for (Map.Entry<String, JsonElement> entry : entrySet) {
                                // Every queryparams value goes through getAsString, so it should
                                // be a primitive; a nested object or array makes Gson throw.
                                queryParams.put(entry.getKey(), entry.getValue().getAsString());
                            }
                        } else {
                            queryParams.put(key, value);
                        }
                    }
                }
            }
        }
        // Null when no jsondata pair was found; extractJson turns that into an empty object.
        return totalPayload;
    }

    /**
     * Used when the body is empty; reads the container's parameter map, which includes URL query
     * parameters.
     */
    public static JsonElement getPayloadAndSetQueryParamMap(HttpServletRequest request,
        Map<String, String> queryParamMap) {
        LOGGER.debug(" Inside parse()");
        JsonParser jsonParser = new JsonParser();

        Map<String, String[]> urlParams = request.getParameterMap();

        JsonElement inputPayload = null;

        Set<String> keys = urlParams.keySet();

        for (String key : keys) {
            String decodedKey = EncodeUtils.decode(key);

            StringBuffer sb = new StringBuffer();

            // All values of a repeated parameter are joined with no separator, e.g. ?a=1&a=2 gives
            // "12" before decoding.
            for (String decodedVal : urlParams.get(key)) {
                sb.append(decodedVal);
            }
            String decodedVal = EncodeUtils.decode(sb.toString());

            // Blank keys or values are dropped; surviving ones are trimmed and passed through
            // EncodeUtils.decode again, on top of the decode already applied above.
            if (StringUtils.isNotBlank(decodedKey) && StringUtils.isNotBlank(decodedVal)) {
                decodedKey = EncodeUtils.decode(decodedKey.trim());
                decodedVal = EncodeUtils.decode(decodedVal.trim());

                // Unlike the body path, jsondata here may be any JSON element, so a JSON array
                // reaches getPayloadParser and selects the bulk parser.
                if ("jsondata".equals(decodedKey)) {
                    //extract payload
                    inputPayload = jsonParser.parse(decodedVal);
                } else if ("queryparams".equals(decodedKey)) {
                    //extract queryparams
                    JsonObject queryParamJson = jsonParser.parse(decodedVal).getAsJsonObject();
                    Set<Map.Entry<String, JsonElement>> entrySet = queryParamJson.entrySet();
                    for (Map.Entry<String, JsonElement> entry : entrySet) {
                        queryParamMap.put(entry.getKey(), entry.getValue().getAsString());
                    }
                } else {
                    queryParamMap.put(decodedKey, decodedVal);
                }
            }
        }
        return inputPayload;
    }

    /**
     * Returns RequestData object by parsing the URL and payload
     * @param httpServeltRequest
     * @param resp
     * @param xssValidator
     * @return
     * @throws AppRegistryException
     * @throws MiddlewareException
     * @throws GatewayException
     * @throws Exception
     */
    public static RequestData getRequestDataByParsingPayload(
            HttpServletRequest httpServeltRequest, HttpServletResponse resp,
            XSSValidator xssValidator)
            throws AppRegistryException, MiddlewareException, GatewayException, Exception {
        // The request URI, relative to the context path, determines the RequestFormatType, and so
        // which builder is used.
        UriContext parseUri = UriParser.getInstance()
                .parseUri(httpServeltRequest.getRequestURI(), httpServeltRequest.getContextPath());

        RequestBuilder builder = parseUri.getRequestFormatType().getBuilder();
        builder.with(httpServeltRequest);
        builder.with(resp);
        builder.with(parseUri);
        builder.with(xssValidator);

        RequestData requestData = builder.build();

        // Stored under "requestdata" so later code handling the same request can read it without
        // re-parsing.
        httpServeltRequest.setAttribute("requestdata", requestData);

        return requestData;
    }

    /**
     * Uses the same tokenising rules as extractPayloadAndQueryParams but has no special keys; e.g.
     * "x=1&&y=&z=2" puts x and z, skipping the empty token and the blank y. A null or empty query
     * string leaves the map unchanged.
     */
    public static void setQueryParams(Map<String, String> queryParams, String queryString) {
        LOGGER.debug(" Inside setQueryParams()");
        if (!StringUtils.isEmpty(queryString)) {
            StringTokenizer st = new StringTokenizer(queryString, "&");

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token != null && token.trim().length() > 0) {
                    String[] keyValue = token.split("=", 2);
                    if (keyValue.length == 2) {
                        String key = keyValue[0];
                        String value = keyValue[1];
                        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
                            key = EncodeUtils.decode(key.trim());
                            value = EncodeUtils.decode(value.trim());
                            queryParams.put(key, value);
                        }
                    }
                }
            }
        }
    }
}
