/*
 * Gathers per-request service metrics into a JSON object and hands it to the environment's queue
 * service. It also offers helpers for batching client events, checking timestamps, building
 * identifiers and reading metrics configuration. logDetailsToQueue drives the main path: it reads
 * the MetricsBean and RequestData stored as request attributes and fills a props object through
 * the private add and copy helpers. It then parses the reporting-params JSON and pushes both
 * objects together. Configuration is looked up through ConfigUtility on each getter call, except
 * the two event-logging flags, which are fixed when the class loads. The class holds no mutable
 * state and cannot be instantiated.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;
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

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MetricsUtils {
    private static final Logger LOGGER = Logger.getLogger(MetricsUtils.class);
    /**
     * Configuration keys for the metrics connection settings; each getter below looks its key up
     * on every call rather than caching the value.
     */
    public static final String METRICS_INITIAL_CONTEXT_FACTORY = "metrics.initialContextFactoryName";
    public static final String METRICS_PROVIDER_URL = "metrics.providerURL";
    public static final String METRICS_URL_PACKAGE_PREFIXES = "metrics.URLPkgPrefixes";
    public static final String METRICS_SECURITYPRINCIPALNAME = "metrics.securityPrincipalName";
    public static final String METRICS_SECURITYCREDENTIALS = "metrics.securityCredentials";
    public static final String METRICS_FAILOVER_DURATION = "metrics.FailoverDuration";
    public static final String METRICS_FAILOVER_RETRIES = "metrics.FailoverRetries";
    /**
     * Fallbacks used when the matching property is absent; no unit conversion is applied to the
     * duration here.
     */
    public static final int DEFAULT_FAILOVER_DURATION = 5000;
    public static final int DEFAULT_FAILOVER_COUNT = 3;
    public static final String METRICS_MAX_RETRY_COUNT_LIMIT = "METRICS_MAX_RETRY_COUNT_LIMIT";
    public static final int DEFAULT_MAX_RETRY_COUNT_LIMIT = 25;
    public static final String LOG_CLIENT_CRASH_EVENTS = "metrics.LogClientCrashEvents";
    private static final String LOG_CLIENT_EVENTS = "metrics.LogClientEvents";
    /**
     * Read once at class load: any value other than "false", ignoring case, turns event logging
     * on, and a missing property counts as "true". So a value such as "yes" enables this flag,
     * while isMetricsCrashEventsEnabled would read it as disabled.
     */
    public static final boolean logMetricsEvents = !"false".equalsIgnoreCase(ConfigUtility.getProperty(LOG_CLIENT_EVENTS, "true"));
    private static final boolean logMetricsCrashEvents = !"false".equalsIgnoreCase(ConfigUtility.getProperty(LOG_CLIENT_CRASH_EVENTS, "true"));

    /**
     * Treats a null or unparseable timestamp as lying in the future, so callers such as
     * addTimestamp fall back to server time for it. The string is read as UTC in the form
     * yyyy-MM-dd HH:mm:ss, and a parse failure is logged as a warning rather than thrown.
     */
    public static boolean isDateInFuture(String date){
        if (date == null) {
            return true;
        }
        try {
            Date clientDate = getDateFormatter().parse(date);
            return clientDate.after(new Date());
        } catch (ParseException e) {
            LOGGER.warn("Unable to parse client timestamp", e);
        }
        return true;
    }

    /**
     * Splits events into arrays whose serialized size stays under batchSizeInBytes, keeping event
     * order. If the whole array already fits, it is returned as the only batch. Otherwise the size
     * is tracked as an estimate: the brackets, then each event plus a trailing comma. Null or
     * empty input yields an empty list.
     */
    public static List<JSONArray> splitEventsIntoBatches(JSONArray events, long batchSizeInBytes) {
        List<JSONArray> eventList = new ArrayList<>();
        if (events == null || events.length() == 0) {
            return eventList;
        }
        // The whole array is measured here, like each event below, by the byte length of its
        // platform-default encoding.
        if (events.toString().getBytes().length <= batchSizeInBytes) {
            eventList.add(events);
            return eventList;
        }
        int arrayBracketSize = "[]".getBytes().length;
        int commaSize = ",".getBytes().length;
        JSONArray currentArray = new JSONArray();
        int currentArraySize = arrayBracketSize;
        int currentIndex = 0;
        // Example with a limit of 100 and three 40-byte events: the running size goes from 2 to 43
        // to 84. The third check gives 40 + 84 = 124, which is at least 100, so the first two
        // events become one batch and the third starts a new one with running size 1 + 40 + 1 =
        // 42.
        for (int i=0; i < events.length(); i++) {
            JSONObject currentEvent = events.getJSONObject(i);
            int currentEventSize = currentEvent.toString().getBytes().length;
            // An event that alone exceeds the limit is logged with its full content and dropped,
            // so the batches can hold fewer events than the input.
            if (currentEventSize > batchSizeInBytes) {
                LOGGER.error("Exceeded maximum size of the event in a message: " + currentEvent.toString());
                continue;
            }
            // Because the test is >=, a batch whose estimate would land exactly on the limit is
            // also closed before the event is added.
            if (currentEventSize + currentArraySize >= batchSizeInBytes) {
                eventList.add(currentArray);
                currentArray = new JSONArray();
                currentArraySize = commaSize;
                currentIndex = 0;
            }
            // currentIndex restarts with each new array, so put(index, value) always appends at
            // the next free slot.
            currentArray.put(currentIndex, currentEvent);
            currentArraySize = currentArraySize + currentEventSize + commaSize;
            currentIndex++;
        }
        // The last open array is added only when it holds an event, so dropped trailing events
        // never produce an empty batch.
        if (currentArray.length() > 0) {
            eventList.add(currentArray);
        }
        return eventList;
    }

    /**
     * A fresh formatter per call: SimpleDateFormat is not thread-safe, so one shared instance
     * could corrupt parses made by concurrent requests. Fixing the zone to UTC makes the
     * comparison with new Date() independent of the server's default zone.
     */
    private static SimpleDateFormat getDateFormatter() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(utc);
        return formatter;
    }

    /**
     * Boolean.valueOf accepts only "true", ignoring case, so any other configured value disables
     * metrics. A web-app deployment disables them regardless of the property.
     */
    public static Boolean isMetricsEnabled() {
        return (Boolean.valueOf(ConfigUtility.getProperty("metrics.logging", "true")) && !MiddlewareUtils.isWebApp());
    }

    public static String getMetricsProviderUrl() {
        return ConfigUtility.getProperty(METRICS_PROVIDER_URL);
    }

    public static String getMetricsUrlPackagePrefixes() {
        return ConfigUtility.getProperty(METRICS_URL_PACKAGE_PREFIXES);
    }

    public static String getMetricsIntialContextFactory() {
        return ConfigUtility.getProperty(METRICS_INITIAL_CONTEXT_FACTORY);
    }

    public static String getMetricsSecurityPrincipalName() {
        return ConfigUtility.getProperty(METRICS_SECURITYPRINCIPALNAME);
    }

    public static Boolean isSeurityCredentialsEncrypted() {
        return Boolean.valueOf(ConfigUtility.getProperty("use.encryption"));
    }

    /**
     * When use.encryption is "true", the stored credential is decrypted with EncryptDecryptText
     * before being returned; otherwise the stored text is returned as is.
     */
    public static String getSecurityCredentials() {
        if (isSeurityCredentialsEncrypted()) {
            return EncryptDecryptText.decryptText(ConfigUtility.getProperty(METRICS_SECURITYCREDENTIALS));
        } else {
            return ConfigUtility.getProperty(METRICS_SECURITYCREDENTIALS);
        }
    }

    public static int getMetricsRetryCount() {
        return ConfigUtility.getIntProperty(METRICS_MAX_RETRY_COUNT_LIMIT, DEFAULT_MAX_RETRY_COUNT_LIMIT, 1);
    }

    public static int getMetricsFailoverRetryCount() {
        // The current retry-count limit is passed as the last argument, so this lookup depends on
        // METRICS_MAX_RETRY_COUNT_LIMIT as well as on its own key.
        return ConfigUtility.getIntProperty(METRICS_FAILOVER_RETRIES, DEFAULT_FAILOVER_COUNT, 1, getMetricsRetryCount());
    }

    public static int getMetricsFailoverDuration() {
        return ConfigUtility.getIntProperty(METRICS_FAILOVER_DURATION, DEFAULT_FAILOVER_DURATION, 1);
    }

    /**
     * Re-reads the property on each call and, unlike the static flags, counts only "true"
     * (ignoring case) as enabled. logEventsForDebugging uses it as its master switch.
     */
    public static boolean isMetricsCrashEventsEnabled() {
        return Boolean.valueOf(ConfigUtility.getProperty(LOG_CLIENT_CRASH_EVENTS, "true"));

    }

    /**
     * A ua already present in the params wins. The header is used only when it is non-blank, so a
     * blank header never adds an empty ua.
     */
    public static void addUserAgent(HttpServletRequest request, JSONObject reportsParams) {
        if (!reportsParams.has("ua") && StringUtils.isNotBlank(request.getHeader("user-agent"))) {
            reportsParams.put("ua", request.getHeader("user-agent"));
        }
    }

    public static void addParamToMetricsBean(HttpServletRequest request, String paramKey, Object paramValue) {
        MetricsBean metricsBean = null;
        // Only the attribute read is synchronized on the request; addParam runs outside the lock.
        // With no bean stored under "metricsBean", the call does nothing.
        synchronized (request) {
            metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        }
        if (metricsBean != null) {
            metricsBean.addParam(paramKey, paramValue);
        }
    }

    public static void addParamToMetricsBean(DataControllerRequest request, String paramKey, Object paramValue) {
        MetricsBean metricsBean = null;
        // Same locking and no-bean behaviour as the servlet variant, applied to a
        // DataControllerRequest.
        synchronized (request) {
            metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        }
        if (metricsBean != null) {
            metricsBean.addParam(paramKey, paramValue);
        }
    }

    /* collect details for a service request and push to queueing service. */
    public static void logDetailsToQueue(HttpServletRequest request, long timeTakenInMillis) {

        if (request == null && EnvironmentFactory.getEnvironment() == null) {
            return;
        }

        // Any exception from here on is logged and stops the push for this request, including bad
        // JSON in the bean's response data or an unknown connector type. The caller never sees the
        // exception.
        try {
            QueueService queueService = EnvironmentFactory.getEnvironment().getQueueService();
            TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
            MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
            JSONObject props = new JSONObject();
            // Environment ids go in first, each set to an empty string when missing, so these keys
            // are always present in the pushed props.
            copyAWSEnvironmentValues(props, tenantBean);
            putIfNotNull("rid", MiddlewareUtils.getRequestId(request), props);
            RequestData requestData = (RequestData) request.getAttribute("requestdata");
            // Without a bean, the service, duration and response fields are all skipped, but the
            // remote IP and reporting params are still sent.
            if (metricsBean != null) {
                addServiceData(metricsBean, props);
                addCustomMetricsData(metricsBean, props);
                addServiceTypeAndConnectorType(props, requestData, request, metricsBean);
                getInternalDurationAndAddDurationDataToJsonIfNotNull(timeTakenInMillis, metricsBean, props);
                addResponseData(metricsBean, props);
            } else {
                LOGGER.error("metrics bean is null , so unable to log duration data to metrics");
            }
            // None of the earlier steps write "rip", so getRemoteIp resolves it from
            // X-Forwarded-For or the socket address, or leaves it empty when PII encoding is on.
            props.put("rip", getRemoteIp(request, props));

            // sending reporting params
            String jsonString = MiddlewareUtils.getReportingParams(request, false);
            // The push happens only when reporting params are found; without them, the collected
            // props are discarded after an info log.
            if (StringUtils.isNotBlank(jsonString)) {
                LOGGER.debug("Found reporting params json : " + jsonString);
                JSONObject json = new JSONObject(jsonString);
                // copyReportingParams writes into props, not json, so json goes to the queue as
                // received while props gains the client fields.
                copyReportingParams(request, json, props);
                queueService.pushEventsWithRequestMetrics(json, props);
            } else {
                LOGGER.info("reporting params not found in the service request");
            }
        } catch (JSONException joex) {
            LOGGER.error("error while converting json request to JSON object ", joex);
        } catch (Exception e) {
            LOGGER.error("ERROR : Can not generate metrics. Attribute values are missing", e);
        }

    }

    public static boolean isEncodePIIEnabled() {
        return Boolean.valueOf(ConfigUtility.getProperty("encode.pII"));
    }

    /**
     * The X-Forwarded-For header takes precedence over both the rip already in the params and the
     * socket address; those serve only as the fallback when the header is absent. With encode.pII
     * set to "true", the IP is withheld and an empty string is returned.
     */
    public static String getRemoteIp(HttpServletRequest request, JSONObject reportsParams) {
        if (!isEncodePIIEnabled()) {
            String remoteIp = null;
            if (reportsParams.has("rip") && reportsParams.get("rip") != null) {
                remoteIp = reportsParams.get("rip").toString();
            } else {
                remoteIp = request.getRemoteAddr();
            }
            return getXForwardedIP(request, remoteIp);
        }
        return "";
    }

    /**
     * Returns the unsigned 32-bit checksum as a decimal string between 0 and 4294967295, computed
     * over the platform-default encoding of the input. A null input throws NullPointerException.
     * copyHashValueIfPresent uses it to replace client values when PII encoding is on.
     */
    public static String getCRC32Hash(String input) {
        // Generate CRC 32-bit CheckSum
        CRC32 crc32 = new CRC32();
        crc32.update(input.getBytes());
        return String.valueOf(crc32.getValue());
    }

    public static void addTimestamp(JSONObject props, JSONArray arrObj) {
        // Element 1 of arrObj holds the client timestamp. A future, null or unparseable value is
        // replaced by the current UTC server time; otherwise the client value is copied unchanged.
        if (isDateInFuture(arrObj.getString(1))) {
            props.put("ts", CloudUtils.getDateUTCString(new Date()));
        } else {
            props.put("ts", arrObj.get(1));
        }
    }

    /* finds the internal duration by subtracting the captured external durations from the total time taken.
     * Adds the passed request time, internal time and other captured durations to the props json on which metrics will be sent.
     */
    public static long getInternalDurationAndAddDurationDataToJsonIfNotNull(long timeTakenInMillis, MetricsBean metricsBean, JSONObject props) {
        long requestMapperDuration = metricsBean.getDuration("reqmapdur");
        long responseMapperDuration = metricsBean.getDuration("respmapdur");
        long backendRequestDuration = metricsBean.getDuration("serviceTimeInMillis");
        long preProcessorDuration = metricsBean.getDuration("preProcessorDur");
        long postProcessorDuration = metricsBean.getDuration("postProcessorDur");
        long urlProviderDuration = metricsBean.getDuration("urlProviderDur");
        // URL provider time is folded into the pre-processor figure, so it is reported under
        // predur rather than under a key of its own.
        preProcessorDuration += urlProviderDuration;
        long parsingDuration = metricsBean.getDuration("prsdur");
        // Worked example: a total of 500 with request mapping 20, response mapping 30, backend
        // 300, pre-processing 10 plus URL provider 5, post-processing 10 and parsing 5 gives an
        // external sum of 380 and an internal duration of 120.
        long totalExternalDuration = requestMapperDuration + responseMapperDuration + backendRequestDuration + preProcessorDuration + postProcessorDuration + parsingDuration;
        // Clamped at zero, so external durations that add up to more than the total never yield a
        // negative internal time.
        long internalDuration = (timeTakenInMillis - totalExternalDuration) < 0 ? 0 : (timeTakenInMillis - totalExternalDuration);
        // Passing null props computes the internal duration without writing anything.
        if (props != null) {
            // The long values box to non-null objects, so putIfNotNull always writes both mapper
            // keys.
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
     * There are three outcomes. With no response context, opstatus is set to 0. A non-blank string
     * is parsed, and opstatus and httpStatusCode are copied as longs defaulting to 0, with errmsg
     * copied only if present. A blank string adds none of these keys. Invalid JSON throws
     * JSONException to the caller, and any errstack string is added in every case.
     */
    private static void addResponseData(MetricsBean metricsBean, JSONObject props) {

        if (metricsBean.getParam("mw_response_context_data") != null) {
            String responseString = (String) metricsBean.getParam("mw_response_context_data");

            if (StringUtils.isNotBlank(responseString)) {
                JSONObject responseJSON = new JSONObject(responseString);
                copyLongValueIfPresentElseSet0(responseJSON, props, "opstatus");
                copyLongValueIfPresentElseSet0(responseJSON, props, "httpStatusCode");
                copyValueIfPresent("errmsg", responseJSON, props);
            }
        } else {
            props.put("opstatus", 0);
        }

        String errStack = (String) metricsBean.getParam("errstack");
        if (errStack != null) {
            props.put("errstack", errStack);
        }
    }

    /**
     * The metrics key is always set, to an empty array by default. It is replaced only when the
     * custom metrics JSON is non-blank, and a string that is not an array throws JSONException.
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
     * Copies only the service identity params the bean actually holds; absent ones are left out of
     * props rather than set to empty.
     */
    private static void addServiceData(MetricsBean metricsBean, JSONObject props) {
        putIfNotNull("svcid", metricsBean.getParam("svcid"), props);
        putIfNotNull("svcgroup", metricsBean.getParam("svcgroup"), props);
        putIfNotNull("oname", metricsBean.getParam("oname"), props);
        putIfNotNull("omethod", metricsBean.getParam("omethod"), props);
        putIfNotNull("svcver", metricsBean.getParam("svcver"), props);
        putIfNotNull("rver", metricsBean.getParam("rver"), props);
    }

    // copies the long value if present from json to another. Sets 0 if request does not contain any value
    private static void copyLongValueIfPresentElseSet0(JSONObject src, JSONObject dest, String key) {
        // Zero is written first so that a missing key and a non-numeric value both leave 0. For
        // example, "200" becomes 200, while "2.5" or "OK" fails Long.parseLong and stays 0.
        dest.put(key, 0);
        if (src.has(key)) {
            try {
                dest.put(key, Long.parseLong(src.get(key).toString()));
            } catch (NumberFormatException e) {
                LOGGER.error("Invalid " + key + " value found in response", e);

            }
        }
    }

    // adds key, value pair to the dest json only if the value is not null. Returns true if value added else false.
    private static boolean putIfNotNull(String key, Object srcValue, JSONObject dest) {
        if (srcValue != null) {
            dest.put(key, srcValue);
            return true;
        }
        return false;
    }

    // copies the kony account id, environment id, aws id and ebs id
    private static void copyAWSEnvironmentValues(JSONObject props, TenantBean<AppCache> tenantBean) {
        //kaid : kony account id
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, EnvironmentProperties.KONY_ACCOUNT_ID.name(), "kaid", props);
        //eid: kony environment id
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, EnvironmentProperties.ENVIRONMENT_ID.name(), "eid", props);
        //awsid : amazon id
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, S3Config.AMAZON_ACCOUNT_ID.name(), "awsid", props);
        //ebid: amazon EBS id
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, S3Config.AMAZON_EBS_ID.name(), "ebid", props);
    }

    // copies reporting params present in json to another
    private static void copyReportingParams(HttpServletRequest request, JSONObject src, JSONObject dest) {

        // The keys flagged true only add a debug log when missing; none of them gets a default
        // value.
        copyValueIfPresent("aid", src, dest, true);
        copyValueIfPresent("aname", src, dest, true);
        copyValueIfPresent("chnl", src, dest, true);
        copyValueIfPresent("did", src, dest, true);
        copyValueIfPresent("atype", src, dest, true);
        copyValueIfPresent("plat", src, dest, true);
        copyValueIfPresent("xmode", src, dest, true);
        // fid defaults to an empty string and is replaced when the client sent one, so the key is
        // always present.
        dest.put("fid", "");
        copyValueIfPresent("fid", src, dest);
        // ts is always the server's current UTC time here; any client timestamp in src is not
        // copied.
        dest.put("ts", CloudUtils.getDateUTCString(new Date()));
        copyValueIfPresent("dm", src, dest, true);
        copyValueIfPresent("os", src, dest, true);

        //setting session id value.
        String sid = CloudUtils.getCloudSID(request, src);
        if (StringUtils.isNotBlank(sid)) {
            dest.put("sid", sid);
        } else {
            LOGGER.error("sid missing in service logging ");
        }

        //setting client user id
        copyHashKeyIfPresentElseSetEmpty("kuid", src, dest);

        // A non-empty client ua beats the User-Agent header; with neither available, ua is left
        // out and only a debug line is written.
        if (src.has("ua") && src.getString("ua").length() > 0) {
            dest.put("ua", src.get("ua"));
        } else if (request.getHeader("user-agent") != null) {
            dest.put("ua", request.getHeader("user-agent"));
        } else {
            LOGGER.debug("ua missing in service logging ");
        }

        copyValueIfPresent("stype", src, dest, true);
        copyValueIfPresent("aver", src, dest, true);
        copyValueIfPresent("sdktype", src, dest);
        copyValueIfPresent("sdkversion", src, dest);

        // These ids are copied silently when present and never given a default.
        copyValueIfPresent("mfaid", src, dest);
        copyValueIfPresent("mfbaseid", src, dest);
        copyValueIfPresent("mfaname", src, dest);
    }

    private static void copyValueIfPresent(String key, JSONObject src, JSONObject dest) {
        copyValueIfPresent(key, src, dest, false);
    }

    private static void copyValueIfPresent(String key, JSONObject src, JSONObject dest, boolean logOnMissing) {
        if (src.has(key)) {
            dest.put(key, src.get(key));
        } else if (logOnMissing) {
            LOGGER.debug(key + " is missing");
        }
    }

    /**
     * Presence, not content, decides: a key holding an empty string is copied as is, and only a
     * missing key becomes "".
     */
    public static void copyValueIfPresentElseSetEmpty(String key, JSONObject src, JSONObject dest) {
        if (!copyValueIfPresentWithoutEmpty(key, src, dest)) {
            dest.put(key, "");
            LOGGER.debug(key + " is missing");
        }
    }

    public static boolean copyValueIfPresentWithoutEmpty(String key, JSONObject src, JSONObject dest) {
        if (src.has(key)) {
            dest.put(key, src.get(key));
            return true;
        }
        return false;
    }

    // Copies value to dest only if value present and is not blank
    public static boolean copyValueIfPresentAndNotEmpty(String key, JSONObject src, JSONObject dest) {
        // optString turns a missing key into an empty string, so missing and blank values are both
        // skipped. A non-string value is stored in its string form.
        String value = src.optString(key);
        if (StringUtils.isNotBlank(value)) {
            dest.put(key, value);
            return true;
        }
        return false;
    }

    /**
     * Every destKey is written, with an empty string used when the tenant has no such environment
     * property. A null tenantBean throws NullPointerException.
     */
    private static void copyEnvironmentValueIfPresentElseSetEmpty(TenantBean<AppCache> tenantBean, String srcKey, String destKey, JSONObject dest) {
        String value = tenantBean.getEnvProperty(srcKey);
        if (value != null) {
            dest.put(destKey, value);
        } else {
            dest.put(destKey, "");
            LOGGER.debug(destKey + " is missing");
        }
    }

    /**
     * Works like copyValueIfPresentElseSetEmpty, except the copied value may be replaced by its
     * CRC32 hash; a missing key still becomes "".
     */
    public static void copyHashKeyIfPresentElseSetEmpty(String key, JSONObject src, JSONObject dest) {
        if (!copyHashValueIfPresent(key, src, dest)) {
            dest.put(key, "");
            LOGGER.debug(key + " is missing");
        }
    }

    /**
     * With PII encoding on, the value is cast to String and hashed, so a non-string value throws
     * ClassCastException; otherwise it is copied unchanged.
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

    //adds servicetype and connector type to props
    static void addServiceTypeAndConnectorType(JSONObject props, RequestData requestData, HttpServletRequest request, MetricsBean metricsBean) {
        ServiceMetadata serviceMetadata = requestData.getServiceMetadata();
        if (serviceMetadata != null) {
            String conType = serviceMetadata.getService().getServiceType();
            if (StringUtils.isNotBlank((String) metricsBean.getParam("svctype"))) {
                props.put("svctype", metricsBean.getParam("svctype"));
            }

            // Data adapter connectors report the adapter named in the bean, shortened where known,
            // and get no contype when that name is blank. Every other connector type reports the
            // enum constant's own short name.
            switch (MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.valueOf(conType)) {
                case dataAdapterConnector:
                    String daShortName = getDAShortName((String) metricsBean.getParam("contype"));

                    if (StringUtils.isNotBlank(daShortName)) {
                        props.put("contype", daShortName);
                    }
                    break;
                default:
                    props.put("contype", MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.valueOf(conType).getShortName());
            }
        } else {
            LOGGER.error("svctype and contype will not be sent to metrics as service metadata will be null");
        }

    }

    // returns da short name. takes da name as input and gets corresponding da short name as output. If da short name is not found, returns da name.
    private static String getDAShortName(String attribute) {
        if (StringUtils.isNotBlank(attribute)) {
            // The loop does not stop at a match: once attribute has been replaced by a constant's
            // name, the remaining constants are tested against that name.
            for (DataAdapterNames dataAdapter : DataAdapterNames.values()) {
                String[] adapterNames = dataAdapter.getAdapterNames();
                attribute = Arrays.asList(adapterNames).contains(attribute) ? dataAdapter.name() : attribute;
            }
        }
        return attribute;
    }

    public static String getMetricsBatchEntryId(UUID guid) {
        // Strips the dashes, reads the 32 hex digits as an unsigned 128-bit number, rewrites it in
        // base 36 and left-pads it with zeros. Since 36^25 exceeds 2^128, every UUID fits, and the
        // result is always exactly 25 characters.
        String guidStr = guid.toString().replaceAll("\\-", "");
        String str36 = new BigInteger(guidStr, 16).toString(36);
        return StringUtils.leftPad(str36, 25, "0");
    }

    /**
     * Extracts the IP address from X-Forwarded-For header value.
     * @param request the {@link HttpServletRequest} object
     * @param remote_ip the IP address to fall back to
     * @return IP address present in X-Forwarded-For; if no X-Forwarded-For header found, remote_ip.
     */
    private static String getXForwardedIP(HttpServletRequest request, String remote_ip) {
        String xff = request.getHeader("X-Forwarded-For");
        // Only the first entry of a comma- or space-separated list is kept; for example, a header
        // of "a, b" yields "a". A present header always overrides remote_ip.
        return (xff != null) ? xff.split("[\\s,]+")[0] : remote_ip;
    }

    /**
     * Returns the array under key. When the key is absent, it returns an empty array if events
     * were supplied and throws if the list is null or empty. A null json counts as missing the
     * key.
     */
    public static JSONArray getDates(String key, JSONObject json, List<JSONArray> eventsJsonList) throws Exception {
        JSONArray datesArray = new JSONArray();
        if (json != null && json.has(key)) {
            datesArray = json.getJSONArray(key);
            LOGGER.debug(key + " dates size " + datesArray.length());
        } else if (isNullOrEmpty(eventsJsonList)) {
            throw new Exception("Cloud session and event logging report is null. ");
        }
        return datesArray;
    }

    public static <T> boolean isNullOrEmpty(List<T> list) {
        return (list == null || list.isEmpty());
    }

    public static JSONArray getEventsArray(JSONObject json) throws JSONException {
        // Returns null, not an empty array, when json is null or has no events key.
        return (json != null && json.has("events")) ? json.getJSONArray("events") : null;
    }

    public static void setEventRelatedParams(JSONObject json, JSONObject props, JSONArray jsonArray) throws JSONException {
        // props must already hold a sid, since getString throws JSONException otherwise. A
        // non-blank rsid or sid from json replaces it; if json has neither and the current sid is
        // empty, only an error is logged. ts is always overwritten with the current server time.
        String currentSID = props.getString("sid");
        String rsID = getEventCloudSID(json);
        if (StringUtils.isNotBlank(rsID)) {
            props.put("sid", rsID);
        } else if (StringUtils.isEmpty(currentSID)) {
            LOGGER.error("sid is missing ");
        }

        //setting timestamp
        props.put("ts", CloudUtils.getDateUTCString(new Date()));
    }

    /**
     * rsid takes precedence, and sid is used only when rsid is missing or blank. Null is returned
     * when json holds neither.
     */
    private static String getEventCloudSID(JSONObject json) throws JSONException {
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
     * Nothing is logged unless the crash-events property reads "true". Crash events go to the
     * error log when either static flag is on, and other events are written at debug level only
     * when event logging is on and debug is enabled. props must contain an events array.
     */
    public static void logEventsForDebugging(JSONObject props, String clientIp, String deviceId) {
        if (!isMetricsCrashEventsEnabled()) {
            return;
        }
        final String evttype = "evttype";
        final String crashEvent = "crash";
        JSONArray events = props.getJSONArray("events");
        for (int i=0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String eventType = event.optString(evttype);
            if ((logMetricsCrashEvents || logMetricsEvents) && crashEvent.equals(eventType)) {
                LOGGER.error(String.format("Client crash from IP=%s, Device=%s: %s", clientIp, deviceId, event));
                // continue keeps a crash event from being logged a second time at debug level.
                continue;
            }
            if (logMetricsEvents && LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Client event from IP=%s, Device=%s: %s", clientIp, deviceId, event));
            }
        }
    }

    /**
     * Writes the same four environment keys as copyAWSEnvironmentValues, each defaulting to an
     * empty string, for callers outside this class.
     */
    public static void setEnvironmentDetails(JSONObject props, TenantBean<AppCache> tenantBean) throws JSONException {
        //kaid : kony account id
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, EnvironmentProperties.KONY_ACCOUNT_ID.name(), "kaid", props);
        //eid: kony environment id
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, EnvironmentProperties.ENVIRONMENT_ID.name(), "eid", props);
        //awsid : amazon id
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, S3Config.AMAZON_ACCOUNT_ID.name(), "awsid", props);
        //ebid: amazon EBS id
        copyEnvironmentValueIfPresentElseSetEmpty(tenantBean, S3Config.AMAZON_EBS_ID.name(), "ebid", props);
    }

    /**
     * Restrict instantiation.
     */
    private MetricsUtils() {
        // Utility class
    }
}
