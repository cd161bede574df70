/*
 * Turns per-request metrics into queue events and provides metrics configuration getters backed by
 * MetricsProperties. The public logDetailsToQueue entry point and the data-controller path both
 * collect tenant, MetricsBean, reporting params and client address data from a request. Both then
 * call one private overload, which builds a props JSON and a reporting-params JSON and pushes both
 * to the environment's QueueService. The MetricsBean stored under the request attribute
 * "metricsBean" is the shared state: handlers add params to it while a request is processed, and
 * the logging path reads them back into props. Other helpers split client event arrays into
 * size-bounded batches, replace future client timestamps, hash or blank personal data when PII
 * encoding is on, and start in-memory queue consumers when cloud support is off.
 */
package com.solvavo.middleware.connectors.logservice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wellato.metrics.MessageProcessing;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.connectors.logservice.inmemory.InMemoryQueueConsumerThreadPool;
import com.solvavo.middleware.connectors.logservice.inmemory.MemoryQueue;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MetricsBeanUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor at the end keeps it from being instantiated.
 */
public final class MetricsUtils {

    private static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger(MetricsUtils.class);

    /**
     * Treats a null or unparsable timestamp as being in the future, so callers such as
     * addTimestamp fall back to the server clock; the text is parsed as yyyy-MM-dd HH:mm:ss in
     * UTC.
     */
    public static boolean isDateInFuture(String date) {
        if (date == null) {
            return true;
        }

        try {
            Date clientDate = getDateFormatter().parse(date);
            return clientDate.after(new Date());
        } catch (ParseException e) {
            LOGGER.warn("Unable to parse client timestamp", e);
            return true;
        }
    }

    /**
     * Packs events greedily in input order: each event's serialized byte length plus one comma is
     * added to a running size, and a new batch is opened when adding the next event would reach or
     * pass the limit. Events larger than the limit on their own are logged and dropped, so the
     * batches together can hold fewer events than the input.
     */
    public static List<JSONArray> splitEventsIntoBatches(JSONArray events, long batchSizeInBytes) {
        List<JSONArray> eventList = new ArrayList<>();
        // Null or empty input yields an empty list, never null.
        if (events == null || events.length() == 0) {
            return eventList;
        }

        // Fast path checks byte count, like the events below, so multi-byte text is measured
        // the same way in each.
        if (events.toString().getBytes().length <= batchSizeInBytes) {
            eventList.add(events);
            return eventList;
        }

        // Sizes use the platform default charset through getBytes, the same measure applied to
        // each event below.
        int arrayBracketSize = "[]".getBytes().length;
        int commaSize = ",".getBytes().length;

        JSONArray currentArray = new JSONArray();
        // Worked example with a 100-byte limit and events of 40, 40 and 30 bytes: the size starts
        // at 2, the first event brings it to 43 and the second to 84, and the third sees 30 + 84 =
        // 114 >= 100, so the first two are flushed and the third starts a new batch.
        int currentArraySize = arrayBracketSize;
        int currentIndex = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject currentEvent = events.getJSONObject(i);
            int currentEventSize = currentEvent.toString().getBytes().length;

            if (currentEventSize > batchSizeInBytes) {
                // can't handle this event, so skip it
                LOGGER.error("Exceeded maximum size of the event in a message: {}", currentEvent.toString());
                continue;
            }

            // The >= comparison flushes as soon as the next event would make the running size
            // reach the limit, not only exceed it.
            if (currentEventSize + currentArraySize >= batchSizeInBytes) {
                eventList.add(currentArray);
                currentArray = new JSONArray();
                currentArraySize = commaSize;
                currentIndex = 0;
            }

            // currentIndex is the next free slot, so put(index, value) appends in order; it
            // restarts at 0 with each new batch.
            currentArray.put(currentIndex, currentEvent);
            currentArraySize += currentEventSize + commaSize;
            currentIndex++;
        }

        // Flushes the last partial batch; if every event was oversized, nothing is added and the
        // result is an empty list.
        if (currentArray.length() > 0) {
            eventList.add(currentArray);
        }
        return eventList;
    }

    /**
     * A new formatter is built on every call because SimpleDateFormat keeps mutable parse state
     * and is not thread-safe; UTC fixes how client timestamps are read.
     */
    private static SimpleDateFormat getDateFormatter() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(utc);
        return formatter;
    }

    /**
     * Metrics count as enabled only when the ENABLED property is true and MiddlewareUtils reports
     * that the process is not a web app.
     */
    public static Boolean isMetricsEnabled() {
        return (Boolean) MetricsProperties.ENABLED.getFromConfig() && !MiddlewareUtils.isWebApp();
    }

    /**
     * A call is valid only if a MetricsBean is attached under "metricsBean" and has been marked
     * valid, as setServiceIsValid does.
     */
    public static Boolean isValidServiceCall(ServletRequest request) {
        MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        return metricsBean != null && metricsBean.isValidServiceCall();
    }

    /**
     * Does nothing when no MetricsBean is attached to the request.
     */
    public static void setServiceIsValid(HttpServletRequest request) {
        MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        if (metricsBean != null) {
            metricsBean.setIsValidServiceCall(true);
        }
    }

    public static String getMetricsProviderUrl() {
        return (String) MetricsProperties.PROVIDER_URL.getFromConfig();
    }

    public static String getMetricsUrlPackagePrefixes() {
        return (String) MetricsProperties.URL_PACKAGE_PREFIXES.getFromConfig();
    }

    public static String getMetricsIntialContextFactory() {
        return (String) MetricsProperties.INITIAL_CONTEXT_FACTORY.getFromConfig();
    }

    public static String getMetricsSecurityPrincipalName() {
        return (String) MetricsProperties.SECURITY_PRINCIPAL_NAME.getFromConfig();
    }

    public static Boolean isSecurityCredentialsEncrypted() {
        return ServerProperties.USE_ENCRYPTION.getFromConfig();
    }

    /**
     * When server-wide encryption is on, the stored credential is decrypted before it is returned;
     * otherwise the configured value is returned as is.
     */
    public static String getSecurityCredentials() {
        if (isSecurityCredentialsEncrypted()) {
            return EncryptDecryptText.decryptText((String) MetricsProperties.SECURITY_CREDENTIALS.getFromConfig());
        }
        return (String) MetricsProperties.SECURITY_CREDENTIALS.getFromConfig();
    }

    /**
     * Passes 1 and Integer.MAX_VALUE as the bounds for the configured retry count.
     */
    public static int getMetricsRetryCount() {
        return (Integer) MetricsProperties.MAX_RETRY_COUNT_LIMIT.getFromConfig(1, Integer.MAX_VALUE);
    }

    public static int getMetricsFailoverRetryCount() {
        // Passes the general retry count as the upper bound, so the failover retry setting is read
        // against getMetricsRetryCount().
        return (Integer) MetricsProperties.FAILOVER_RETRIES.getFromConfig(1, getMetricsRetryCount());
    }

    public static int getMetricsFailoverDuration() {
        return (Integer) MetricsProperties.FAILOVER_DURATION.getFromConfig(1, Integer.MAX_VALUE);
    }

    public static boolean isMetricsLogClientEventsEnabled() {
        return (Boolean) MetricsProperties.LOG_CLIENT_EVENTS.getFromConfig();
    }

    public static boolean isMetricsLogClientCrashEventsEnabled() {
        return (Boolean) MetricsProperties.LOG_CLIENT_CRASH_EVENTS.getFromConfig();
    }

    /**
     * Sets "ua" from the request header only when the params lack it and the header is non-blank,
     * so a client-supplied value is kept.
     */
    public static void addUserAgent(HttpServletRequest request, JSONObject reportsParams) {
        if (!reportsParams.has("ua") && StringUtils.isNotBlank(request.getHeader("user-agent"))) {
            reportsParams.put("ua", request.getHeader("user-agent"));
        }
    }

    /**
     * Only the attribute lookup synchronizes on the request object; addParam runs after the lock
     * is released.
     */
    public static void addParamToMetricsBean(DataControllerRequest request, String paramKey, Object paramValue) {
        MetricsBean metricsBean = null;
        synchronized (request) {
            metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        }

        if (metricsBean != null) {
            metricsBean.addParam(paramKey, paramValue);
        }
    }

    /**
     * Normalises "ObjectService" to "object" before the enabled and validity checks, then records
     * the child service through the private data-controller overload.
     */
    public static void pushMetricsForChildServices(DataControllerRequest request,
                                                   ServiceMetadata serviceMetadata, long totalDurationInMilliSeconds, String serviceType) {
        serviceType = getObjectServiceTypeForMetrics(serviceType);
        if (isMetricsEnabled() && isValidServiceCall(request)) {
            logDetailsToQueue(request, serviceMetadata, totalDurationInMilliSeconds, serviceType);
        }
    }

    /**
     * Servlet entry point: passes the RequestData attribute and no ServiceMetadata, so
     * addServiceTypeAndConnectorType later takes the metadata from RequestData.
     */
    public static void logDetailsToQueue(HttpServletRequest request, long timeTakenInMillis) {
        if (request == null) {
            return;
        }
        TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
        MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        RequestData requestData = (RequestData) request.getAttribute("requestdata");
        String reportingParams = MiddlewareUtils.getReportingParams(request, false);
        Object cacheIdFromRequest = request.getAttribute("cacheid");
        String userAgentHeader = request.getHeader("user-agent");
        logDetailsToQueue(tenantBean, metricsBean, requestData, null, request.getRemoteAddr(),
            request.getHeader("X-Forwarded-For"), reportingParams, cacheIdFromRequest, userAgentHeader,
            timeTakenInMillis);
    }

    // Builds default reporting params for API calls that carry none
    public static JSONObject addReportingParamsForAPI(final MetricsBean metricsBean) {
        // The fixed "stype" and "sdktype" values mark the record as a direct API call; the
        // remaining keys come from the bean or become empty strings, so each one is present in the
        // result.
        final JSONObject apiJson = new JSONObject();
        apiJson.put("stype", "b2c");
        apiJson.put("sdktype", "API");
        apiJson.put("sdkversion", StringUtils.EMPTY);
        copyValueIfPresentElseSetEmptyString("aid", metricsBean.getParam("aid"), apiJson);
        copyValueIfPresentElseSetEmptyString("mfaid", metricsBean.getParam("mfaid"), apiJson);
        copyValueIfPresentElseSetEmptyString("aname", metricsBean.getParam("aname"), apiJson);
        copyValueIfPresentElseSetEmptyString("mfaname", metricsBean.getParam("mfaname"), apiJson);
        copyValueIfPresentElseSetEmptyString("mfbaseid", metricsBean.getParam("mfbaseid"), apiJson);
        return apiJson;
    }

    /**
     * A null source is stored as an empty string, so dest gains the key in every case.
     */
    public static void copyValueIfPresentElseSetEmptyString(String key, Object srcValue, JSONObject dest) {
        dest.put(key, srcValue != null ? srcValue : "");
    }

    public static boolean isEncodePIIEnabled() {
        return (Boolean) MetricsProperties.ENCODE_PII.getFromConfig();
    }

    public static String getRemoteIp(HttpServletRequest request, JSONObject reportsParams) {
        return getRemoteIp(request.getRemoteAddr(), request.getHeader("X-Forwarded-For"), reportsParams);
    }

    /**
     * Returns an empty string when PII encoding is on. Otherwise an existing "rip" in
     * reportsParams takes the place of remoteAddress, and getXForwardedIP then lets a non-empty
     * X-Forwarded-For header override both.
     */
    public static String getRemoteIp(String remoteAddress, String xForwardedForHeader, JSONObject reportsParams) {
        if (!isEncodePIIEnabled()) {
            String remoteIp = reportsParams.has("rip") && reportsParams.get("rip") != null
                ? reportsParams.get("rip").toString()
                : remoteAddress;
            return getXForwardedIP(xForwardedForHeader, remoteIp);
        }
        return "";
    }

    /**
     * Returns the unsigned CRC32 checksum as a decimal string in the range 0 to 4294967295;
     * copyHashValueIfPresent uses it to mask "kuid". Bytes come from the platform default charset,
     * so non-ASCII input hashes by that charset.
     */
    public static String getCRC32Hash(String input) {
        CRC32 crc32 = new CRC32();
        crc32.update(input.getBytes());
        return String.valueOf(crc32.getValue());
    }

    /**
     * Index 1 of arrObj holds the client timestamp; a future, null or unparsable value is replaced
     * by the server's current UTC time, and any other value is copied unchanged.
     */
    public static void addTimestamp(JSONObject props, JSONArray arrObj) {
        if (isDateInFuture(arrObj.getString(1))) {
            props.put("ts", CloudUtils.getDateUTCString(new Date()));
        } else {
            props.put("ts", arrObj.get(1));
        }
    }

    /*
     * Methods to construct internal duration of request processing in middleware
     **/
    public static long getInternalDurationAndAddDurationDataToJsonIfNotNull(long timeTakenInMillis, MetricsBean metricsBean, JSONObject props) {
        // Each phase duration is read from the bean as a long under its param name.
        long requestMapperDuration = metricsBean.getParamValueAsLong("reqmapdur");
        long responseMapperDuration = metricsBean.getParamValueAsLong("respmapdur");
        long backendRequestDuration = metricsBean.getParamValueAsLong("serviceTimeInMillis");
        long preProcessorDuration = metricsBean.getParamValueAsLong("preProcessorDur");
        long postProcessorDuration = metricsBean.getParamValueAsLong("postProcessorDur");
        long urlProviderDuration = metricsBean.getParamValueAsLong("urlProviderDur");
        // URL provider time is folded into the pre-processor phase and reported inside "predur",
        // not on its own.
        preProcessorDuration += urlProviderDuration;
        long parsingDuration = metricsBean.getParamValueAsLong("prsdur");
        long totalExternalDuration = requestMapperDuration + responseMapperDuration + backendRequestDuration
            + preProcessorDuration + postProcessorDuration + parsingDuration;
        // Internal time is the total minus every external phase, clamped at 0. Example: total 500
        // with request mapping 20, response mapping 30, backend 300, pre-processing 40 plus URL
        // provider 10, post-processing 0 and parsing 50 sums to 450, giving 50; phases summing
        // past 500 would give 0.
        long internalDuration = (timeTakenInMillis - totalExternalDuration < 0) ? 0 : timeTakenInMillis - totalExternalDuration;
        // With null props only the duration is computed. The mapper durations are autoboxed longs,
        // so putIfNotNull stores them in every case.
        if (props != null) {
            putIfNotNull("reqmapdur", requestMapperDuration, props);
            putIfNotNull("respmapdur", responseMapperDuration, props);
            props.put("tdur", timeTakenInMillis);
            props.put("exdur", backendRequestDuration);
            props.put("predur", preProcessorDuration);
            props.put("postdur", postProcessorDuration);
            props.put("prsdur", parsingDuration);
            props.put("idur", internalDuration);
        }
        return internalDuration;
    }

    /**
     * The match ignores case, so "objectservice" also becomes "object"; any other value, including
     * null, is returned unchanged.
     */
    private static String getObjectServiceTypeForMetrics(String serviceType) {
        return "ObjectService".equalsIgnoreCase(serviceType)
            ? "object"
            : serviceType;
    }

    /**
     * Stamps the lowercased service type on the bean as "svctype" before delegating, and passes no
     * RequestData, so the caller's ServiceMetadata supplies the connector type.
     */
    private static void logDetailsToQueue(DataControllerRequest request,
                                          ServiceMetadata serviceMetadata, long timeTakenInMillis, String serviceType) {
        if (request == null) {
            return;
        }

        TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(request);
        MetricsBean metricsBean =
            (MetricsBean) request.getAttribute("metricsBean");
        String reportingParams = MiddlewareUtils.getReportingParams(request, false);
        Object cacheIdFromRequest = request.getAttribute("cacheid");
        String userAgentHeader = request.getHeader("user-agent");
        metricsBean.addParam("svctype", serviceType.toLowerCase());
        logDetailsToQueue(tenantBean, metricsBean, null, serviceMetadata, request.getRemoteAddr(),
            request.getHeader("X-Forwarded-For"), reportingParams, cacheIdFromRequest, userAgentHeader,
            timeTakenInMillis);
    }

    /**
     * Builds props in a fixed order: environment ids, request id, then the bean's service, custom
     * metrics, type, duration and response fields, then the client IP, and finally the reporting
     * params copied into it. JSON errors and other exceptions are logged and not rethrown, so a
     * metrics failure does not propagate to the caller.
     */
    private static void logDetailsToQueue(TenantBean<AppCache> tenantBean, MetricsBean metricsBean,
                                          RequestData requestData, ServiceMetadata serviceMetadata, String remoteAddress,
                                          String xForwardedForHeader, String reportingParams, Object cacheIdFromRequest,
                                          String userAgentHeader, long timeTakenInMillis) {
        // Without an environment there is no queue service to push to, so nothing is logged.
        if (EnvironmentFactory.getEnvironment() == null) {
            return;
        }
        try {
            QueueService queueService = EnvironmentFactory.getEnvironment().getQueueService();
            final JSONObject props = new JSONObject();

            copyAWSEnvironmentValues(props, tenantBean);
            putIfNotNull("rid", DiagnosticContext.getRequestId(), props);

            if (metricsBean != null) {
                addServiceData(metricsBean, props);
                addCustomMetricsData(metricsBean, props);
                addServiceTypeAndConnectorType(props, requestData, serviceMetadata, metricsBean);
                getInternalDurationAndAddDurationDataToJsonIfNotNull(timeTakenInMillis, metricsBean, props);
                addResponseData(metricsBean, props);
            } else {
                LOGGER.error("metrics bean is null , so unable to log duration data to metrics");
            }
            // props is passed as reportsParams and has no "rip" set above, so the remote address
            // and the forwarded header decide the value.
            props.put("rip", getRemoteIp(remoteAddress, xForwardedForHeader, props));
            // A non-blank reporting-params string is parsed as JSON; otherwise defaults are built
            // from the bean.
            final JSONObject json = StringUtils.isNotBlank(reportingParams) ? new JSONObject(reportingParams) : addReportingParamsForAPI(metricsBean);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Reporting params json : {}", json.toString());
            }
            // Copies client identity fields from json into props and resets "ts" to the current
            // UTC time.
            copyReportingParams(cacheIdFromRequest, userAgentHeader, json, props);
            // json carries the client reporting params and props the assembled metrics record;
            // both go to the queue together.
            queueService.pushEventsWithRequestMetrics(json, props);
        } catch (JSONException joex) {
            LOGGER.error("error while converting json request to JSON object ", joex);
        } catch (Exception e) {
            LOGGER.error("ERROR : Can not generate metrics. Attribute values are missing", e);
        }
    }

    /**
     * The bean's "httpStatusCode" is written first. When response context data holds JSON,
     * opstatus and httpStatusCode are copied from it as longs and overwrite that value. When the
     * context data is absent, opstatus is set to 0.
     */
    private static void addResponseData(MetricsBean metricsBean, JSONObject props) {
        putIfNotNull("httpStatusCode", metricsBean.getParam("httpStatusCode"), props);
        if (metricsBean.getParam("mw_response_context_data") != null) {
            String responseString = (String) metricsBean.getParam("mw_response_context_data");
            if (StringUtils.isNotBlank(responseString)) {
                JSONObject responseJSON = new JSONObject(responseString);
                copyLongValueIfPresentElseSet0(responseJSON, props, "opstatus");
                copyLongValueIfPresentElseSet0(responseJSON, props, "httpStatusCode");
                copyValueIfPresent("errmsg", responseJSON, props);
            }
        } else {
            props.put("opstatus", 0L);
        }
        // An explicit "iserror" param wins; otherwise any non-zero opstatus marks the call as an
        // error.
        boolean isError = metricsBean.getParam("iserror") != null
            ? (boolean) metricsBean.getParam("iserror") : ((long) props.get("opstatus") != 0);
        putIfNotNull("respbytes", metricsBean.getParam("respbytes"), props);
        putIfNotNull("trecords", metricsBean.getParam("trecords"), props);
        putIfNotNull("cnfcnt", metricsBean.getParam("cnfcnt"), props);
        putIfNotNull("iserror", isError, props);
        putIfNotNull("respprsdur", metricsBean.getParam("respprsdur"), props);
        putIfNotNull("errstack", metricsBean.getParam("errstack"), props);
        putIfNotNull("errmsg", metricsBean.getParam("errmsg"), props);
        // An explicit "errcode" param wins; otherwise a non-zero opstatus becomes the code. For
        // example, opstatus 5 with no "errcode" gives errcode 5, while opstatus 0 leaves errcode
        // out.
        Object errorCode = metricsBean.getParam("errcode") != null
            ? metricsBean.getParam("errcode")
            : (((long) props.get("opstatus") != 0) ? props.get("opstatus") : null);
        putIfNotNull("errcode", errorCode, props);

    }

    /**
     * "metrics" starts as an empty array so the key is present; it is replaced by the parsed
     * custom metrics only when their JSON string is non-blank.
     */
    private static void addCustomMetricsData(MetricsBean metricsBean, JSONObject props) {
        props.put("metrics", new JSONArray());
        KonyCustomMetrics customMetrics = metricsBean.getKonyCustomMetrics();
        String metricsStr = customMetrics.getCustomMetricsJSON();
        if (StringUtils.isNotBlank(metricsStr)) {
            JSONArray metricsObj = new JSONArray(metricsStr);
            props.put("metrics", metricsObj);
        }
    }

    /**
     * Copies the bean's service identity and request-side fields; the parent service name and
     * group come from dedicated getters rather than params, and missing values leave their keys
     * absent.
     */
    private static void addServiceData(MetricsBean metricsBean, JSONObject props) {
        putIfNotNull("svcid", metricsBean.getParam("svcid"), props);
        putIfNotNull("psvcid", metricsBean.getParentServiceNameForMetrics(), props);
        putIfNotNull("svcgroup", metricsBean.getParam("svcgroup"), props);
        putIfNotNull("psvcgroup", metricsBean.getParentServiceGroup(), props);
        putIfNotNull("oname", metricsBean.getParam("oname"), props);
        putIfNotNull("omethod", metricsBean.getParam("omethod"), props);
        putIfNotNull("svcver", metricsBean.getParam("svcver"), props);
        putIfNotNull("rver", metricsBean.getParam("rver"), props);
        putIfNotNull("reqtype", metricsBean.getParam("reqtype"), props);
        putIfNotNull("reqbytes", metricsBean.getParam("reqbytes"), props);
        putIfNotNull("reqprsdur", metricsBean.getParam("reqprsdur"), props);
    }

    /**
     * Writes 0 first, so the key exists even when the source lacks it or holds a non-number; for
     * example "12" becomes 12L, while "abc" keeps 0L and logs an error.
     */
    private static void copyLongValueIfPresentElseSet0(JSONObject src, JSONObject dest, String key) {
        dest.put(key, 0L);
        if (src.has(key)) {
            try {
                dest.put(key, Long.parseLong(src.get(key).toString()));
            } catch (NumberFormatException e) {
                LOGGER.error("Invalid {} value found in response", key, e);
            }
        }
    }

    /**
     * Returns whether a value was stored; a null value leaves any earlier entry in dest untouched.
     */
    private static boolean putIfNotNull(String key, Object srcValue, JSONObject dest) {
        if (srcValue != null) {
            dest.put(key, srcValue);
            return true;
        }

        return false;
    }

    /**
     * Copies four tenant environment properties under short keys, using an empty string when the
     * tenant lacks one.
     */
    private static void copyAWSEnvironmentValues(JSONObject props, TenantBean<AppCache> tenantBean) {
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, EnvironmentProperties.KONY_ACCOUNT_ID.name(),
            "kaid", props);
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, EnvironmentProperties.ENVIRONMENT_ID.name(),
            "eid", props);
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, S3Config.AMAZON_ACCOUNT_ID.name(),
            "awsid", props);
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, S3Config.AMAZON_EBS_ID.name(),
            "ebid", props);
    }

    /**
     * Keys passed with true log at debug level when absent. "fid" is preset to an empty string so
     * it is always present, and "ts" is reset to the current server time, replacing any earlier
     * value.
     */
    private static void copyReportingParams(Object cacheIdFromRequest, String userAgentHeader, final JSONObject src, final JSONObject dest) {
        copyValueIfPresent("aid", src, dest, true);
        copyValueIfPresent("aname", src, dest, true);
        copyValueIfPresent("chnl", src, dest, true);
        copyValueIfPresent("did", src, dest, true);
        copyValueIfPresent("atype", src, dest, true);
        copyValueIfPresent("plat", src, dest, true);
        copyValueIfPresent("xmode", src, dest, true);
        copyValueIfPresent("sessiontype", src, dest, false);
        dest.put("fid", "");
        copyValueIfPresent("fid", src, dest);
        dest.put("ts", CloudUtils.getDateUTCString(new Date()));
        copyValueIfPresent("dm", src, dest, true);
        copyValueIfPresent("os", src, dest, true);

        // The session id is derived by CloudUtils from the cache id and the params; a blank result
        // leaves "sid" unset.
        String sid = CloudUtils.getCloudSID(cacheIdFromRequest, src);
        if (StringUtils.isNotBlank(sid)) {
            dest.put("sid", sid);
        } else {
            LOGGER.debug("{} missing in service logging.", "sid");
        }

        // "kuid" is CRC32-hashed when PII encoding is on, and set to an empty string when the
        // source lacks it.
        copyHashKeyIfPresentElseSetEmpty("kuid", src, dest);

        // A non-empty client "ua" wins; the request's User-Agent header is used only as a
        // fallback.
        if (src.has("ua") && src.getString("ua").length() > 0) {
            dest.put("ua", src.get("ua"));
        } else {
            if (StringUtils.isNotBlank(userAgentHeader)) {
                dest.put("ua", userAgentHeader);
            } else {
                LOGGER.debug("{} missing in service logging", "ua");
            }
        }
        copyValueIfPresent("stype", src, dest, true);
        copyValueIfPresent("aver", src, dest, true);

        // Run Time/SDK properties
        copyValueIfPresent("sdktype", src, dest);
        copyValueIfPresent("sdkversion", src, dest);

        // Middleware app properties
        copyValueIfPresent("mfaid", src, dest);
        copyValueIfPresent("mfbaseid", src, dest);
        copyValueIfPresent("mfaname", src, dest);
        copyValueIfPresent("sessiontype", src, dest);
    }


    private static void copyValueIfPresent(String key, JSONObject src, JSONObject dest) {
        copyValueIfPresent(key, src, dest, false);
    }

    /**
     * An absent key leaves dest unchanged; logOnMissing only decides whether a debug line is
     * written.
     */
    private static void copyValueIfPresent(String key, JSONObject src, JSONObject dest, boolean logOnMissing) {
        if (src.has(key)) {
            dest.put(key, src.get(key));
        } else {
            if (logOnMissing) {
                LOGGER.debug("{} is missing", key);
            }
        }
    }


    /**
     * Unlike copyValueIfPresent, this ensures the key exists in dest, as an empty string when src
     * lacks it.
     */
    public static void copyValueIfPresentElseSetEmpty(String key, JSONObject src, JSONObject dest) {
        if (!copyValueIfPresentWithoutEmpty(key, src, dest)) {
            dest.put(key, "");
            LOGGER.debug("{} is missing", key);
        }
    }

    /**
     * Copies the value whenever the key exists, even if it is empty, and reports whether it
     * copied.
     */
    public static boolean copyValueIfPresentWithoutEmpty(final String key, final JSONObject src, final JSONObject dest) {
        if (src.has(key)) {
            dest.put(key, src.get(key));
            return true;
        }
        return false;
    }

    /**
     * optString yields an empty string for a missing key, so missing and blank values are both
     * skipped; a stored value is in its string form.
     */
    public static boolean copyValueIfPresentAndNotEmpty(final String key, final JSONObject src, final JSONObject dest) {
        final String value = src.optString(key);
        if (StringUtils.isNotBlank(value)) {
            dest.put(key, value);
            return true;
        }
        return false;
    }

    /**
     * tenantBean must not be null; a null property becomes an empty string plus a debug log.
     */
    private static void copyEnvironmentValueIfPresentElseSetEmpty(TenantBean<AppCache> tenantBean, String srcKey,
        String destKey, JSONObject dest) {
        String value = tenantBean.getEnvProperty(srcKey);
        if (value != null) {
            dest.put(destKey, value);
        } else {
            dest.put(destKey, "");
            LOGGER.debug("{} is missing", destKey);
        }
    }


    public static void copyHashKeyIfPresentElseSetEmpty(String key, JSONObject src, JSONObject dest) {
        if (!(copyHashValueIfPresent(key, src, dest))) {
            dest.put(key, "");
            LOGGER.debug("{} is missing", key);
        }
    }

    /**
     * With PII encoding on, the value must be a String for the cast and is stored as its CRC32
     * hash; with it off, the raw value is copied.
     */
    private static boolean copyHashValueIfPresent(String key, JSONObject src, JSONObject dest) {
        if (src.has(key)) {
            if (isEncodePIIEnabled()) {
                dest.put(key, getCRC32Hash((String) src.get(key)));
            } else {
                dest.put(key, src.get(key));
            }
            return true;
        }
        return false;
    }

    /*
     * Methods from metrics logging support to get svctype and contype information from service metrics bean and service metadata
     **/
    static void addServiceTypeAndConnectorType(JSONObject props, RequestData requestData, ServiceMetadata serviceMetadata,
        MetricsBean metricsBean) {
        // Connector metadata comes from the caller, or from RequestData when none was passed, in
        // which case requestData must be non-null.
        if (serviceMetadata == null) {
            serviceMetadata = requestData.getServiceMetadata();
        }
        if (StringUtils.isNotBlank((String) metricsBean.getParam("svctype"))) {
            props.put("svctype", metricsBean.getParam("svctype"));
        }
        // An object name of "not applicable", in any case, forces that contype without consulting
        // the metadata.
        if (metricsBean.getParam("oname") != null
            && "not applicable".equalsIgnoreCase(metricsBean.getParam("oname").toString())) {
            LOGGER.debug("contype is set to not applicable as the service metadata is not available for object service level call");
            props.put("contype", "not applicable");
        } else if (serviceMetadata != null) {
            String conType = serviceMetadata.getService().getServiceType();
            // Enum valueOf throws IllegalArgumentException for a service type that is not a
            // constant; the caller's general catch logs it.
            switch (MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.valueOf(conType)) {
                // Data adapters report a short name mapped from the bean's "contype" param; every
                // other connector type uses the enum's short name.
                case dataAdapterConnector:
                    String daShortName =
                        getDAShortName((String) metricsBean.getParam("contype"));
                    if (StringUtils.isNotBlank(daShortName)) {
                        props.put("contype", daShortName);
                    }
                    break;
                default:
                    props.put("contype",
                        MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.valueOf(conType).getShortName());
                    break;
            }
        } else {
            LOGGER.warn("contype will not be sent to metrics as service metadata is null");
        }
    }

    /**
     * Scans every adapter in declaration order; when the attribute is one of an adapter's names,
     * it becomes that adapter's enum name, and later adapters test the new value. An unmatched,
     * blank or null attribute is returned unchanged.
     */
    private static String getDAShortName(String attribute) {
        if (StringUtils.isNotBlank(attribute)) {
            for (DataAdapterNames dataAdapter : DataAdapterNames.values()) {
                String[] adapterNames = dataAdapter.getAdapterNames();
                attribute = Arrays.asList(adapterNames).contains(attribute) ? dataAdapter.name() : attribute;
            }
        }
        return attribute;
    }

    /**
     * Strips the dashes, reads the 32 hex digits as one non-negative BigInteger, re-encodes it in
     * base 36, and left-pads it with zeros to 25 characters. Twenty-five is the most base-36
     * digits a 128-bit value needs, so every id has the same width.
     */
    public static String getMetricsBatchEntryId(UUID guid) {
        String guidStr = guid.toString().replaceAll("\\-","");
        String str36 = new BigInteger(guidStr, 16).toString(36);
        return StringUtils.leftPad(str36, 25, "0");
    }

    /**
     * Takes the first entry of the X-Forwarded-For list, split on commas or whitespace; a header
     * that is present wins over remoteIp unless it holds only separators, and a header that starts
     * with a separator yields an empty string.
     */
    private static String getXForwardedIP(String xForwardedForHeader, String remote_ip) {
        String[] parts = xForwardedForHeader != null ? xForwardedForHeader.split("[\\s,]+") : new String[0];
        return parts.length > 0 ? parts[0] : remote_ip;
    }

    /**
     * Returns the array under key when present; otherwise returns an empty array, unless
     * eventsJsonList is also null or empty, in which case there is nothing to report and it
     * throws.
     */
    public static JSONArray getDates(String key, JSONObject json, List<JSONArray> eventsJsonList) throws Exception {
        JSONArray datesArray = new JSONArray();
        if (json != null && json.has(key)) {
            datesArray = json.getJSONArray(key);
            LOGGER.debug("{} dates size {}", key, datesArray.length());
        } else if (isNullOrEmpty(eventsJsonList)) {
            throw new Exception("Cloud session and event logging report is null. ");
        }
        return datesArray;
    }

    public static <T> boolean isNullOrEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Returns null when json is null or has no "events" key.
     */
    public static JSONArray getEventsArray(JSONObject json) throws JSONException {
        return (json != null && json.has("events")) ? json.getJSONArray("events") : null;
    }

    /**
     * props must already hold a "sid" string. A non-blank session id from the event payload
     * replaces it; if the payload has none and props' value is empty, an error is logged.
     */
    public static void setEventRelatedParams(JSONObject json, JSONObject props, JSONArray jsonArray) throws JSONException {
        String currentSID = props.getString("sid");
        final String rsID = getEventCloudSID(json);
        if (StringUtils.isNotBlank(rsID)) {
            props.put("sid", rsID);
        } else {
            if (StringUtils.isEmpty(currentSID)) {
                LOGGER.error("{} is missing.", "sid");
            }
        }
        // The event record's timestamp is reset to the server's current UTC time.
        props.put("ts", CloudUtils.getDateUTCString(new Date()));
    }

    /**
     * props must hold an "events" array. Crash events are logged at error level when either client
     * logging flag is on. Other events are logged at debug level only when client event logging is
     * on and debug is enabled.
     */
    public static void logEventsForDebugging(JSONObject props) {
        String clientIp = props.optString("rip", "unknown client");
        String deviceId = props.optString("did", "unknown device");
        final JSONArray events = props.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String eventType = event.optString("evttype");
            if ((isMetricsLogClientCrashEventsEnabled() || isMetricsLogClientEventsEnabled())
                && "crash".equalsIgnoreCase(eventType)) {
                LOGGER.error("Client crash from IP={}, Device={}: {}", clientIp, deviceId, event);
            } else if (isMetricsLogClientEventsEnabled() && LOGGER.isDebugEnabled()) {
                LOGGER.debug("Client event from IP={}, Device={}: {}", clientIp, deviceId, event);
            }
        }
    }

    public static void setEnvironmentDetails(JSONObject props, TenantBean<AppCache> tenantBean) throws JSONException {
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, EnvironmentProperties.KONY_ACCOUNT_ID.name(),
            "kaid", props);
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, EnvironmentProperties.ENVIRONMENT_ID.name(),
            "eid", props);
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, S3Config.AMAZON_ACCOUNT_ID.name(),
            "awsid", props);
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, S3Config.AMAZON_EBS_ID.name(), "ebid", props);
    }

    /**
     * Response parse time and size are added with incrementParamValue, so repeated calls
     * accumulate. A non-zero opstatus marks an error, forces the record count to 0 and stores
     * opstatus as "errcode"; a zero or missing opstatus stores an empty "errcode".
     */
    public static void addResponseInfoToMetricsBean(HttpServletRequest request,
        long startTimeOfResponseProcessing, JsonObject responseJson, int totalRecords, String errMessage, String stackTrace) {
        LOGGER.debug("adding response attributes to the metrics bean");
        MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        if (startTimeOfResponseProcessing > 0 && metricsBean != null) {
            metricsBean.incrementParamValue("respprsdur",
                System.currentTimeMillis() - startTimeOfResponseProcessing);
        }
        if (responseJson != null) {
            if (metricsBean != null) {
                metricsBean.incrementParamValue("respbytes",
                    new Gson().toJson(responseJson).getBytes().length);
            }
            boolean isError = false;
            Object opstatus = StringUtils.EMPTY;
            if (responseJson.has("opstatus") && responseJson.get("opstatus").getAsInt() != 0) {
                isError = true;
                totalRecords = 0;
                opstatus = responseJson.get("opstatus");
            }
            MetricsBeanUtils.addParamToMetricsBean(request, "iserror", isError);
            MetricsBeanUtils.addParamToMetricsBean(request, "errcode", opstatus);
        }
        if (errMessage != null) {
            MetricsBeanUtils.addParamToMetricsBean(request, "errmsg", errMessage);
            MetricsBeanUtils.addParamToMetricsBean(request, "errstack", stackTrace);
        }
        MetricsBeanUtils.addParamToMetricsBean(request, "trecords", totalRecords);
    }

    /**
     * Starts consumers only on non-cloud deployments that have a data source; they drain the
     * singleton MemoryQueue into a MessageProcessing built from the data source and its detected
     * database type.
     */
    public static void initializeMetricsProcessing(DataSource dataSource) {
        if (!MiddlewareValidationListener.isCloudSupport() && dataSource != null) {
            LOGGER.info("Initializing in-memory queue metrics processing");
            MessageProcessing messageProcessing = new MessageProcessing(dataSource, MiddlewareDbManager.getDatabaseType(dataSource));
            InMemoryQueueConsumerThreadPool inMemoryQueueConsumerThreadPool = InMemoryQueueConsumerThreadPool.getInstance();
            inMemoryQueueConsumerThreadPool.startQueueConsumers(MemoryQueue.getInstance(), messageProcessing);
        }
    }

    /**
     * "rsid" takes priority, "sid" is used only when "rsid" is absent or blank, and null is
     * returned when neither is present.
     */
    private static String getEventCloudSID(final JSONObject json) throws JSONException {
        String sid = null;
        if (json.has("rsid")) {
            sid = json.getString("rsid");
        }
        if (StringUtils.isBlank(sid) && json.has("sid")) {
            sid = json.getString("sid");
        }
        return sid;
    }

    /**
     * Applies the same validity check as the servlet overload, for data-controller requests.
     */
    private static Boolean isValidServiceCall(DataControllerRequest dataControllerRequest){
        MetricsBean metricsBean = (MetricsBean) dataControllerRequest.getAttribute("metricsBean");
        return metricsBean != null && metricsBean.isValidServiceCall();
    }

    private MetricsUtils() {
    }
}
