/*
 * Gathers per-request metrics into a MetricsBean stored on the request under "metricsBean", then
 * turns that bean, the tenant's environment values and the client's reporting params into one flat
 * JSON record and pushes it to the environment's queue service. Request filters and handlers call
 * the add and set methods while the request runs, and logDetailsToQueue builds and sends the
 * record at the end. Both the top-level request path and the child-service path through
 * pushMetricsForChildServices reach the same private builder, which assembles the record in a
 * fixed order. Helpers also pick timestamps, remote IPs, device ids and session ids, and split
 * client event arrays into batches that fit a byte limit.
 */
package com.solvavo.middleware.metrics;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.DateUtils;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MetricsUtils {
    private static final Logger LOGGER = Logger.getLogger(MetricsUtils.class);
    /**
     * Byte length of the two brackets in the platform default charset, which getBytes() also uses
     * for event sizes, so the batch size counts agree with the measured events.
     */
    private static final int ARRAY_BRACKET_SIZE = "[]".getBytes().length;
    /**
     * Byte cost of one separator between events, counted once per event in
     * splitEventsIntoBatchesCore.
     */
    private static final int COMMA_SIZE = ",".getBytes().length;

    /**
     * Only the bean lookup holds the request lock; addParam runs after the lock is released. With
     * no bean on the request the call does nothing.
     */
    public static void addParamToMetricsBean(DataControllerRequest request, final String paramKey, final Object paramValue) {
        MetricsBean metricsBean = null;
        synchronized (request) {
            metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        }
        if (metricsBean != null) {
            metricsBean.addParam(paramKey, paramValue);
        }
    }

    public static void addParamToMetricsBean(HttpServletRequest request, final String paramKey, final Object paramValue) {
        MetricsBean metricsBean = null;
        synchronized (request) {
            metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        }
        if (metricsBean != null) {
            metricsBean.addParam(paramKey, paramValue);
        }
    }

    /**
     * The durations and byte counts go through incrementParamValue, so calling this more than once
     * for a request adds to the totals instead of replacing them.
     */
    public static void addResponseInfoToMetricsBean(final HttpServletRequest request, long startTimeOfResponseProcessing,
            JsonObject responseJson, int totalRecords, String errMessage, String stackTrace) {
        LOGGER.D().debugLog(Logger.T, "adding response attributes to the metrics bean");

        final MetricsBean metricsBean = (MetricsBean) request.getAttribute ("metricsBean");

        if (metricsBean == null) {
            LOGGER.E().errorLog(Logger.T, "ERROR: Metrics Bean is null in response flow.");
            return;
        }

        // A start time of zero or less means no start time was taken, so no response parsing time
        // is recorded.
        if (startTimeOfResponseProcessing > 0) {
            long responseProcessingDur = System.currentTimeMillis() - startTimeOfResponseProcessing;
            metricsBean.incrementParamValue("respprsdur", responseProcessingDur);
        }
        if (responseJson != null) {
            // Size is measured on Gson's serialized text, in default-charset bytes.
            long respSize = new Gson().toJson(responseJson).getBytes().length;
            metricsBean.incrementParamValue("respbytes", respSize);

            boolean isError = false;
            Object opstatus = StringUtils.EMPTY;
            // A non-zero opstatus marks the response as an error, forces the record count to zero
            // and keeps the opstatus element as the error code; otherwise errcode is the empty
            // string.
            if (responseJson.has("opstatus")
                    && responseJson.get("opstatus").getAsInt() != 0) {
                isError = true;
                totalRecords = 0;
                opstatus = responseJson.get("opstatus");
            }
            metricsBean.addParam("iserror", isError);
            metricsBean.addParam("errcode", opstatus);
        }

        if (errMessage != null) {
            metricsBean.addParam("errmsg", errMessage);
            metricsBean.addParam("errstack", stackTrace);
        }

        // Written on every call, even when no response JSON was given, so the caller's count
        // stands unless an error opstatus reset it to zero above.
        metricsBean.addParam("trecords", totalRecords);
    }

    /**
     * The client's timestamp is the second element of arrObj. It is replaced with the server's
     * current UTC time when it is missing, cannot be parsed or lies in the future, as
     * isDateInFuture returns true in all three cases.
     */
    public static void addTimestamp(JSONObject props, JSONArray arrObj) {
        if (isDateInFuture(arrObj.getString(1))) {
            props.put("ts", DateUtils.getDateUTCString());
        } else {
            props.put("ts", arrObj.get(1));
        }
    }

    /**
     * A "ua" already in the params wins; the header is used only when it is non-blank.
     */
    public static void addUserAgent(HttpServletRequest request, JSONObject reportsParams) {
        if (!reportsParams.has("ua")
                && StringUtils.isNotBlank(request.getHeader("user-agent"))) {
            reportsParams.put("ua",
                    request.getHeader("user-agent"));
        }
    }

    /**
     * Same behaviour as copyValueIfPresentElseSetEmpty: the key is always present in dest
     * afterwards, empty when src lacks it.
     */
    public static void copyHashKeyIfPresentElseSetEmpty(String key, JSONObject src, JSONObject dest) {
        if (src.has(key)) {
            dest.put(key, src.get(key));
        } else {
            dest.put(key, StringUtils.EMPTY);
            logMissing(key);
        }
    }

    /**
     * Unlike the ElseSetEmpty variants, dest is left without the key when src lacks it.
     */
    public static void copyValueIfPresent(String key, JSONObject src, JSONObject dest) {
        if (src.has(key)) {
            dest.put(key, src.get(key));
        } else {
            logMissing(key);
        }
    }

    /**
     * optString turns a non-string value into its text and a missing key into "", so only
     * non-blank values are copied, always as strings. Returns whether a value was copied.
     */
    public static boolean copyValueIfPresentAndNotEmpty(String key, JSONObject src, JSONObject dest) {
        String value = src.optString(key);

        if (StringUtils.isNotBlank(value)) {
            dest.put(key, value);
            return true;
        }

        return false;
    }

    public static void copyValueIfPresentElseSetEmpty(String key, JSONObject src, JSONObject dest) {
        if (src.has(key)) {
            dest.put(key, src.get(key));
        } else {
            dest.put(key, StringUtils.EMPTY);
            logMissing(key);
        }
    }

    /**
     * With the key present, its array is returned. With the key absent, an empty array is returned
     * as long as eventsJsonList has entries; the exception is thrown only when neither dates nor
     * events exist.
     */
    public static JSONArray getDates(String key, JSONObject json, List<JSONArray> eventsJsonList) throws Exception {
        JSONArray datesArray = new JSONArray();
        if (json != null && json.has(key)) {
            datesArray = json.getJSONArray(key);
            LOGGER.D().debugLog(Logger.T, "{} dates size {}", key, datesArray.length());
        } else if (isNullOrEmpty(eventsJsonList)) {
            throw new Exception("Cloud session and event logging report is null. ");
        }
        return datesArray;
    }

    /**
     * Returns null rather than an empty array when json is null or has no "events" key, so callers
     * must check for null.
     */
    public static JSONArray getEventsArray(JSONObject json) throws JSONException {
        return (json != null && json.has("events")) ?
                json.getJSONArray("events") : null;
    }

    /**
     * Internal time is the total minus every measured stage, clamped at zero. Example: total 500,
     * request mapper 20, response mapper 10, backend 300, preprocessor 15 plus URL provider 5,
     * postprocessor 10, parsing 30, custom filter 5 gives 395 external, so idur is 105; a total of
     * 300 would give 0.
     */
    public static long getInternalDurationAndAddDurationDataToJsonIfNotNull(long timeTakenInMillis, MetricsBean metricsBean, JSONObject props) {
        long requestMapperDuration = metricsBean.getParamValueAsLong("reqmapdur");
        long responseMapperDuration = metricsBean.getParamValueAsLong("respmapdur");
        long backendRequestDuration = metricsBean.getParamValueAsLong("serviceTimeInMillis");
        long preProcessorDuration = metricsBean.getParamValueAsLong("preProcessorDur");
        long postProcessorDuration = metricsBean.getParamValueAsLong("postProcessorDur");
        long urlProviderDuration = metricsBean.getParamValueAsLong("urlProviderDur");
        long customFilterDuration = metricsBean.getParamValueAsLong("customFilterDur");
        String timeStamp = metricsBean.getParamAsString("ts");

        // URL provider time is reported as part of the preprocessor time, both in "predur" and in
        // the external sum.
        preProcessorDuration += urlProviderDuration;
        long parsingDuration = metricsBean.getParamValueAsLong("prsdur");

        long totalExternalDuration = requestMapperDuration + responseMapperDuration + backendRequestDuration
                + preProcessorDuration + postProcessorDuration + parsingDuration + customFilterDuration;
        // Custom filter time is subtracted here but has no key of its own in props.
        long internalDuration = Math.max(timeTakenInMillis - totalExternalDuration, 0L);

        if (props != null) {
            props.put("reqmapdur", requestMapperDuration);
            props.put("respmapdur", responseMapperDuration);
            props.put("tdur", timeTakenInMillis);
            props.put("exdur", backendRequestDuration);
            props.put("predur", preProcessorDuration);
            props.put("postdur", postProcessorDuration);
            props.put("prsdur", parsingDuration);
            props.put("idur", internalDuration);
            props.put("ts", timeStamp);
        }

        return internalDuration;
    }

    /**
     * Uses the first X-Forwarded-For entry when the header is present, else a "rip" already in
     * reportsParams, else the socket's remote address.
     */
    public static String getRemoteIp(final HttpServletRequest request, JSONObject reportsParams) {
        return getRemoteIp(request.getRemoteAddr(), request.getHeader("X-Forwarded-For"), reportsParams);
    }

    /**
     * Metrics are produced only when they are enabled in config and the server is not configured
     * as a single-page web app.
     */
    public static boolean isMetricsEnabled() {
        boolean metricsEnabled = (boolean) MetricsProperties.ENABLED.getFromConfig();
        boolean isWebApp = (boolean) ServerProperties.IS_SPA_WEB_APP.getFromConfig();

        return metricsEnabled && !isWebApp;
    }

    public static <T> boolean isNullOrEmpty(final List<T> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isValidServiceCall(ServletRequest request) {
        MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        return metricsBean != null && metricsBean.isValidServiceCall();
    }

    public static void logDetailsToQueue(HttpServletRequest request, long timeTakenInMillis) {
        if (request == null) {
            return;
        }
        TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
        MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        RequestData requestData = (RequestData) request.getAttribute("requestdata");
        String reportingParams = getReportingParams(request, false);
        Object cacheIdFromRequest = request.getAttribute("cacheid");
        String userAgentHeader = request.getHeader("user-agent");

        logDetailsToQueue(tenantBean, metricsBean, requestData, null, request.getRemoteAddr(),
                request.getHeader("X-Forwarded-For"), reportingParams,
                cacheIdFromRequest, userAgentHeader, timeTakenInMillis);
    }

    /**
     * props must hold an "events" array. Crash events are logged as errors when either logging
     * flag is on; every other event is logged only when the client events flag is on, so with both
     * flags off nothing is logged.
     */
    public static void logEventsForDebugging(JSONObject props) {
        String clientIp = props.optString("rip", "unknown client");
        String deviceId = props.optString("did", "unknown device");

        JSONArray events = props.getJSONArray("events");

        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String eventType = event.optString("evttype");

            if ((isMetricsLogClientCrashEventsEnabled() || isMetricsLogClientEventsEnabled())
                    && "crash".equalsIgnoreCase(eventType)) {
                LOGGER.E().errorLog(Logger.T, "Client crash from IP={}, Device={}: {}", clientIp, deviceId, event);
            } else if (isMetricsLogClientEventsEnabled()) {
                LOGGER.D().debugLog(Logger.T, "Client event from IP={}, Device={}: {}", clientIp, deviceId, event);
            }
        }
    }

    /**
     * "ObjectService" is reported as "object", and other type names pass through unchanged before
     * being lowercased. No record is sent unless metrics are enabled and the request's bean was
     * marked as a valid service call.
     */
    public static void pushMetricsForChildServices(DataControllerRequest request, ServiceMetadata serviceMetadata,
            long totalDurationInMilliSeconds, String serviceType) {
        serviceType = getObjectServiceTypeForMetrics(serviceType);
        if (isMetricsEnabled() && isValidServiceCall(request)) {
            logDetailsToQueue(request, serviceMetadata, totalDurationInMilliSeconds, serviceType);
        }
    }

    /**
     * All four keys always end up in props, holding "" when the tenant lacks the environment
     * value.
     */
    public static void setEnvironmentDetails(JSONObject props, TenantBean<AppCache> tenantBean) {
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, EnvironmentProperties.KONY_ACCOUNT_ID.name(), "kaid", props);
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, EnvironmentProperties.ENVIRONMENT_ID.name(), "eid", props);

        // Amazon Specific
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, S3Config.AMAZON_ACCOUNT_ID.name(), "awsid", props);
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, S3Config.AMAZON_EBS_ID.name(), "ebid", props);
    }

    /**
     * props must already have a "sid" key, as getString throws otherwise. A non-blank "rsid" or
     * "sid" from json replaces it, and the timestamp is always reset to server time.
     */
    public static void setEventRelatedParams(JSONObject json, JSONObject props, JSONArray jsonArray) throws JSONException {
        String currentSID = props.getString("sid");
        String rsID = getEventCloudSID(json);
        if (StringUtils.isNotBlank(rsID)) {
            props.put("sid", rsID);
        } else if (StringUtils.isEmpty(currentSID)) {
            LOGGER.E().errorLog(Logger.T, "{} is missing.", "sid");
        }

        props.put("ts", DateUtils.getDateUTCString());
    }

    /**
     * Marks the call as valid so that later metrics gates let it through; without a bean on the
     * request it does nothing.
     */
    public static void setServiceIsValid(final HttpServletRequest request) {
        MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        if (metricsBean != null) {
            metricsBean.setIsValidServiceCall(true);
        }
    }

    /**
     * The device id header wins; otherwise "did" is read from the reporting params. The result is
     * null when there are no params or they fail to parse, and "" when the params lack "did".
     */
    public static String getDeviceID(HttpServletRequest httpServletRequest, boolean isRequestPassthrough) {
        String deviceId = httpServletRequest.getHeader("X-Kony-DeviceId");
        if (StringUtils.isNotBlank(deviceId)) {
            return deviceId;
        }
        String xKonyReportingParams = getReportingParams(httpServletRequest, isRequestPassthrough);
        return getRequiredParamFromReportingParams(xKonyReportingParams,
                "did");
    }

    /**
     * Parse failures are logged and give null, so callers get null for both blank and malformed
     * input.
     */
    public static String getRequiredParamFromReportingParams(String xKonyReportingParams,
            String requiredParam) {
        String param = null;
        if (StringUtils.isNotBlank(xKonyReportingParams)) {
            try {
                JSONObject jsonObject = new JSONObject(xKonyReportingParams);
                param = jsonObject.optString(requiredParam);
            } catch (Exception ex) {
                LOGGER.E().errorLog(Logger.T, "Exception occurred while parsing reporting params", ex);
            }
        }
        return param;
    }

    /**
     * Sources in order of precedence: a request attribute set earlier, the decoded header, then
     * the request parameter. The parameter is skipped for passthrough requests, whose parameters
     * are not read here.
     */
    public static String getReportingParams(HttpServletRequest httpServletRequest, boolean isRequestPassthrough) {
        if (httpServletRequest.getAttribute("konyreportingparams") != null) {
            return (String) httpServletRequest.getAttribute("konyreportingparams");
        } else if (httpServletRequest.getHeader("X-Kony-ReportingParams") != null) {
            return EncodeUtils.decode(httpServletRequest.getHeader("X-Kony-ReportingParams"));
        } else if (!isRequestPassthrough) {
            return httpServletRequest.getParameter("konyreportingparams");
        }
        return null;
    }

    /**
     * Same lookup order as the servlet overload, for the data controller request.
     */
    public static String getReportingParams(DataControllerRequest dataControllerRequest, boolean isRequestPassthrough) {
        if (dataControllerRequest.getAttribute("konyreportingparams") != null) {
            return (String) dataControllerRequest.getAttribute("konyreportingparams");
        } else if (dataControllerRequest.getHeader("X-Kony-ReportingParams") != null) {
            return EncodeUtils.decode(dataControllerRequest.getHeader("X-Kony-ReportingParams"));
        } else if (!isRequestPassthrough) {
            return dataControllerRequest.getParameter("konyreportingparams");
        }
        return null;
    }

    public static List<JSONArray> splitEventsIntoBatches(JSONArray events, long batchSizeInBytes) {
        if (events == null || events.length() == 0) {
            return new ArrayList<>();
        }
        // This fast path compares the byte count of the whole array with the limit, as the
        // batching path does.
        if (events.toString().getBytes().length <= batchSizeInBytes) {
            // Arrays.asList returns a fixed-size list, while the other paths return an ArrayList,
            // so callers should not add to the result.
            return Arrays.asList(events);
        } else {
            return splitEventsIntoBatchesCore(events, batchSizeInBytes);
        }
    }

    /**
     * Fallback reporting params for calls that carry none, built from bean values with "" for each
     * missing one.
     */
    static JSONObject addReportingParamsForAPI(MetricsBean metricsBean) {
        JSONObject apiJson = new JSONObject();
        apiJson.put("stype", "b2c");
        apiJson.put("sdktype", "API");
        apiJson.put("sdkversion", StringUtils.EMPTY);
        metricsBean.copyParam("aid", apiJson, StringUtils.EMPTY);
        metricsBean.copyParam("mfaid", apiJson, StringUtils.EMPTY);
        metricsBean.copyParam("aname", apiJson, StringUtils.EMPTY);
        metricsBean.copyParam("mfaname", apiJson, StringUtils.EMPTY);
        metricsBean.copyParam("mfbaseid", apiJson, StringUtils.EMPTY);
        return apiJson;
    }

    /**
     * When no metadata is passed, it is taken from requestData, which is the servlet path;
     * child-service calls pass metadata and a null requestData.
     */
    static void addServiceTypeAndConnectorType(JSONObject props, RequestData requestData, ServiceMetadata serviceMetadata,
            MetricsBean metricsBean) {
        if (serviceMetadata == null) {
            serviceMetadata = requestData.getServiceMetadata();
        }

        String serviceType = metricsBean.getParamAsString("svctype");
        if (StringUtils.isNotBlank(serviceType)) {
            props.put("svctype", serviceType);
        }

        // Service metadata calls are flagged by the operation name and get a fixed connector type
        // without looking at the metadata.
        if ("not applicable".equalsIgnoreCase(metricsBean.getParamAsString("oname"))) {
            LOGGER.D().debugLog(Logger.T, "connection type is not applicable as this is a service metadata call");
            props.put("contype", "not applicable");
        } else if (serviceMetadata != null) {
            IdentityProvider.ConnectorType conType = IdentityProvider.ConnectorType.getByName(
                    serviceMetadata.getService().getServiceType());
            // For data adapter connectors the short name comes from the bean's "contype" value and
            // is omitted when no short name is found; every other connector type uses its own
            // short name.
            if (conType == IdentityProvider.ConnectorType.dataAdapterConnector) {
                String daShortName = DataAdapterNames.getShortName(metricsBean.getParamAsString("contype"));
                if (StringUtils.isNotBlank(daShortName)) {
                    props.put("contype", daShortName);
                }
            } else {
                props.put("contype", conType.getShortName());
            }
        } else {
            LOGGER.W().warnLog(Logger.T, "contype will not be sent to metrics as service metadata is null");
        }
    }

    /**
     * Blanks the remote IP and user id in the given object itself, not a copy, when PII encoding
     * is on, so the caller's payload loses those values.
     */
    public static String getPayloadToLog(final JSONObject payload) {
        if ((boolean)MetricsProperties.ENCODE_PII.getFromConfig()) {
            payload.put("rip", StringUtils.EMPTY);
            payload.put("kuid", StringUtils.EMPTY);
        }
        return payload.toString();
    }

    /**
     * CRC32.getValue is the unsigned 32-bit checksum, so the result is a decimal string from 0 to
     * 4294967295. The input is read in default-charset bytes.
     */
    static String getCRC32Hash(String input) {
        CRC32 crc32 = new CRC32();
        crc32.update(input.getBytes());
        return String.valueOf(crc32.getValue());
    }

    /**
     * Treats null and unparseable dates as future dates, so callers fall back to server time for
     * them.
     */
    static boolean isDateInFuture(String date) {
        if (date == null) {
            return true;
        }

        try {
            Date clientDate = DateUtils.getUTCDateFormat().parse(date);
            return clientDate.after(new Date());
        } catch (ParseException e) {
            LOGGER.W().warnLog(Logger.T, "Unable to parse client timestamp", e);
            return true;
        }
    }

    /**
     * Events are kept in order. An event that cannot fit even alone in a batch is logged and
     * dropped. Example with limit 100 and events of 40, 40 and 30 bytes: the size goes 2, 43, 84;
     * adding the third gives 114, which is at least 100, so [40,40] is flushed, and the 30-byte
     * event starts a new batch.
     */
    private static List<JSONArray> splitEventsIntoBatchesCore(JSONArray events, long batchSizeInBytes) {
        List<JSONArray> eventList = new ArrayList<>();
        JSONArray currentArray = new JSONArray();
        int currentArraySize = ARRAY_BRACKET_SIZE;
        for (int i = 0; i < events.length(); i++) {
            JSONObject currentEvent = events.getJSONObject(i);
            int currentEventSize = currentEvent.toString().getBytes().length;

            if (currentEventSize > batchSizeInBytes - ARRAY_BRACKET_SIZE) {
                LOGGER.E().errorLog(Logger.T, "Exceeded maximum size of the event in a message: {}", currentEvent);
                continue;
            }

            // The comparison is >=, so a batch is flushed when adding the event would reach the
            // limit exactly. An empty batch is never flushed: an event of exactly the limit less
            // the brackets passes the size check above and goes alone into the fresh batch.
            if (currentArray.length() > 0 && currentEventSize + currentArraySize >= batchSizeInBytes) {
                eventList.add(currentArray);
                currentArray = new JSONArray();
                currentArraySize = ARRAY_BRACKET_SIZE;
            }

            currentArray.put(currentEvent);
            // Each event is counted with one separator, one more than a batch really holds, so the
            // running size overstates the text by one byte and the limit is kept.
            currentArraySize += currentEventSize + COMMA_SIZE;
        }
        // Flushes the last batch; events that were all dropped for size give an empty list.
        if (currentArray.length() > 0) {
            eventList.add(currentArray);
        }
        return eventList;
    }

    /**
     * "metrics" is always present, as an empty array when the bean holds no custom metrics.
     */
    private static void addCustomMetricsData(MetricsBean metricsBean, JSONObject props) {
        props.put("metrics", new JSONArray());
        final JSONArray metricsObj = metricsBean.getKonyCustomMetrics().getCustomMetricsJSONArray();
        if (metricsObj.length() > 0) {
            props.put("metrics", metricsObj);
        }
    }

    /**
     * opstatus defaults to 0 and is overwritten from the stored response context when that context
     * holds it.
     */
    private static void addResponseData(MetricsBean metricsBean, JSONObject props) {
        metricsBean.copyParam("httpStatusCode", props);
        props.put("opstatus", 0L);

        String responseString = metricsBean.getParamAsString("mw_response_context_data");
        if (StringUtils.isNotBlank(responseString)) {
            JSONObject responseJSON = new JSONObject(responseString);
            copyLongValueIfPresentElseSet0(responseJSON, props, "opstatus");
            copyLongValueIfPresentElseSet0(responseJSON, props, "httpStatusCode");
            copyValueIfPresent("errmsg", responseJSON, props);
        }

        metricsBean.copyParam("respbytes", props);
        metricsBean.copyParam("trecords", props);
        metricsBean.copyParam("cnfcnt", props);
        metricsBean.copyParam("respprsdur", props);
        metricsBean.copyParam("errstack", props);
        metricsBean.copyParam("errmsg", props);

        // A flag set on the bean by addResponseInfoToMetricsBean takes precedence; otherwise any
        // non-zero opstatus counts as an error.
        boolean isError = metricsBean.getParam("iserror") != null ?
                (boolean)metricsBean.getParam("iserror") :
                (long)props.get("opstatus") != 0L;
        props.put("iserror", isError);

        // The error code is the bean's value when set, else the non-zero opstatus, else the key is
        // left out.
        Object errorCode = metricsBean.getParam("errcode") != null ?
                metricsBean.getParam("errcode") :
                (long)props.get("opstatus") != 0L ?
                        props.get("opstatus") :
                        null;
        putIfNotNull("errcode", errorCode, props);
    }

    private static void addServiceData(MetricsBean metricsBean, JSONObject props) {
        putIfNotNull("psvcid", metricsBean.getParentServiceNameForMetrics(), props);
        putIfNotNull("psvcgroup", metricsBean.getParentServiceGroup(), props);
        metricsBean.copyParam("svcgroup", props);
        metricsBean.copyParam("svcid", props);
        metricsBean.copyParam("oname", props);
        metricsBean.copyParam("omethod", props);
        metricsBean.copyParam("svcver", props);
        metricsBean.copyParam("rver", props);
        metricsBean.copyParam("reqtype", props);
        metricsBean.copyParam("reqbytes", props);
        metricsBean.copyParam("reqprsdur", props);
    }

    /**
     * A null environment value becomes "" under destKey and is logged at trace level.
     */
    private static void copyEnvironmentValueIfPresentElseSetEmpty(TenantBean<AppCache> tenantBean,
            String srcKey, String destKey, JSONObject dest) {
        String value = tenantBean.getEnvProperty(srcKey);
        if (value != null) {
            dest.put(destKey, value);
        } else {
            dest.put(destKey, StringUtils.EMPTY);
            logMissing(destKey);
        }
    }

    /**
     * Zero is written first so that a missing or non-numeric value leaves 0. Example: "200" gives
     * 200, and "abc" logs an error and leaves 0.
     */
    private static void copyLongValueIfPresentElseSet0(JSONObject src, JSONObject dest, String key) {
        dest.put(key, 0L);
        if (src.has(key)) {
            try {
                dest.put(key, Long.parseLong(src.get(key).toString()));
            } catch (NumberFormatException e) {
                LOGGER.E().errorLog(Logger.T, "Invalid {} value found in response", key);
                LOGGER.E().errorLog(Logger.T, "{}", e);
            }
        }
    }

    private static void copyReportingParams(Object cacheIdFromRequest, String userAgentHeader, JSONObject src, JSONObject dest) {
        copyValueIfPresent("aid", src, dest); //appid
        copyValueIfPresent("aname", src, dest); //AppName

        copyValueIfPresent("chnl", src, dest); //Channel

        copyValueIfPresent("did", src, dest); //did

        copyValueIfPresent("atype", src, dest); //AppType

        //Plat,  xmode, sessiontype
        copyValueIfPresent("plat", src, dest);
        copyValueIfPresent("xmode", src, dest);
        copyValueIfPresent("sessiontype", src, dest);

        copyValueIfPresent("dm", src, dest); //Device model

        copyValueIfPresent("os", src, dest); //OS

        copyValueIfPresent("stype", src, dest);

        copyValueIfPresent("aver", src, dest); //Application Version

        copyValueIfPresent("sdktype", src, dest); //sdktype
        copyValueIfPresent("sdkversion", src, dest); //sdkversion

        copyValueIfPresent("mfaid", src, dest); //Application Id
        copyValueIfPresent("mfbaseid", src, dest); //mfbaseid

        copyValueIfPresent("mfaname", src, dest); //Application Name
        copyValueIfPresent("sessiontype", src, dest); //sessiontype

        copyValueIfPresentElseSetEmpty("fid", src, dest);

        copyHashKeyIfPresentElseSetEmpty("kuid", src, dest);

        // The session id is chosen by CloudUtils from the cache id and the params; when it is
        // blank, "sid" is left out of dest.
        String sid = CloudUtils.getCloudSID(cacheIdFromRequest, src);

        if (StringUtils.isNotBlank(sid)) {
            dest.put("sid", sid);
        } else {
            LOGGER.D().debugLog(Logger.T, "{} missing in service logging.",
                    "sid");
        }

        // A non-empty "ua" from the params wins over the request header.
        if (src.has("ua")
                && src.getString("ua").length() > 0) {
            dest.put("ua",
                    src.get("ua"));
        } else if (StringUtils.isNotBlank(userAgentHeader)) {
            dest.put("ua", userAgentHeader);
        } else {
            LOGGER.D().debugLog(Logger.T, "{} missing in service logging",
                    "ua");
        }
    }

    /**
     * "rsid" wins over "sid"; when both are blank or missing, "" is returned.
     */
    private static String getEventCloudSID(JSONObject json) throws JSONException {
        String sid = json.optString("rsid");
        if (StringUtils.isBlank(sid)) {
            sid = json.optString("sid");
        }
        return sid;
    }
    
    private static String getObjectServiceTypeForMetrics(String serviceType) {
        if ("ObjectService".equalsIgnoreCase(serviceType)) {
            return "object";
        } else {
            return serviceType;
        }
    }

    /**
     * Only the first X-Forwarded-For entry is used, split on commas and whitespace, so a header of
     * two hops gives the first; without the header the "rip" param or the socket address is used.
     */
    private static String getRemoteIp(final String remoteAddress, final String xForwardedForHeader, JSONObject reportsParams) {
        String remoteIp = reportsParams.opt("rip") != null ?
                reportsParams.get("rip").toString() : remoteAddress;

        String[] parts = xForwardedForHeader != null ? xForwardedForHeader.split("[\\s,]+") : new String[0];
        return parts.length > 0 ? parts[0] : remoteIp;
    }

    private static boolean isMetricsLogClientCrashEventsEnabled() {
        return (boolean) MetricsProperties.LOG_CLIENT_CRASH_EVENTS.getFromConfig();
    }

    private static boolean isMetricsLogClientEventsEnabled() {
        return (boolean) MetricsProperties.LOG_CLIENT_EVENTS.getFromConfig();
    }

    private static boolean isValidServiceCall(DataControllerRequest dataControllerRequest) {
        MetricsBean metricsBean = (MetricsBean) dataControllerRequest
                .getAttribute("metricsBean");
        return metricsBean != null && metricsBean.isValidServiceCall();
    }

    /**
     * serviceType must not be null, as it is lowercased and stored on the bean as "svctype" before
     * the record is built. A null bean passes through to the shared builder, which then returns
     * without sending.
     */
    private static void logDetailsToQueue(DataControllerRequest request, ServiceMetadata serviceMetadata,
            long timeTakenInMillis, String serviceType) {
        if (request == null) {
            return;
        }
        TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(request);
        MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        String reportingParams = getReportingParams(request, false);
        Object cacheIdFromRequest = request.getAttribute("cacheid");
        String userAgentHeader = request.getHeader("user-agent");

        metricsBean.addParam("svctype", serviceType.toLowerCase());

        logDetailsToQueue(tenantBean, metricsBean, null, serviceMetadata, request.getRemoteAddr(),
                request.getHeader("X-Forwarded-For"), reportingParams,
                cacheIdFromRequest, userAgentHeader, timeTakenInMillis);
    }

    /**
     * Returns silently when there is no environment or bean. Any failure while building or sending
     * is logged and swallowed, so metrics problems never reach the caller's request.
     */
    private static void logDetailsToQueue(TenantBean<AppCache> tenantBean, MetricsBean metricsBean,
            RequestData requestData, ServiceMetadata serviceMetadata,
            String remoteAddress, String xForwardedForHeader, String reportingParams,
            Object cacheIdFromRequest, String userAgentHeader,
            long timeTakenInMillis) {
        if (EnvironmentFactory.getEnvironment() == null || metricsBean == null) {
            return;
        }

        try {
            com.solvavo.middleware.connectors.logservice.QueueService queueService = EnvironmentFactory.getEnvironment().getQueueService();

            JSONObject props = new JSONObject();
            // The request id is the one held by DiagnosticContext for the current thread, and it
            // is omitted when absent.
            putIfNotNull("rid", DiagnosticContext.getRequestId(), props);

            // Set environment properties
            setEnvironmentDetails(props, tenantBean);

            //Service Data
            addServiceData(metricsBean, props);

            addCustomMetricsData(metricsBean, props);

            addServiceTypeAndConnectorType(props, requestData, serviceMetadata, metricsBean);

            getInternalDurationAndAddDurationDataToJsonIfNotNull(timeTakenInMillis, metricsBean, props);

            addResponseData(metricsBean, props);

            // None of the steps above put "rip" into props, so the fallback here is the socket
            // address unless X-Forwarded-For is present.
            props.put("rip", getRemoteIp(
                    remoteAddress, xForwardedForHeader, props));

            props.put("protectpii", MetricsProperties.ENCODE_PII.getFromConfig());

            // Malformed reporting params throw JSONException here, which ends the record in the
            // first catch block.
            JSONObject json = StringUtils.isNotBlank(reportingParams) ?
                    new JSONObject(reportingParams) : MetricsUtils.addReportingParamsForAPI(metricsBean);

            LOGGER.D().debugLog(Logger.T, "Reporting params json : {}", json);

            // Client reporting values are copied last, so they add device, app and session keys on
            // top of the server-side data before the raw params and record go to the queue
            // together.
            copyReportingParams(cacheIdFromRequest, userAgentHeader, json, props);
            queueService.pushEventsWithRequestMetrics(json, props);
        } catch (JSONException joex) {
            LOGGER.E().errorLog(Logger.T, "error while converting json request to JSON object ", joex);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "ERROR : Cannot generate metrics. Attribute values are missing", e);
        }
    }

    /**
     * Logged at trace level because absent keys are expected for many clients.
     */
    private static void logMissing(String key) {
        LOGGER.D().traceLog(Logger.T, "{} is missing", key);
    }

    /**
     * Keeps absent values out of the record instead of storing JSON null.
     */
    private static void putIfNotNull(String key, Object srcValue, JSONObject dest) {
        if (srcValue != null) {
            dest.put(key, srcValue);
        }
    }

    private MetricsUtils() {
        // Static utility class; not meant to be instantiated.
    }
}
