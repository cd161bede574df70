/*
 * Static helpers for a middleware runtime. They mask sensitive values in argument lists, XML text,
 * JSON documents and logs, using the element and key lists held by MiddlewareValidationListener.
 * They convert JSON text into Dataset and Record objects and record timings and attributes on the
 * servlet request. They look up services and application versions in the registry and in
 * KonyAppCache, and build a service's config map, decrypting password entries. They also check
 * file paths, directory paths and service names. The class holds no mutable state of its own; it
 * reads shared state from MiddlewareValidationListener, KonyThreadContext, EnvironmentFactory and
 * KonyAppCache.
 */
package com.solvavo.middleware.utilities;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.util.criteria.CriteriaBuilder;
import com.wellato.adapter.util.criteria.CriteriaBuilderFactory;
import com.wellato.scrapper.gc.ScraperException;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.KonyThreadContext;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterConnector;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.DomainTenantMapper;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.environment.impl.DefaultEnvironment;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final class with a private constructor, so it is never instantiated and every member is reached
 * statically.
 */
public final class MiddlewareUtils {
    private static final Logger LOGGER = Logger.getLogger(MiddlewareUtils.class);

    /**
     * Group 2 lazily captures the dataset name between "#foreach $" and the first whitespace, '|'
     * or '<', which is consumed with the match.
     */
    private static final String DID_PATTERN = "(#foreach[\\s]\\$(.*?)[\\s|<])";
    private static final Pattern PATTERN = Pattern.compile(DID_PATTERN);
    /**
     * Characters rejected in directory paths; unlike the file pattern, slash, backslash and colon
     * are allowed, so "C:\data\in" passes here.
     */
    private static final Pattern DIR_BLACKLIST_PAT = Pattern.compile("([*?<>|])");
    /**
     * Matches a percent sign followed by two hex digits, such as "%2e", so percent-encoded
     * sequences are rejected by the path checks.
     */
    private static final Pattern PERCENTS_PAT      = Pattern.compile("(%)([0-9a-fA-F])([0-9a-fA-F])");
    /**
     * Characters rejected in file names, including both path separators and the colon, so any
     * value containing a directory part fails.
     */
    private static final Pattern FILE_BLACKLIST_PAT = Pattern.compile("([\\\\/:*?<>|])");

    /**
     * Emits one "****" per argument, joined by commas, without looking at the values:
     * maskString("a", "b") gives "****,****" and no arguments give "". Clearing the buffer in
     * finally does not touch the returned string, because toString already copied it.
     */
    public static String maskString(String... strings) {
        StringBuilder buffer = new StringBuilder();
        String maskedStr = null;

        try {
            for (int i = 0; i < strings.length; i++) {
                buffer.append("****");

                if (i < (strings.length - 1)) {
                    buffer.append(",");
                }
            }
            maskedStr = buffer.toString();
        } finally {
            buffer.delete(0, buffer.length());
        }
        return maskedStr;
    }

    public static String maskResponse(String response) {

        // Each listed element name is applied in turn to the output of the previous pass, so all
        // listed elements are masked in one call.
        if (!MiddlewareValidationListener.getResponseElementMaskList().isEmpty()) {
            for (String element : MiddlewareValidationListener.getResponseElementMaskList()) {
                response = maskXMLElement(response, element);
            }
        }
        return response;
    }

    public static String maskXMLElement(String response, String element) {
        // The element name goes into the regex unescaped, so names containing regex metacharacters
        // change what matches. The optional "prefix:" group lets namespaced tags match.
        String startElement = new StringBuilder("<([^:]+:)?").append(element).append(">").toString();
        String endElement = new StringBuilder("</([^:]+:)?").append(element).append(">").toString();
        // The start prefix is group 1, the text is group 2 and the end prefix is group 3. Only
        // text without '<' matches, so elements holding child elements, or start tags carrying
        // attributes, are left unchanged.
        String regex = new StringBuilder(startElement).append("([^<]*)").append(endElement).toString();
        // For element "pin", "<ns:pin>1234</ns:pin>" becomes "<ns:pin>****</ns:pin>", because $1
        // and $3 both hold "ns:". "<pin>1234</pin>" becomes "<pin>****</pin>", because both groups
        // are empty.
        String replaceString = new StringBuilder("<$1").append(element).append(">").append("****").append("</$3")
                .append(element).append(">").toString();

        return response.replaceAll(regex, replaceString);
    }

    /**
     * Only JSONObject and JSONArray inputs are walked; any other value, including null, yields an
     * empty string.
     */
    public static String maskJSONResponse(Object jsonObject) throws JSONException {
        StringBuilder jsonRes = new StringBuilder();
        if (jsonObject instanceof JSONObject) {
            maskJSON((JSONObject) jsonObject, jsonRes);
        } else if (jsonObject instanceof JSONArray) {
            maskJSON((JSONArray) jsonObject, jsonRes);
        }

        return jsonRes.toString();
    }

    /**
     * Rebuilds the object as text, writing keys unquoted and scalar values through
     * StringBuilder.append. A key found in the mask list is written with "*******" and its value
     * is never visited, so nested content under it is hidden as well.
     */
    private static void maskJSON(JSONObject jsonDocument, StringBuilder json) throws JSONException {
        json.append("{");
        Iterator<?> jsonItr = jsonDocument.keys();
        while (jsonItr.hasNext()) {
            Object child = jsonItr.next();
            if (MiddlewareValidationListener.getResponseElementMaskList().contains(child)) {
                json.append(child + ":*******");
            } else {
                json.append(child + ":");
                Object value = jsonDocument.get(child.toString());
                if (value instanceof JSONObject) {
                    maskJSON((JSONObject) value, json);
                } else if (value instanceof JSONArray) {
                    maskJSON((JSONArray) value, json);
                } else {
                    json.append(value);
                }
            }
            // The iterator look-ahead places a comma between entries but not after the last one.
            json.append(jsonItr.hasNext() ? "," : "");
        }
        json.append("}");
    }

    /**
     * Arrays carry no keys, so their elements are never masked directly; only objects nested
     * inside them are checked by key.
     */
    private static void maskJSON(JSONArray jsonDocument, StringBuilder json) throws JSONException {
        json.append("[");
        for (int i = 0; i < jsonDocument.length(); i++) {
            if (jsonDocument.get(i) instanceof JSONObject) {
                maskJSON((JSONObject) jsonDocument.getJSONObject(i), json);
            } else if (jsonDocument.get(i) instanceof JSONArray) {
                maskJSON((JSONArray) jsonDocument.getJSONArray(i), json);
            } else {
                json.append(jsonDocument.get(i).toString());
            }
            json.append(i < jsonDocument.length() - 1 ? "," : "");
        }
        json.append("]");
    }

    /**
     * When trace masking is on, only the message is logged and the exception's stack trace is
     * dropped.
     */
    public static void maskTrace(String message, Exception e) {
        if (!MiddlewareValidationListener.isMaskTrace()) {
            LOGGER.error(message, e);
        } else {
            LOGGER.error(message);
        }
    }

    /**
     * Checks the output params, then each dataset id, then each dataset's params against the key
     * list. The service must have a non-null service output, and each dataset must have a non-null
     * param list.
     */
    public static boolean isSecureParamsPresent(Service service) {
        boolean present = false;
        ArrayList<Param> params = service.getServiceOutput().getParams();

        if (params != null) {
            for (int idx = 0; idx < params.size(); idx++) {
                Param param = (Param) params.get(idx);
                if (MiddlewareValidationListener.getKeyList().contains(param.getName())) {
                    present = true;
                    break;
                }

            }
        }

        // Search in Datasets
        if (!present) {
            ArrayList<Dataset> datasets = (ArrayList<Dataset>) service.getServiceOutput().getDatasets();
            if (datasets != null) {
                for (int idx = 0; idx < datasets.size(); idx++) {
                    Dataset dataset = datasets.get(idx);

                    if (MiddlewareValidationListener.getKeyList().contains(dataset.getId())) {
                        present = true;
                        break;
                    }

                    ArrayList<Param> paramList = dataset.getParams();
                    // A break here ends only the scan of the current dataset; later datasets are
                    // still visited, but present stays true once set.
                    for (int idy = 0; idy < paramList.size(); idy++) {
                        Param param = (Param) paramList.get(idy);
                        if (MiddlewareValidationListener.getKeyList().contains(param.getName())) {
                            present = true;
                            break;
                        }
                    }
                }
            }
        }
        return present;
    }

    /**
     * Updates the Service Time as an attribute to the request
     *
     * @param request
     * @param serviceTime
     * @param serviceId
     */

    public static void updateServiceTimeToRequest(DataControllerRequest request, long serviceTime, String serviceId) {
        // Each service id accumulates its timings under "<id>_serviceTimeInMillis" as a
        // comma-separated string: calls with 120 and then 80 give "120,80". Without an original
        // servlet request, nothing is recorded.
        HttpServletRequest originalRequest = (HttpServletRequest) request.getOriginalRequest();
        Hashtable<String, String> serviceTimesTable = null;

        if (originalRequest != null) {
            // Read times hash-table from request object.
            synchronized (originalRequest) {
                serviceTimesTable = (Hashtable<String, String>) originalRequest.getAttribute("serviceTimesTable");
                if (serviceTimesTable == null) {
                    LOGGER.debug("Creating Service Time Table and setting as Request Attribute");
                    serviceTimesTable = new Hashtable<>();
                    originalRequest.setAttribute("serviceTimesTable", serviceTimesTable);
                }
            }

            // append(concatenate) the time value.
            String prevTime = serviceTimesTable.get(serviceId + "_" + "serviceTimeInMillis");
            if (prevTime == null)
                serviceTimesTable.put(serviceId + "_" + "serviceTimeInMillis", serviceTime + "");
            else
                serviceTimesTable.put(serviceId + "_" + "serviceTimeInMillis",
                        prevTime + "," + serviceTime);

            // write back to request object.
            originalRequest.setAttribute("serviceTimeInMillis", serviceTime);
            LOGGER.info("Service Time (" + serviceTime + ") Added as Request Attribute");
        }
    }

    /**
     * Convert Json to Data Set
     *
     * @param jsonString
     *            String
     * @param id
     *            String
     *
     * @return Dataset from JSON
     */
    public static com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(String jsonString, String id) {

        // The dataset always carries the given id and is never null. Empty input, a string
        // starting with neither "{" nor "[", or a JSONException mid-parse all return whatever has
        // been filled so far.
        com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
        dataset.setId(id);
        if (jsonString != null && jsonString.length() != 0) {
            try {
                if (jsonString.startsWith("{")) {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    Iterator<?> itr = jsonObject.keys();
                    // Only the first key of a top-level object is used, and that key replaces the
                    // given id. Its value must be a JSONArray; any other value throws a
                    // ClassCastException, which is not caught here.
                    if (itr.hasNext()) {
                        String key = (String) itr.next();
                        dataset.setId(key);
                        JSONArray jsonArray = (JSONArray) jsonObject.get(key);
                        convertJSONArray2Dataset(jsonArray, dataset);
                    }
                } else if (jsonString.startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    convertJSONArray2Dataset(jsonArray, dataset);
                } else {
                    LOGGER.error("JSON string is not starting with { or [");
                }
            } catch (JSONException jExe) {
                LOGGER.error("JSON to Dataset conversion exception", jExe);
            }
            return dataset;
        } else {
            return dataset;

        }
    }

    /**
     * Convert JSON Array to Dataset
     *
     * @param jsonArray
     *            JSONArray
     * @param dataset
     *            Dataset
     *
     * @throws JSONException
     */
    private static void convertJSONArray2Dataset(JSONArray jsonArray, com.solvavo.middleware.dataobject.Dataset dataset)
            throws JSONException {

        // Each array element must be a JSONObject and becomes one Record. Scalar keys become
        // Params, with JSON null stored as "". Array-valued keys become a child Dataset named
        // after the key, holding one Record per element, and deeper arrays recurse. For example,
        // [{"a":1,"b":[{"c":2}]}] gives one record with param a=1 and dataset b holding a record
        // with c=2.
        if (jsonArray != null) {
            for (int idx = 0; idx < jsonArray.length(); idx++) {
                JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
                Record record = new Record();

                Iterator<?> it = jsonObj.keys();
                while (it.hasNext()) {
                    String chKey = (String) it.next();
                    Object obj = jsonObj.get(chKey);
                    if (obj instanceof JSONArray) {
                        com.solvavo.middleware.dataobject.Dataset dset = new com.solvavo.middleware.dataobject.Dataset();
                        dset.setId(chKey);
                        Record rec = new Record();
                        for (int i = 0; i < ((JSONArray) obj).length(); i++) {
                            rec = new Record();

                            JSONObject jsonOb = (JSONObject) ((JSONArray) obj).get(i);
                            Iterator<?> j = jsonOb.keys();

                            while (j.hasNext()) {
                                String chhKey = (String) j.next();
                                Object innerObj = jsonOb.get(chhKey);
                                if (innerObj instanceof JSONArray) {
                                    com.solvavo.middleware.dataobject.Dataset innerDataset = new com.solvavo.middleware.dataobject.Dataset();
                                    innerDataset.setId(chhKey);
                                    convertJSONArray2Dataset((JSONArray) innerObj, innerDataset);
                                    rec.getDatasets().add(innerDataset);
                                } else {
                                    com.solvavo.middleware.dataobject.Param p = new com.solvavo.middleware.dataobject.Param();
                                    p.setName(chhKey);
                                    if (!jsonOb.isNull(chhKey))
                                        p.setValue(jsonOb.get(chhKey).toString());
                                    else
                                        p.setValue("");

                                    // Mask values of secure keys in the log
                                    if (MiddlewareValidationListener.getKeyList().contains(chKey)
                                            || MiddlewareValidationListener.getKeyList().contains(chhKey)) {
                                        LOGGER.debug("JSON key :" + p.getName() + "  values : " + maskString(p.getValue()));

                                    } else {
                                        LOGGER.debug("JSON key :" + p.getName() + "  values : " + p.getValue());
                                    }
                                    rec.getParams().add(p);
                                }

                            }
                            // Inner elements that produced neither params nor datasets, such as
                            // {}, add no record to the child dataset.
                            if (rec.getParams().size() > 0 || rec.getDatasets().size() > 0) {
                                dset.setRecord(rec);
                            }
                        }
                        record.setDataset(dset);
                    } else {
                        com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param();
                        param.setName(chKey);
                        if (!jsonObj.isNull(chKey))
                            param.setValue(jsonObj.get(chKey).toString());
                        else
                            param.setValue("");

                        record.setParam(param);
                    }
                }
                dataset.setRecord(record);
            }
        }
    }

    /**
     * Rewrites each "#foreach $x " into "#foreach ($rec in $x.records) " and recurses on the new
     * string until nothing matches. The rewritten form has "(" rather than "$" after the space, so
     * it never matches again and the recursion ends. The terminating character (whitespace, '|' or
     * '<') is consumed and replaced by the trailing space.
     */
    public static String replaceMissingDatasets(String tvalue) {
        Matcher matcher = PATTERN.matcher(tvalue);

        if (matcher.find()) {
            LOGGER.debug("got :" + matcher.group() + "|");

            String did = matcher.group(2);

            int startIndex = matcher.start();
            int endIndex = matcher.end();
            StringBuffer replacement = new StringBuffer("($rec in $").append(did).append(".records) ");

            tvalue = tvalue.substring(0, startIndex) + "#foreach " + replacement.toString()
                    + tvalue.substring(endIndex);

            return replaceMissingDatasets(tvalue);
        } else {
            return tvalue;
        }
    }

    /**
     * The lowercase "content-type" key wins over "Content-Type". A missing or empty value in both
     * falls back to defaultContentType, as does a null map.
     */
    public static String getContentType(Map<?, ?> configMap, String defaultContentType) {
        String contentType = null;
        if (configMap != null && configMap.get("content-type") != null
                && ((String) configMap.get("content-type")).length() > 0) {
            contentType = (String) configMap.get("content-type");
        } else if (configMap != null && !configMap.isEmpty() && configMap.get("Content-Type") != null
                && ((String) configMap.get("Content-Type")).length() > 0) {
            contentType = (String) configMap.get("Content-Type");
        } else {
            contentType = defaultContentType;
        }
        LOGGER.debug("returning content-type = " + contentType);
        return contentType;
    }

    /**
     * This method sets the duration to request attribute.
     *
     * @param request
     * @param duration
     * @param attribute
     */
    public static void setDuration(DataControllerRequest request, long duration, String attribute) {
        // Writes to the underlying servlet request when there is one, otherwise to the controller
        // request, so the value is stored in only one place.
        HttpServletRequest originalRequest = (HttpServletRequest) request.getOriginalRequest();

        if (null != originalRequest) {
            originalRequest.setAttribute(attribute, duration);
        } else {
            request.setAttribute(attribute, duration);
        }

    }

    /**
     * This method sets the provided value to request attribute.
     *
     * @param request
     * @param value
     * @param attribute
     */
    public static void setAttributeToRequest(DataControllerRequest request, String value, String attribute) {
        // Uses the same fallback as setDuration, but stores a String value instead of a long.
        HttpServletRequest originalRequest = (HttpServletRequest) request.getOriginalRequest();

        if (null != originalRequest) {
            originalRequest.setAttribute(attribute, value);
        } else {
            request.setAttribute(attribute, value);
        }
    }

    public static String getTenantId() {
        // Both tenant accessors read the current thread's context, so they reflect only what was
        // set for the thread handling this request.
        return KonyThreadContext.getInstance().getDomainTenantMapper().getTenant();
    }

    public static DomainTenantMapper getTenant() {
        return KonyThreadContext.getInstance().getDomainTenantMapper();
    }

    /**
     * Always returns false.
     */
    public static boolean isMultitenant() {
        return false;
    }

    public static String getServerUrlPatternFromRequest(HttpServletRequest request, String actionUrl) {
        return request.getRequestURL().toString().split(actionUrl)[0];
    }

    public static HttpResponse notifyRelayServletByMesage(HttpServletRequest request, String message, String appId,
            String actionUrl) throws IOException {
        // Each call creates a new client and sends the POST synchronously; the caller receives the
        // raw response and owns reading its entity.
        HttpClient client = new DefaultHttpClient();
        // The relay path is appended to the server prefix, so the POST goes to the same host and
        // context as the incoming request.
        String url = MiddlewareUtils.getServerUrlPatternFromRequest(request, actionUrl) + "konyRelayServices";
        HttpPost post = new HttpPost(url);
        String gatewatAuthHeader = request.getHeader("Authorization");
        // Set the authorization header
        post.setHeader("Authorization",
                gatewatAuthHeader == null ? "" : gatewatAuthHeader.replace('\r', ' ').replace('\n', ' '));
        client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        // The message and app id travel as form parameters in the POST body.
        List<NameValuePair> formParams = new ArrayList<>();
        formParams.add(new BasicNameValuePair("message", message));
        formParams.add(new BasicNameValuePair("appID", appId));
        post.setEntity(new UrlEncodedFormEntity(formParams));
        return client.execute(post);
    }

    public static boolean isAmazonS3Support() {
        return EnvironmentFactory.getEnvironment() instanceof AmazonMobileFabricEnvironment;
    }

    public static boolean isOnPremMobileFabEnvironment() {
        boolean isOnPremMobileFabEnvironment = (EnvironmentFactory
                .getEnvironment() instanceof OnPremiseMobileFabricEnvironment);
        if (isOnPremMobileFabEnvironment)
            LOGGER.debug("isOnPremMobileFabEnvironment is set to true");
        return isOnPremMobileFabEnvironment;
    }

    public static boolean isDefaultEnvironment() {
        return EnvironmentFactory.getEnvironment() instanceof DefaultEnvironment;
    }

    /**
     * Builds a Result with opstatus and httpStatusCode typed "int". The text goes under "errmsg"
     * when opstatus is exactly "0" and under "msg" otherwise, and the Result is serialized through
     * ResultToJSON.
     */
    public static String getResponseJsonString(String opstatus, int httpStatusCode, String msg) throws JSONException {
        Result result = new Result();
        result.setParam(getParam("opstatus", String.valueOf(opstatus), "int"));
        result.setParam(getParam("httpStatusCode", String.valueOf(httpStatusCode),
                "int"));
        if (opstatus.equals("0")) {
            result.setParam(getParam("errmsg", msg, "string"));
        } else {
            result.setParam(getParam("msg", msg, "string"));
        }

        return ResultToJSON.convert(result);

    }

    private static com.solvavo.middleware.dataobject.Param getParam(String name, String value, String type) {
        return new com.solvavo.middleware.dataobject.Param(name, value, type);
    }

    /**
     * Method to return if the param name is one of the consumed default result
     * param names
     *
     * @param paramName
     * @return true if found otherwise false
     */
    public static boolean isDefaultParam(String paramName) {
        // Matching is exact and case-sensitive against the enum constant names.
        for (MWConstants.DEFAULT_RESULT_PARAMS param : MWConstants.DEFAULT_RESULT_PARAMS.values()) {
            if (param.name().equals(paramName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copying into a TreeMap orders entries by key, so equal property maps give the same string,
     * and so the same digest, whatever their original order. Keys must be mutually comparable and
     * non-null, or the TreeMap copy throws.
     */
    public static String prepareDestKey(Map<Object, Object> props) {
        Map<Object, Object> treeMap = new TreeMap<>(props);
        return DigestUtil.digest(treeMap.toString());
    }

    /**
     * Returns "" for a blank URL. Otherwise the URL is templated only when it contains "$" and
     * inputs exist. If substitution throws a ConnectorException, it is logged and the URL is
     * returned unchanged. configMap must be non-null whenever the URL is non-blank.
     */
    public static String getAcutalEndpointURL(String endpointUrlStr, Map<String, Object> inputsMap,
            Map<?, ?> configMap) {
        // at some cases, endpointUrl would be blank
        if (StringUtils.isNotBlank(endpointUrlStr)) {
            // The "responseEncoding" config value goes to EncodeUtils.getEncodingOrDefault, and
            // the result is the encoding used for template substitution.
            String requestEncoding = EncodeUtils.getEncodingOrDefault((Object) configMap.get("responseEncoding"));
            LOGGER.debug("Latest implementation of getAcutalEndpointURL");
            LOGGER.debug("getAcutalEndpointURL before DOLLAR_SYMBOL = " + endpointUrlStr);
            try {
                if (endpointUrlStr.indexOf("$") != -1 && (inputsMap != null && inputsMap.size() > 0))
                    endpointUrlStr = TemplateUtils.substituteEndpointUrl(requestEncoding, endpointUrlStr, inputsMap);

                LOGGER.debug("Final getAcutalEndpointURL = " + endpointUrlStr);
            } catch (ConnectorException e) {
                MiddlewareUtils.maskTrace(e.getMessage(), (Exception) e);
            }
            return endpointUrlStr;
        } else {
            return "";
        }
    }

    /**
     * Resolution order: the request attribute, then the X-Kony-RequestId header, then a new random
     * UUID. Any id found outside the attribute is stored back on the request, so later calls
     * within the same request return the same id.
     */
    public static String getRequestId(HttpServletRequest req) {
        String requestID = (String) req.getAttribute("requestID");
        LOGGER.debug("RequestID : " + requestID);
        if (StringUtils.isBlank(requestID)) {
            requestID = (String) req.getHeader("X-Kony-RequestId");
            LOGGER.debug("X_KONY_REQUESTID header : " + requestID);
            if (StringUtils.isBlank(requestID)) {
                requestID = UUID.randomUUID().toString();
                LOGGER.debug("Generated RequestID : " + requestID);
            }

            req.setAttribute("requestID", requestID);
        }
        return requestID;
    }

    /**
     * Method to replace the host name in the source URL (srcURL)
     * with destination host name (destHostName)
     *
     * @param srcURL
     * @param destHostName
     * @return new URL
     */
    public static String replaceHostNameInURL(String srcURL, String destHostName) {
        String newURL = null;
        int protocolIndex = srcURL.indexOf("//") + 2;
        int resourceIndex = srcURL.indexOf('/', protocolIndex);
        String resources = resourceIndex == -1 ? "" : srcURL.substring(resourceIndex);
        newURL = destHostName + resources;
        return newURL;

    }

    /**
     * Method to add response headers into http response object
     * 
     * @param response
     * @param headerMap
     */
    public static void addResponseHeaders(HttpServletResponse response, Map<String, String> headerMap) {
        if (headerMap != null && headerMap.size() > 0) {
            for (String headerKey : headerMap.keySet()) {
                String headerValue = headerMap.get(headerKey);
                // carriage return and new line characters are replaced by spaces
                headerValue = (headerValue == null) ? "" : headerValue.replace('\r', ' ').replace('\n', ' ');
                // setHeader replaces any value already set under the same name rather than adding
                // a second header.
                response.setHeader(headerKey, headerValue);
            }
        }
    }

    /**
     * Returns null for a null service. Service config entries are added first; app config entries
     * only fill keys that are absent or empty, so service-level values take precedence. Any
     * exception is logged and the partially filled map is returned, for example when no metadata
     * is stored under "serviceMetadataKey".
     */
    public static HashMap<String, String> populateConfigMap(Service service) {
        HashMap<String, String> configMap = null;
        try {
            if (service != null) {
                configMap = new HashMap<String, String>();

                boolean passEncrypted = true;
                // A missing or empty flag counts as true, so password values are decrypted unless
                // the service explicitly says "false".
                passEncrypted = (service.getPasswordEncrypted() != null
                        && service.getPasswordEncrypted().length() != 0)
                                ? Boolean.parseBoolean(service.getPasswordEncrypted())
                                : true;

                // Populate Service Config
                ArrayList<ConfigParam> serviceConfigParams = service.getServiceConfig().getServiceConfig();

                boolean serviceInputPassThru = isRequestPassThrough(service);
                boolean serviceOutputPassThru = isResponsePassThrough(service);
                // These two flags go in before any config params, so a config param with the same
                // name overwrites them.
                prepareConfigMap(configMap, "isReqPassThru", String.valueOf(serviceInputPassThru));
                prepareConfigMap(configMap, "isResPassThru", String.valueOf(serviceOutputPassThru));

                Map<String, ConfigParam> appConfigParams = null;
                appConfigParams = MiddlewareUtils.getServiceMetadata(service).getAppConfigParams();

                if (serviceConfigParams != null && !serviceConfigParams.isEmpty()) {
                    Iterator<ConfigParam> itr = serviceConfigParams.iterator();
                    while (itr.hasNext()) {
                        prepareConfigMap(configMap, passEncrypted, itr.next());
                    }
                }

                // Populate App Config
                if (appConfigParams != null && !appConfigParams.isEmpty()) {
                    Set<Map.Entry<String, ConfigParam>> configParamSet = appConfigParams.entrySet();

                    for (Map.Entry<String, ConfigParam> configParamMap : configParamSet) {
                        ConfigParam param = configParamMap.getValue();

                        if (!configMap.containsKey(param.getName())
                                || (configMap.containsKey(param.getName()) && configMap.get(param.getName()).isEmpty())) {
                            prepareConfigMap(configMap, passEncrypted, param);
                        }
                    }
                }
            }
        } catch (Exception e) {
            MiddlewareUtils.maskTrace(e.getMessage(), e);
        }
        return configMap;
    }

    private static void prepareConfigMap(HashMap<String, String> map, String key, String value) {
        map.put(key, value);
    }

    /**
     * Only the four password-style names are decrypted, and only when passEncrypted is true; every
     * other param is copied as-is. A param with a null name throws here.
     */
    private static void prepareConfigMap(HashMap<String, String> map, boolean passEncrypted, ConfigParam param) {
        if (param != null) {
            if (param.getName().equals("pwd") || param.getName().equals("proxypwd")
                    || param.getName().equals("password") || param.getName().equals("proxypassword")) {
                if (passEncrypted) {
                    String decodedValue = EncryptDecryptText.decryptText(param.getValue());
                    map.put(param.getName(), decodedValue);
                } else {
                    map.put(param.getName(), param.getValue());
                }
            } else {
                map.put(param.getName(), param.getValue());
            }
        }
    }

    /**
     * Returns the service exists or not based on given app version.
     * 
     * @param appVersion
     *            - Application Version
     * @param serviceId
     *            - Service Id
     * @param result
     *            - Dataobject present in respective controller
     * @return service object
     */
    public static Service isServiceExists(AppVersion appVersion, String serviceId, Result result) {
        // Returns null when the service is not found, recording the error in result. The error is
        // 10107, with the appId and version, when a version was requested and some version of the
        // app is cached; otherwise it is 10102, with the service id. A registry exception writes
        // its own code and message instead.
        IKonyAppRegistryRead readRegistry = IKonyAppRegistryRead.InstanceManager.getInstance();
        Service service = null;

        try {
            service = readRegistry.getService(appVersion, serviceId);
            if (service == null) {

                String version = appVersion.getVersion();
                String appId = appVersion.getAppId();
                String errorCode;
                if (StringUtils.isNotBlank(version) && isAnyVersionExistForAppId(appId)) {
                    errorCode = "10107";
                    // In this case the "service" param carries the appId, not the serviceId.
                    result.setParam(new com.solvavo.middleware.dataobject.Param("service", appId, "string"));
                    result.setParam(new com.solvavo.middleware.dataobject.Param("version", version, "string"));
                } else {
                    errorCode = "10102";
                    result.setParam(new com.solvavo.middleware.dataobject.Param("service", serviceId, "string"));
                }
                result.setParam(new com.solvavo.middleware.dataobject.Param("opstatus", errorCode, "int"));
                result.setParam(new com.solvavo.middleware.dataobject.Param("errmsg",
                        AppRegistryException.getErrorMessage(errorCode), "string"));
            }

        } catch (AppRegistryException ce) {
            LOGGER.error("Service Object doesn't exist with this AppId and ServiceId", ce);
            // error result
            result.setParam(new com.solvavo.middleware.dataobject.Param("opstatus", ce.getErrorCode(), "int"));
            result.setParam(new com.solvavo.middleware.dataobject.Param("service", serviceId, "string"));
            result.setParam(new com.solvavo.middleware.dataobject.Param("errmsg", ce.getMessage(), "string"));
        }
        return service;
    }

    /**
     * Returns boolean value on basis of service input pass through is true or false
     * 
     * @param service
     * @return boolean
     */
    public static boolean isRequestPassThrough(Service service) {

        // An APIProxyConnector service counts as pass-through only when it has a service input;
        // without one the result is false regardless of type.
        if (service != null && service.getServiceInput() != null) {
            return service.getServiceInput().isPassthrough()
                    || "APIProxyConnector".equalsIgnoreCase(service.getServiceType());
        }
        return false;
    }

    /**
     * Returns boolean value on basis of service output pass through is true or false
     * 
     * @param service
     * @return boolean
     */
    public static boolean isResponsePassThrough(Service service) {

        if (service != null && service.getServiceOutput() != null) {
            return service.getServiceOutput().isPassthrough()
                    || "APIProxyConnector".equalsIgnoreCase(service.getServiceType());
        }
        return false;
    }

    /**
     * Returns boolean value on basis of headers pass through is true or false. This method first checks if the service
     * is of type APIProxy then indicates the pass through of headers is true. For other service types it checks if the
     * pass through is enabled at headers level then returns its value else it returns false.
     * 
     * @param service
     * @return boolean
     */
    public static boolean isHeadersPassThrough(Service service) {

        // Only the first header's flag is consulted, and the header list must be non-null whenever
        // a service input exists.
        if (service != null) {
            if ("APIProxyConnector".equalsIgnoreCase(service.getServiceType())) {
                return true;
            }

            if (service.getServiceInput() != null) {
                List<Header> hParams = service.getServiceInput().getHeaders();
                if (!hParams.isEmpty()) {
                    Header header = hParams.get(0);
                    if (header.isPassthrough())
                        return header.isPassthrough();
                }
            }
        }
        return false;
    }

    /**
     * Returns the highest version of the application available in cache, or "1.0" if none is found
     * 
     * @param appId
     * @return version information
     */
    public static String getRuntimeVersion(String appId) {
        // Falls back to "1.0" both when the appId is blank and when no cached version matches it.
        String availableHigherVersion = getApplicationAvailableHigherVersion(appId);
        if (StringUtils.isBlank(availableHigherVersion))
            return "1.0";
        else
            return availableHigherVersion;
    }

    /**
     * Returns application available higher version.
     * 
     * @param appId
     * @return version information
     */
    public static String getApplicationAvailableHigherVersion(String appId) {
        // Versions are compared as doubles, so "1.10" parses to 1.1 and loses to "1.2". A cached
        // version left blank counts as "1.0". The first of several equal values wins, and a value
        // of 0 or below is never chosen, since the maximum starts at 0. A non-numeric version
        // throws NumberFormatException.
        String resultVersion = null;
        if (StringUtils.isNotBlank(appId)) {
            KonyAppCache appCache = KonyAppCache.getInstance();
            Iterator<Object> iterator = appCache.getAllKeys().iterator();
            double maxVersion = 0d;
            while (iterator.hasNext()) {
                Object currElement = iterator.next();
                if (currElement instanceof AppVersion) {
                    AppVersion cachedVersion = (AppVersion) currElement;
                    String version = StringUtils.isNotBlank(cachedVersion.getVersion()) ? cachedVersion.getVersion()
                            : "1.0";
                    if (appId.equalsIgnoreCase(cachedVersion.getAppId())) {
                        double aDouble = Double.parseDouble(version);
                        if (aDouble > maxVersion) {
                            maxVersion = aDouble;
                            resultVersion = version;
                        }
                    }
                }
            }
        }

        return resultVersion;
    }

    /**
     * Returns any version exist for requested appId available in cache.
     * 
     * @param appId
     * @return boolean
     */
    public static boolean isAnyVersionExistForAppId(String appId) {
        // Unlike the other cache scans, appId is not checked for blankness and must be non-null;
        // the match ignores case.
        KonyAppCache appCache = KonyAppCache.getInstance();
        Iterator<Object> iterator = appCache.getAllKeys().iterator();
        while (iterator.hasNext()) {
            Object currElement = iterator.next();
            if (currElement instanceof AppVersion) {
                AppVersion cachedVersion = (AppVersion) currElement;
                if (appId.equalsIgnoreCase(cachedVersion.getAppId()))
                    return true;

            }
        }

        return false;
    }

    /**
     * Returns null when no metadata is stored under "serviceMetadataKey", and callers that
     * dereference the result then throw.
     */
    public static ServiceMetadata getServiceMetadata(Service service) {
        return (ServiceMetadata) service.getCustomObjMap().get("serviceMetadataKey");
    }

    /**
     * Method to get service details from serviceDefinition object
     * 
     * @param appId
     * @param serviceId
     * @param apiVersion
     * @param service
     * @return service object
     */
    public static Service getIntegrationServiceFromSDO(String appId, String serviceId, String apiVersion,
            Service service) {
        // The incoming appId, serviceId and apiVersion values are always overwritten from the
        // "service" config param. "svc" takes the appId from this service's metadata; "app.svc" is
        // split into both, and any further dot-separated parts are ignored.
        AppVersion appVersion = null;
        ConfigParam configParam = service.getServiceConfig().getConfigParam("service");
        // if Integration Service, then read the service ID and appID
        String configValue = configParam.getValue();
        // split the string by . (dot)
        String[] tokens = configValue.split("\\.");
        // if the configValue does not has . then configValue can consider as
        // service id
        // if the configValue has . then configValue can consider as appId.serviceId
        if (tokens.length == 1) {
            appId = MiddlewareUtils.getServiceMetadata(service).getAppId();
            serviceId = tokens[0];
        } else {
            appId = tokens[0];
            serviceId = tokens[1];
        }
        // Without an explicit API version, the highest cached version of the target app is used,
        // or "1.0" when none is cached.
        apiVersion = (configParam.getApiVersion() != null) ? configParam.getApiVersion()
                : MiddlewareUtils.getRuntimeVersion(appId);
        appVersion = new AppVersion(appId, apiVersion);

        // Lookup errors are written to a throwaway Result, so the caller only sees null when the
        // target service is missing.
        service = MiddlewareUtils.isServiceExists(appVersion, serviceId, new Result());

        return service;
    }

    /**
     * Whatever criteria is passed in, the builder's result is always returned. Keys not starting
     * with "$" and null values are skipped. Pairs are joined with "&" in HashMap iteration order,
     * so {"$top":"10","name":"x"} yields "$top=10".
     */
    public static Criteria prepareCriteria(Criteria criteria, HashMap<String, String> inputMap) throws DataAdapterException {
        if (criteria == null) {
            criteria = new Criteria();
        }

        StringBuilder sbCriteria = new StringBuilder();

        // Collects the "$"-prefixed query options (e.g. $filter, $select, $top)
        // into a single criteria string
        LOGGER.debug("prepareCriteria()");

        if (inputMap != null) {
            for (String key : inputMap.keySet()) {
                if (key.startsWith("$") && inputMap.get(key) != null) {
                    if (sbCriteria.length() > 0) {
                        sbCriteria.append("&");
                    }
                    String value = inputMap.get(key);
                    // The value is URL encoded as expected by the criteria builder
                    String encodedValue = EncodeUtils.encode(value);
                    sbCriteria.append(key).append("=").append(encodedValue);
                }
            }
        }
        CriteriaBuilder criteriaBuilder = CriteriaBuilderFactory.create(sbCriteria.toString());
        criteria = criteriaBuilder.getCriteria();
        return criteria;
    }

    /**
     * This function validates file paths. If filePath is invalid then it returns false otherwise return true. This
     * validation is for security purpose.
     *
     * @param filePath The file path to validate
     * @return true if the file path is valid, otherwise false
     */
    public static boolean isFilePathValid(String filePath) {
        // Checks run in order: forbidden characters, "../" or "..\" sequences, percent escapes,
        // then characters outside printable ASCII; the first failure returns false. A null path
        // throws.
        LOGGER.debug("Validating file path - " + filePath);
        Matcher m = FILE_BLACKLIST_PAT.matcher(filePath);
        if (m.find()) {
            LOGGER.debug("Invalid directory - contains illegal character: " + m.group());
            return false;
        }

        if (filePath.contains("../") || filePath.contains("..\\")) {
            return false;
        }

        Matcher m1 = PERCENTS_PAT.matcher(filePath);
        if (m1.find()) {
            return false;
        }

        int ch;
        if ((ch = hasInvalidChars(filePath)) != -1) {
            LOGGER.debug("Invalid file path - contains unprintable character: " + ch);
            return false;
        }

        return true;
    }

    /**
     * This function validates directory paths. If filePath is invalid then it returns false otherwise return true. This
     * validation is for security purpose.
     *
     * @param filePath The directory path to validate
     * @return true if the directory path is valid, otherwise false
     */
    public static boolean isDirPathValid(String filePath) {
        // Same sequence of checks as isFilePathValid, but with the directory character list, which
        // permits separators and colons.
        LOGGER.debug("Validating directory path - " + filePath);
        Matcher m = DIR_BLACKLIST_PAT.matcher(filePath);
        if (m.find()) {
            LOGGER.debug("Invalid directory - contains illegal character: " + m.group());
            return false;
        }

        if (filePath.contains("../") || filePath.contains("..\\")) {
            return false;
        }

        Matcher m1 = PERCENTS_PAT.matcher(filePath);
        if (m1.find()) {
            return false;
        }

        int ch;
        if ((ch = hasInvalidChars(filePath)) != -1) {
            LOGGER.debug("Invalid file path - contains unprintable character: " + ch);
            return false;
        }

        return true;
    }

    /**
     * This function checks for characters outside the printable range within input text. Return the illegal character
     * if any found else -1.
     *
     * @param text The text to check
     * @return The invalid character
     */
    private static int hasInvalidChars(String text) {
        // Returns the code of the first character outside 0x20 to 0x7E, so a tab yields 9 and 'é'
        // yields 233; -1 means every character is printable ASCII.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch < 0x20 || ch > 0x7e) {
                return ch;
            }
        }
        return -1;
    }

    /**
     * One letter followed by 3 to 29 letters, digits, underscores or hyphens, so the total length
     * is 4 to 30: "abc" fails and "abc_1" passes. A null appId throws.
     */
    public static boolean isValidServiceName(String appId) {
        return appId.matches("[a-zA-Z]{1}[a-zA-Z0-9_-]{3,29}");
    }

    public static boolean isBinaryOperand(Map<String, Object> config) {
        if (config != null) {
            String opCode = (String) config.get("opcode");
            // The opcode must equal one of the four binary enum names exactly; a missing opcode
            // gives false.
            return (DataAdapterConnector.OPCODE.queryBinary.toString().equals(opCode)
                    || DataAdapterConnector.OPCODE.createBinary.toString().equals(opCode)
                    || DataAdapterConnector.OPCODE.updateBinary.toString().equals(opCode)
                    || DataAdapterConnector.OPCODE.deleteBinary.toString().equals(opCode));
        }
        return false;
    }

    /**
     * Returns null for a null map. Only get and put fold keys to lowercase, using the default
     * locale; containsKey, remove and the other methods see the stored lowercase keys as they are.
     * Keys that differ only in case collapse to one entry, and the one visited last wins.
     */
    public static Map<String, Object> convertToLowerCaseMap(Map<String, Object> map) {
        Map<String, Object> lowerCaseHeaderMap = null;

        if (map != null) {
            lowerCaseHeaderMap = new HashMap<String, Object>() {

                @Override
                public Object get(Object key) {
                    return super.get(key == null ? null : key.toString().toLowerCase());
                }

                @Override
                public Object put(String key, Object value) {
                    return super.put(key == null ? null : key.toLowerCase(), value);
                }
            };

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                lowerCaseHeaderMap.put(entry.getKey(), entry.getValue());
            }
        }

        return lowerCaseHeaderMap;
    }

    /**
     * Returns all versions available in cache for AppId
     * 
     * @param appId
     * @return version information
     */
    public static List<AppVersion> getAllVersionsFromCache(String appId) {
        // Returns an empty list, never null, for a blank appId or when nothing matches; the match
        // ignores case.
        List<AppVersion> appVersionList = new ArrayList<>();

        if (StringUtils.isNotBlank(appId)) {
            KonyAppCache appCache = KonyAppCache.getInstance();
            Iterator<Object> iterator = appCache.getAllKeys().iterator();
            while (iterator.hasNext()) {
                Object currElement = iterator.next();
                if (currElement instanceof AppVersion) {
                    AppVersion cachedVersion = (AppVersion) currElement;
                    if (appId.equalsIgnoreCase(cachedVersion.getAppId()))
                        appVersionList.add(cachedVersion);
                }
            }
        }

        return appVersionList;
    }

    public static com.solvavo.middleware.dataobject.Param getKonyParam(String key, String value) {
        com.solvavo.middleware.dataobject.Param pm = new com.solvavo.middleware.dataobject.Param();
        pm.setName(key);
        pm.setValue(value);
        return pm;
    }

    /**
     * Same as the two-argument form, but also sets the param type.
     */
    public static com.solvavo.middleware.dataobject.Param getKonyParam(String key, String value, String type) {
        com.solvavo.middleware.dataobject.Param pm = new com.solvavo.middleware.dataobject.Param();
        pm.setName(key);
        pm.setValue(value);
        pm.setType(type);
        return pm;
    }

    /**
     * Writes the exception's full stack trace into an in-memory writer and returns it as one
     * string.
     */
    public static String getStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true); // auto flush
        e.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    /**
     * A null writer makes this a no-op. An IOException is rethrown as a ScraperException with code
     * "11135" and the original message.
     */
    public static void print(String content, BufferedWriter writer) throws ScraperException {
        try {
            if (writer != null) {
                writer.write(content);
                writer.newLine();
            }
        } catch (IOException e) {
            throw new ScraperException("11135", e.getMessage());
        }
    }

    public static void printMap(String msg, Map<String, String> inputParamsMap, BufferedWriter writer)
            throws ScraperException {
        // The copy leaves the caller's map unmasked. Only keys with non-empty values are replaced
        // with "****"; null and empty values print as they are.
        Map<String, String> printMap = new HashMap<>(inputParamsMap);
        Iterator<String> maskKeyListItr = MiddlewareValidationListener.getKeyList().iterator();
        while (maskKeyListItr.hasNext()) {
            String key = maskKeyListItr.next();
            if (printMap.get(key) != null && printMap.get(key).length() > 0) {
                printMap.put(key, "****");
            }
        }
        MiddlewareUtils.print(msg + printMap, writer);
    }

    public static String getTenantIDFromURL(String requestUrl) {

        if (requestUrl != null) {
            try {
                return new URI(requestUrl).getHost().split("\\.")[0];
            } catch (URISyntaxException e) {
                LOGGER.error("Unable to parse the Envieonment URL");
            }
        }
        return null;
    }

    private MiddlewareUtils() {
    }
}
