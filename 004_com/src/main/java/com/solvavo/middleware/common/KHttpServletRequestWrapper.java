/*
 * Wraps an incoming servlet request and builds its own parameter map, header overrides and
 * uploaded-file list from the query string and body, so later code reads parameters from this
 * wrapper instead of the container. In passthrough mode it only keeps the raw input stream.
 * Otherwise the constructor runs parseInputStream. That method adds query-string parameters first,
 * then picks one body source: multipart parts, a key-value payload already stored in the
 * REQUEST_PAYLOAD attribute, or the input stream read as JSON or key-value text, falling back to
 * the container parameter map when the stream is empty. Along the way it records the parsed body,
 * query parameters and container headers in the DeviceReqLogBean attribute. It also stores the
 * REQUEST_PAYLOAD and REQUEST_PAYLOAD_UPLOAD_FILES attributes, which a later wrapper of the same
 * request reuses instead of re-reading the body.
 */
package com.solvavo.middleware.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.TypeParser;
import com.solvavo.middleware.api.processor.impl.InputData;
import com.solvavo.middleware.api.processor.impl.PayloadUnit;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.request.builder.PayloadParserUtil;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewarePayloadParsingUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.function.BiFunction;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * This request wrapper implementation determines the request
 * data based on the request content type. If it is a multipart request,
 * it processes it. Otherwise, it processes the request params as json or key-value
 *
 */
public class KHttpServletRequestWrapper extends AbstractRequestWrapper {

    private static final Logger LOGGER = Logger.getLogger(KHttpServletRequestWrapper.class);


    /**
     * Parameter store behind every getParameter override: each name maps to its values in the
     * order addParameter received them, and getParameter returns index 0.
     */
    private final Map<String, String[]> requestMap = new HashMap<>();

    /**
     * Header overrides keyed case-insensitively, so "Content-Type" and "content-type" share one
     * entry; getHeader looks here before asking the wrapped request.
     */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Files taken from multipart parts or reused from the REQUEST_PAYLOAD_UPLOAD_FILES attribute;
     * this same list object is put into that attribute, so changes to it show in both places.
     */
    private final List<File> files = new ArrayList<>();

    /**
     * The cookie array the wrapped request returned at construction; getCookies and
     * getCacheIdFromClient read it.
     */
    private final Cookie[] cookies;

    /**
     * Set only in passthrough mode and null otherwise, because in that case the body has already
     * been parsed into parameters.
     */
    private final InputStream streamData;

    public KHttpServletRequestWrapper(HttpServletRequest request) {
        this(request, false);
    }

    public KHttpServletRequestWrapper(HttpServletRequest request, boolean isRequestPassthrough) {
        super(request);
        DiagnosticLogService.setDiagnosticContextInfo(request, isRequestPassthrough);
        // get the InputStream from the request and set it
        if (isRequestPassthrough) {
            // Passthrough leaves requestMap empty and the body unread, for the caller to consume
            // through getStreamData.
            streamData = getInputStream(request);
        } else {
            streamData = null;
            processRequest(request);
        }
        cookies = request.getCookies();
    }

    /**
     * Returns the {@code KHttpServletRequestWrapper} wrapper for the specified {@code request}
     *
     * @param request
     *            <code>HttpServletRequest</code> to be wrapped
     * @param isRequestPassthrough
     * @return {@code KHttpServletRequestWrapper}
     */
    public static KHttpServletRequestWrapper getKHttpServletRequestWrapper(HttpServletRequest request,
            boolean isRequestPassthrough) {
        // An existing wrapper is returned as is with its already parsed parameters; the
        // isRequestPassthrough flag is then ignored.
        return (request instanceof KHttpServletRequestWrapper) ? (KHttpServletRequestWrapper) request
                : new KHttpServletRequestWrapper(request, isRequestPassthrough);
    }

    /**
     * Returns as InputStream from the request
     *
     * @param request
     *            the API request
     * @return InputStream from the request
     */
    public InputStream getInputStream(HttpServletRequest request) {
        InputStream inputStream = null;
        try {
            // InputStreamEntity hands back the request's own stream from getContent; on
            // IOException this method logs and returns null, so getStreamData can be null even in
            // passthrough mode.
            HttpEntity entity = new InputStreamEntity(request.getInputStream(), request.getContentLength());
            inputStream = entity.getContent();
        } catch (IOException e) {
            LOGGER.E().errorLog(Logger.T, e.getMessage(), e);
        }
        return inputStream;
    }

    /**
     * process the request by parsing its query string and payload into the request parameters
     *
     * @param request
     *            httprequest received
     */
    public void processRequest(HttpServletRequest request) {
        parseInputStream(request);
    }

    @Override
    public String getParameter(String name) {
        String[] values = requestMap.get(name);
        // Null both for an unknown name and for a name mapped to an empty array.
        return (values != null && values.length > 0) ? values[0] : null;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(requestMap.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        return requestMap.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // The internal map itself is returned, so changes made by a caller alter this wrapper's
        // parameters.
        return this.requestMap;
    }

    @Override
    public void cleanup() {
        // Only parameters and files are cleared; headers, cookies and streamData stay. Because
        // files is also the REQUEST_PAYLOAD_UPLOAD_FILES attribute value, that attribute's list is
        // emptied too.
        if (requestMap != null) {
            requestMap.clear();
        }
        if (files != null) {
            files.clear();
        }
    }

    public void setParameter(String key, String value) {
        // Replaces all existing values with a single one, whereas addParameter appends.
        requestMap.put(key, new String[] { value });
    }

    public void addParameter(String key, String value) {

        MaskUtils.logDebugWithMasking("Param", key, value);
        // A parameter named httpheaders (any case) with a value like {k=v,...} is parsed into
        // header overrides, and it is still stored as a parameter below.
        if ("httpheaders".equalsIgnoreCase(key)) {
            Map<String, String> headersMap = this.extractHeaders(value);

            for (Entry<String, String> entry : headersMap.entrySet()) {
                setHeader(entry.getKey(), entry.getValue());
            }
        }

        String[] values = null;
        if (requestMap.get(key) != null) {
            String[] currentValues = getParameterValues(key);
            // Appending copies the old values into an array one slot longer: existing ["a"] plus
            // "b" gives ["a","b"].
            values = new String[currentValues.length + 1];
            System.arraycopy(currentValues, 0, values, 0, currentValues.length);
            values[values.length - 1] = value;
            requestMap.put(key, values);

        } else {
            requestMap.put(key, new String[] { value });
        }
    }

    public List<File> getUploadedFiles() {
        return files;
    }

    @Override
    public String getCacheIdFromClient() {
        return getCacheIdFromClient("cacheid");
    }

    public String getCacheIdFromClient(String cacheKey) {

        String cacheId = getParameter(cacheKey);
        MaskUtils.logDebugWithMasking("Cache id returned from request parameter", cacheKey, cacheId);

        // The parameter wins. Cookies are consulted only when it is absent or empty.
        if (cacheId == null || cacheId.length() == 0) {
            Cookie[] cookiesArray = getCookies();
            for (int i = 0; cookiesArray != null && i < cookiesArray.length; i++) {
                Cookie cookie = cookiesArray[i];
                // The cookie name is matched case-sensitively, and the first match is returned
                // directly without the second debug log.
                if (cacheKey.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }

        MaskUtils.logDebugWithMasking("Cache id returned from client", cacheKey, cacheId);
        return cacheId;
    }

    /**
     * process the json data
     *
     * @param inputPayload
     */
    public void addJsonAsRequestParameters(JsonObject inputPayload) {
        final Set<Entry<String, JsonElement>> entrySet = inputPayload.entrySet();
        for (Entry<String, JsonElement> entry : entrySet) {
            // JSON null members are skipped, so they never become parameters; every other value is
            // turned into one string by PayloadParserUtil.
            if (!entry.getValue().isJsonNull()) {
                String entryValue = PayloadParserUtil.getEntryValueBasedOnType(entry.getValue());
                addParameter(entry.getKey(), entryValue);
            }
        }
    }

    /**
     * Processes multipart data with files
     *
     * @param request
     */
    public void processMultipartData(HttpServletRequest request) {

        try {
            @SuppressWarnings("unchecked")
            Object payloadOb = request.getAttribute("REQUEST_PAYLOAD");
            List<File> uploadFiles = (List<File>) request
                    .getAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");
            request.removeAttribute("REQUEST_PAYLOAD");
            request.removeAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");

            // Both attributes absent means the multipart body has not been parsed yet. Otherwise
            // the state saved by an earlier wrapper is reused and the body is not read again.
            if (payloadOb == null && uploadFiles == null) {
                BiFunction<FileItem, HttpServletRequest, PayloadUnit> fileItemToPayloadUnitParser = TypeParser
                        .fileItemToPayloadUnitParser();
                InputData inputData = MiddlewarePayloadParsingUtil.processMultipartData(request,
                        fileItemToPayloadUnitParser);
                inputData.getPayloadUnitKeys().forEach(key -> {
                    PayloadUnit payloadUnit = inputData.getPayloadUnit(key);

                    if (payloadUnit.getType().equals(File.class)) {
                        File uploadedFile = (File) payloadUnit.getValue();
                        // Every file part is added under the parameter name "data" with the file's
                        // name as value, whatever the part's field name; two files give two "data"
                        // values.
                        addParameter("data", uploadedFile.getName());
                        files.add(uploadedFile);
                    } else {
                        addParameter(key, (String) payloadUnit.getValue());
                    }
                });
                request.setAttribute("REQUEST_PAYLOAD_UPLOAD_FILES", files);
                // rebuild the collected parameters as a key-value payload
                if (requestMap != null && requestMap.size() > 0) {
                    StringBuilder reqParamBuilder = new StringBuilder();
                    Map<String, String> body = new HashMap<>();
                    for (Entry<String, String[]> anEntry : requestMap.entrySet()) {
                        reqParamBuilder.append(anEntry.getKey()).append("=");
                        String[] val = anEntry.getValue();
                        if (val != null && val.length > 0) {
                            reqParamBuilder.append(anEntry.getValue()[0]);
                            body.put(anEntry.getKey(), val[0]);
                        }
                        reqParamBuilder.append("&");
                    }
                    if (reqParamBuilder.length() > 0) {
                        // Drops the trailing '&'. The builder is never empty here because every
                        // entry appends at least "=&".
                        reqParamBuilder.deleteCharAt(reqParamBuilder.length() - 1);
                        addDeviceRequestDataToLogBean(request, body);
                        request.setAttribute("REQUEST_PAYLOAD", reqParamBuilder.toString());
                    }
                }
            } else {
                if (payloadOb != null) {
                    processForwardedRequestParams(request, payloadOb);
                }
                if (uploadFiles != null) {
                    // Files from the earlier parse replace the current list rather than being
                    // merged with it.
                    files.clear();
                    files.addAll(uploadFiles);
                }
            }

        } catch (Exception ex) {
            // Any exception, including a failed cast of an attribute, is only logged, and
            // parameters added before it stay in place.
            MaskUtils.maskTrace("Error while storing the uploaded files in given location.", ex);
        }
    }

    /**
     * process the query string and set it in request map
     *
     * @param request
     */
    public void getQueryStringFromRequest(HttpServletRequest request) {
        LOGGER.D().debugLog(Logger.T, "Reading the query string parameters from the URL");
        String queryString = request.getQueryString();
        // An empty query string splits into one empty element, which the '=' check below skips.
        String[] parameters = (queryString == null) ? null : queryString.split("&");
        if (parameters == null || parameters.length == 0) {
            return;
        }
        Map<String, String> queryParams = new HashMap<>();
        for (String parameter : parameters) {
            // Limit 2 keeps later '=' signs in the value: "q=a=b" gives key "q" and value "a=b";
            // pairs without '=' are ignored.
            String[] keyValue = parameter.split("=", 2);
            if (keyValue.length == 2) {
                addParameter(EncodeUtils.decode(keyValue[0]), EncodeUtils.decode(keyValue[1]));
                // The log map keeps the raw, undecoded text, and a repeated key keeps only its
                // last value here, while the parameter map keeps all of them.
                queryParams.put(keyValue[0], keyValue[1]);
            }
        }
        final DeviceRequestData deviceRequestData = (DeviceRequestData) request.getAttribute("DeviceReqLogBean");
        deviceRequestData.setQueryParams(queryParams);
    }

    /**
     * reads the request parameter map when there is no payload
     *
     * @param request
     */
    public void getParameterMapFromRequest(HttpServletRequest request) {

        LOGGER.D().debugLog(Logger.T, "Reading the request parameters");
        // Reached only when the input stream had no bytes, so the container's own parameter map
        // stands in for the body.
        Map<String, String[]> map = request.getParameterMap();
        if (map == null) {
            return;
        }
        Map<String, String> body = new HashMap<>();
        map.forEach((key, value) -> {
            // The container's arrays replace, rather than extend, any values already added from
            // the query string under the same name.
            requestMap.put(key, value);
            // For the log, multiple values are joined with commas.
            body.put(key, String.join(",", value));
        });
        addDeviceRequestDataToLogBean(request, body);
    }

    /**
     * Sets the specified <code>value</code> in the <code>headers</code> Map
     * for the specified <code>key</code>
     *
     * @param key
     *            key using which the value needs to be added in the Map
     * @param value
     *            the value to be added in the Map
     */
    public void setHeader(String key, String value) {
        // Only the key is trimmed. For example, the pair "a =1" from extractHeaders becomes header
        // "a" with value "1".
        headers.put(key.trim(), value);
    }

    @Override
    public String getHeader(String name) {
        // An override hides the wrapped request's header of the same name in any letter case.
        return (headers.containsKey(name)) ? headers.get(name) : super.getHeader(name);
    }


    /**
     * Returns the {@code String} representation of headers map
     *
     * @return {@code String} representation of headers map
     */
    public String getHeadersString() {
        StringBuilder b = new StringBuilder();
        String keyString;
        String valueString;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            keyString = e.getKey();
            valueString = e.getValue();
            // Keys on the validation listener's key list are masked; the output is one "Name:
            // value" line per header in case-insensitive sorted order.
            if (MiddlewareValidationListener.getKeyList().contains(keyString)) {
                valueString = MaskUtils.maskString(valueString);
            }
            b.append(keyString).append(": ").append(valueString).append('\n');
        }
        return b.toString();
    }

    @Override
    public Cookie[] getCookies() {
        return cookies;
    }

    /**
     * returns the InputStream obtained from the request
     *
     * @return streamData
     */
    public InputStream getStreamData() {
        return this.streamData;
    }

    private void processForwardedRequestParams(HttpServletRequest request, Object payload) {
        addPayloadToRequest(request, payload);
    }

    public void addPayloadToRequest(HttpServletRequest request, Object payload) {
        String postStream = payload.toString();
        Map<String, String> body = new HashMap<>();
        // Tokens are split on '&'; blank tokens and tokens without '=' add nothing.
        StringTokenizer st = new StringTokenizer(postStream, "&");

        while (st.hasMoreTokens()) {

            String token = st.nextToken();
            if (StringUtils.isNotBlank(token)) {
                String[] keyValue = token.split("=", 2);
                if (keyValue.length == 2) {
                    addParameter(EncodeUtils.decode(keyValue[0]), EncodeUtils.decode(keyValue[1]));
                    // The log body keeps the raw, undecoded key and value.
                    body.put(keyValue[0], keyValue[1]);
                }
            }
        }
        addDeviceRequestDataToLogBean(request, body);
    }

    void addDeviceRequestDataToLogBean(HttpServletRequest request, Map<String, String> body) {
        final DeviceRequestData deviceRequestData = (DeviceRequestData) request.getAttribute("DeviceReqLogBean");
        // Without a DeviceReqLogBean attribute nothing is recorded. The logged headers come from
        // the wrapped request, not from the overrides in headers.
        if (deviceRequestData != null) {
            deviceRequestData.setBody(body);
            deviceRequestData.setHeaders(Enumerations.toMap(super.getHeaderNames(), super::getHeader));
        }
    }

    void addDeviceRequestDataToLogBean(HttpServletRequest request, JsonElement body) {
        final DeviceRequestData deviceRequestData = (DeviceRequestData) request.getAttribute("DeviceReqLogBean");
        if (deviceRequestData != null) {
            // The values of the configured sensitive keys are masked, as for key value bodies.
            JsonObject maskedBody = body.getAsJsonObject().deepCopy();
            for (String key : MaskUtils.getKeyList()) {
                if (maskedBody.has(key)) {
                    maskedBody.addProperty(key, MaskUtils.maskString(maskedBody.get(key).toString()));
                }
            }
            deviceRequestData.setBodyJson(maskedBody.toString());
            deviceRequestData.setHeaders(Enumerations.toMap(super.getHeaderNames(), super::getHeader));
        }
    }

    private Map<String, String> extractHeaders(String value) {
        Map<String, String> map = new HashMap<>(0);
        // in case string is {paramName=paramValue} remove the { and } from
        // extremeties
        if (value.length() < 2) {
            return map;
        }
        value = value.substring(1, value.length() - 1);
        // now get headers in pairs
        String[] pairs = value.split(",");
        String[] pair;

        for (int i = 0; i < pairs.length; i++) {
            String pair1 = pairs[i];
            pair1 = pair1.trim();
            if (pair1 == null || pair1.length() == 0) {
                continue;
            }
            // Splitting without a limit means "k=a=b" gives ["k","a","b"], and only "a" is kept as
            // the value.
            pair = pair1.split("=");
            if (pair.length < 2) {
                continue;
            }
            map.put(pair[0], pair[1]);
        }
        return map;
    }

    private void parseInputStream(HttpServletRequest request) {
        @SuppressWarnings("unchecked")
        String payloadOb = (String) request.getAttribute("REQUEST_PAYLOAD");
        // The query string is always parsed first, so body values for the same name are appended
        // after the query values.
        getQueryStringFromRequest(request);
        // Multipart is checked before the forwarded payload, because processMultipartData handles
        // the REQUEST_PAYLOAD attribute itself.
        if (ServletFileUpload.isMultipartContent(request)) {
            processMultipartData(request);
        } else if (StringUtils.isNotEmpty(payloadOb)) {
            processForwardedRequestParams(request, payloadOb);
            // The forwarded payload attribute is removed once it has been turned into parameters.
            request.removeAttribute("REQUEST_PAYLOAD");
        } else {
            processStreamData(request);
        }
    }

    private void processStreamData(HttpServletRequest request) {
        // The pushback stream lets the first byte be peeked and returned to the stream, so the
        // JSON parser or string reader still sees the whole body.
        try (PushbackInputStream pushbackInputStream = new PushbackInputStream(request.getInputStream());) {
            int read = pushbackInputStream.read();
            if (read != -1) {
                LOGGER.D().debugLog(Logger.T, "Reading the request input stream.");
                pushbackInputStream.unread(read);
                // Only a first byte of '{' selects JSON. A body starting with whitespace or '['
                // goes down the key-value path.
                if (read == '{') {
                    LOGGER.D().debugLog(Logger.T, "Reading the request input stream as raw json.");
                    JsonObject inputPayload = (JsonObject) JsonParser.parseReader(new InputStreamReader(
                            pushbackInputStream, EncodeUtils.getEncodingOrDefault(request.getCharacterEncoding())));
                    addJsonAsRequestParameters(inputPayload);
                    addDeviceRequestDataToLogBean(request, inputPayload);
                } else {
                    LOGGER.D().debugLog(Logger.T, "Reading the request input stream as key values.");
                    String requestPayload = MiddlewarePayloadParsingUtil.getStringFromInputStreamQuietly(
                            pushbackInputStream, EncodeUtils.getEncodingOrDefault(request.getCharacterEncoding()));
                    // The raw text is stored as REQUEST_PAYLOAD so later wrappers of this request
                    // can parse it without the consumed stream.
                    request.setAttribute("REQUEST_PAYLOAD", requestPayload);
                    addPayloadToRequest(request, requestPayload);
                }
            } else {
                LOGGER.D().debugLog(Logger.T, "reading the request.getParameterMap");
                getParameterMapFromRequest(request);
            }
        } catch (IOException ex) {
            // Read errors are logged only at debug level, and any parameters parsed before the
            // failure remain.
            LOGGER.D().debugLog(Logger.T, ex.getMessage(), ex);
        }
    }
}
