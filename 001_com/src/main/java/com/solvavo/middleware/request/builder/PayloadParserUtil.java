/*
 * Turns an incoming servlet request into a JSON payload and a flat map of query parameters, then
 * picks a payload parser from the payload's shape and the context's default operation. extractJson
 * is the entry point. It peeks at the first body byte: a JSON body is parsed directly, a
 * form-encoded body is split into "jsondata", "queryparams" and plain pairs, and an empty body
 * falls back to the servlet parameters. The caller's queryParams map is filled in place by these
 * helpers and then passed on to the chosen parser. Other helpers build RequestData through the URI
 * context's builder and list the objects an application can download.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PayloadParserUtil {

    private static final Logger LOGGER = Logger.getLogger(PayloadParserUtil.class);

    /**
     * Returns null when the input is null or lacks the key; a value under the key that is not a
     * JSON object makes Gson's getAsJsonObject throw.
     */
    public static JsonObject getJsonDataFromKey(JsonObject inputFieldJson, String key) {
        return inputFieldJson != null && inputFieldJson.has(key)
                ? inputFieldJson.getAsJsonObject(key) : null;
    }

    /**
     * Decodes the named request parameter with EncodeUtils and parses it as any JSON element.
     * Returns null for a null key or an absent parameter. Malformed JSON makes the Gson parser
     * throw.
     */
    public static JsonElement getJsonDataFromKey(HttpServletRequest httpServletRequest,
            String key) {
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
        }
        return null;
    }

    /**
     * Fills queryParams as a side effect and returns the body payload. An IOException is logged
     * and not rethrown, so the payload built so far is returned, and it may still be null.
     */
    public static JsonElement extractJson(HttpServletRequest httpServletRequest,Map<String, String> queryParams) throws IOException {
        LOGGER.debug(" Inside extractJson()");
        JsonElement inputPayload = null;
        // Closing the pushback stream at the end of the block also closes the request's input
        // stream it wraps.
        try  (PushbackInputStream pushbackInputStream = new PushbackInputStream(httpServletRequest.getInputStream())){
            int read = pushbackInputStream.read();
            if (read != -1) {
                // The peeked byte is pushed back so that whichever parser runs next sees the whole
                // body, including its first character.
                pushbackInputStream.unread(read);
                // Only the first byte is checked, so a JSON body with leading whitespace goes down
                // the form-encoded path. For example, a body starting with "jsondata=" goes there
                // too.
                if ((read == '{') || (read == '[')) {
                    inputPayload = new JsonParser().parse(new InputStreamReader(pushbackInputStream, EncodeUtils.getEncodingOrDefault(httpServletRequest.getCharacterEncoding())));
                } else {
                    String payloadString = ObjectServiceUtil.getStringFromInputStream(
                            pushbackInputStream,
                            EncodeUtils.getEncodingOrDefault(httpServletRequest.getCharacterEncoding()));

                    inputPayload = extractPayloadAndQueryParams(payloadString, queryParams);
                }
                // The URL query string is merged after the body pairs, so a URL value overwrites a
                // body value with the same key.
                setQueryParams(queryParams,httpServletRequest.getQueryString());

            } else {
                // With an empty body, the servlet parameter map supplies both the payload and the
                // parameters, and it already includes the URL query string.
                inputPayload = getPayloadAndSetQueryParamMap(
                        httpServletRequest, queryParams);
            }
            // No "jsondata" pair leaves the payload null; an empty object is used instead so that
            // the caller can test its type.
            if(inputPayload==null){
                inputPayload = new JsonObject();
            }
            // Copies one reserved query parameter onto a request attribute of the same name; the
            // attribute is null when the parameter is absent.
            httpServletRequest.setAttribute("konyreportingparams", queryParams.get("konyreportingparams"));
        }catch(IOException ex){
            LOGGER.error(ex.getMessage(),ex);
        }
        return inputPayload;
    }

    /**
     * Detaches the nested object from its parent, so the caller's JSON is changed. Returns null
     * without changing anything when the key is missing.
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
     * Copies each request parameter into the JSON object as a string property and replaces any
     * existing property with the same name. The two reserved payload keys are skipped; they are
     * compared without regard to case after decoding.
     */
    public static void setQueryParams(HttpServletRequest request, JsonObject jsonObject){
        LOGGER.debug(" Inside parse()");
        Map<String, String[]> urlParams = request.getParameterMap();
        Set<String> keys = urlParams.keySet();
        String decodedKey,decodedVal;
        Iterator<String> it = keys.iterator();
        String key,val;
        while(it.hasNext()){
            key = (String)it.next();
            decodedKey = EncodeUtils.decode(key);
            if ("jsondata".equalsIgnoreCase(decodedKey)
                    || "queryparams".equalsIgnoreCase(decodedKey))
                continue;
            // Only the first value of a parameter that has several values is kept.
            val = urlParams.get(key)[0];
            decodedVal = EncodeUtils.decode(val);
            jsonObject.addProperty(decodedKey, decodedVal);
        }
    }

    /**
     * An object without "records" gets a download parser when the context's default operation
     * equals the get operation's name, and a single-record parser otherwise. Any other payload,
     * such as {"records":[...]}, a top-level array or a primitive, goes to the bulk-upload parser.
     */
    public static PayloadParser getPayloadParser(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, RequestContext context) throws IOException {
        LOGGER.debug(" Inside parse()");
        Map<String, String> queryParams = new HashMap<String, String>();
        JsonElement totalPayload = extractJson(httpServletRequest, queryParams);
        // The raw JSON of an object payload is recorded from a copy, so later changes to the
        // payload do not show in the recording.
        if (totalPayload.isJsonObject()) {
            context.setRawJson(clonePayloadForRecording(totalPayload));
            JsonObject inputPayload = totalPayload.getAsJsonObject();
            if (!inputPayload.has("records")) {
                return OperationEnum.get.getOperationName().equals(context.getDefaultOperation()) ? new DownloadPayloadParser(httpServletRequest,
                        context, httpServletResponse, totalPayload,queryParams) : new SingleRecordPayloadParser(
                        httpServletRequest, context, httpServletResponse, totalPayload,queryParams);
            }
        }

        return new BulkUploadPayloadParser(httpServletRequest, context,
                httpServletResponse, totalPayload,queryParams);
    }


    /**
     * The payload is serialised and parsed again, which gives a copy that shares no elements with
     * the original. The cast requires an object payload, which is the only kind getPayloadParser
     * passes.
     */
    public static JsonObject clonePayloadForRecording(JsonElement totalPayload) {
        JsonParser parser = new JsonParser();
        return (JsonObject) parser.parse(totalPayload.toString());
    }


    /**
     * Splits form-encoded text on "&". Tokens without "=" and pairs with a blank key or value are
     * skipped; only the kept pairs are trimmed and decoded. For example,
     * "jsondata=%7B%22a%22%3A1%7D&lang=en" gives the payload {"a":1} and adds lang=en to the map.
     */
    public static JsonElement extractPayloadAndQueryParams(String input, Map<String, String> queryParams)
            throws IOException {
        LOGGER.debug(" Inside parse()");
        JsonParser jsonParser = new JsonParser();
        StringTokenizer st = new StringTokenizer(input, "&");
        String token;
        String[] keyValue;
        String value;
        String key;
        JsonObject totalPayload = null;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token != null && token.trim().length() > 0) {
                // The limit of 2 splits only at the first "=", so "a=b=c" gives the key "a" and
                // the value "b=c".
                keyValue = token.split("=", 2);
                if (keyValue.length == 2) {
                    key = keyValue[0];
                    value = keyValue[1];
                    if (StringUtils.isNotBlank(key)
                            && StringUtils.isNotBlank(value)) {
                        key = EncodeUtils.decode(key.trim());
                        value = EncodeUtils.decode(value.trim());
                        // Here "jsondata" must hold an object; when it appears more than once, the
                        // last one becomes the payload.
                        if ("jsondata".equals(key)) {
                            totalPayload = jsonParser.parse(value).getAsJsonObject();
                            continue;
                        }
                        if ("queryparams".equals(key)) {
                            // The entries of the "queryparams" object are flattened into the map
                            // with getAsString, so their values are expected to be JSON
                            // primitives.
                            JsonObject queryParamJson = jsonParser.parse(value).getAsJsonObject();
                            Set<Map.Entry<String, JsonElement>> entrySet = queryParamJson.entrySet();
                            for (Map.Entry<String, JsonElement> entry : entrySet) {
                                queryParams.put(entry.getKey(), entry.getValue().getAsString());
                            }
                            continue;
                        }
                        queryParams.put(key, value);
                    }
                }
            }
        }
        return totalPayload;
    }

    /**
     * Works on the parameters the servlet container has already decoded, so EncodeUtils is not
     * applied. Unlike the form path, "jsondata" may be any JSON element, including an array.
     */
    public static JsonElement getPayloadAndSetQueryParamMap(HttpServletRequest request, Map<String, String> queryParamMap){
        LOGGER.debug(" Inside parse()");
        Map<String, String[]> urlParams = request.getParameterMap();
        JsonElement inputPayload = null;
        JsonObject queryParamJson;
        JsonParser jsonParser = new JsonParser();
        Set<String> keys = urlParams.keySet();
        String key,value;
        Iterator<String> it = keys.iterator();
        StringBuffer sb;
        while(it.hasNext()){
            key = (String)it.next();
            sb = new StringBuffer();
            // Repeated values are joined with no separator, so x=1&x=2 gives "12".
            for (String decodedVal : urlParams.get(key))  sb.append(decodedVal);
            value = sb.toString();
            if(StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)){
                if("jsondata".equals(key)){
                    inputPayload = jsonParser.parse(value);
                }else if("queryparams".equals(key)){
                    queryParamJson = jsonParser.parse(value).getAsJsonObject();
                    Set<Map.Entry<String, JsonElement>> entrySet = queryParamJson.entrySet();
                    for (Map.Entry<String, JsonElement> entry : entrySet) {
                        queryParamMap.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }else{
                    queryParamMap.put(key, value);
                }
            }
        }
        return inputPayload;
    }

    /**
     * Hands the request, response, URI context, validator and request context to the URI context's
     * builder, then stores the built RequestData as a request attribute. Next it puts the app ID
     * into the logging NDC and logs the device request data with the request headers attached. The
     * "DeviceReqLogBean" attribute must already hold a DeviceRequestData, because it is used
     * without a null check.
     */
    public static RequestData getRequestDataByParsingPayload(HttpServletRequest httpServletRequest,
            HttpServletResponse resp, XSSValidator xssValidator,
            UriContext uriContext, RequestContext requestContext) throws AppRegistryException,
            MiddlewareException, GatewayException, Exception {
        RequestBuilder builder = uriContext.getBuilder();
        builder.with(httpServletRequest);
        builder.with(resp);
        builder.with(uriContext);
        builder.with(xssValidator);
        builder.with(requestContext);
        RequestData requestData = builder.build();
        httpServletRequest.setAttribute("requestdata", requestData);
        DiagnosticLogService.saveLogMetaIntoNDC("appID", requestData.getAppId());
        String headers = MiddlewareUtils.getHeadersAsString(httpServletRequest);
        DeviceRequestData deviceRequestData = (DeviceRequestData)httpServletRequest.getAttribute("DeviceReqLogBean");
        deviceRequestData.setHeaders(headers);
        DiagnosticLogService.logDeviceRequestData(deviceRequestData);
        return requestData;
    }


    /**
     * Uses the same tokenising and blank-skipping rules as extractPayloadAndQueryParams, but no
     * key is treated specially. A later duplicate overwrites an earlier one, and a null or empty
     * string adds nothing.
     */
    public static void setQueryParams(Map<String, String> queryParams, String queryString) {
        LOGGER.debug(" Inside setQueryParams()");
        if (!StringUtils.isEmpty(queryString)) {
            StringTokenizer st = new StringTokenizer(queryString, "&");
            String token;
            String[] keyValue;
            String value;
            String key;
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                if (token != null && token.trim().length() > 0) {
                    keyValue = token.split("=", 2);
                    if (keyValue.length == 2) {
                        key = keyValue[0];
                        value = keyValue[1];
                        if (StringUtils.isNotBlank(key)
                                && StringUtils.isNotBlank(value)) {
                            key = EncodeUtils.decode(key.trim());
                            value = EncodeUtils.decode(value.trim());
                            queryParams.put(key, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * @param index         Index from which objects should be processed.
     */
    public static void getObjectsToBeDownloadedFromGivenIndex(int index, ApplicationMetadata appMetadata, boolean downloadMode, List<String> downloadableObjects) {
        // Appends to the caller's list, in metadata order, each object from the given index onward
        // whose offline flag equals downloadMode and whose operation mapping has the get
        // operation. An index at or past the end adds nothing.
        LOGGER.debug(" Inside getObjectsToBeDownloadedFromCurrentObject");
        String nextObject;
        for (int i = index; i < appMetadata.getObjectNames().size(); i++) {
            nextObject = (String) appMetadata.getObjectNames().get(i);
            // A downloadMode of true selects offline objects; false selects the others.
            if (downloadMode == appMetadata.getObjectMetadata(nextObject).isOffline()) {
                if (appMetadata.getOperatonMapingByObjectId(nextObject).containsKey(OperationEnum.get.name())) {
                    downloadableObjects.add(nextObject);
                } else {
                    LOGGER.info("Get operation is not mapped for object " + nextObject);
                }
            }
        }
    }


    /**
     * Resumes a download after the delta context's current object. For names [A,B,C] with current
     * object B in the matching mode, B is added first without the get-mapping check and the scan
     * starts at C. Otherwise the scan starts at 0; a current object missing from the names gets
     * indexOf -1, so the scan also starts at 0.
     */
    public static void getObjectsToBeDownloaded(ApplicationMetadata appMetadata, ResponseDeltaContextDTO deltaContextObj, boolean downloadMode, List<String> downloadableObjects) {
        int index = 0;
        if (deltaContextObj != null && StringUtils.isNotBlank(deltaContextObj.getCurobj()) && appMetadata.getObjectMetadata(deltaContextObj.getCurobj()).isOffline() == downloadMode) {
            downloadableObjects.add(deltaContextObj.getCurobj());
            index = appMetadata.getObjectNames().indexOf(deltaContextObj.getCurobj()) + 1;
        }
        getObjectsToBeDownloadedFromGivenIndex(index, appMetadata, downloadMode, downloadableObjects);
    }

    /**
     * Returns null for a missing or JSON null element and the JSON text for an object or array;
     * primitives give their string form, so 5 gives "5" and true gives "true".
     */
    public static String getEntryValueBasedOnType(JsonElement element) {
        if(element == null || element.isJsonNull())
            return null;
        if(element.isJsonObject() || element.isJsonArray())
            return element.toString();
        return element.getAsString();
    }
}
