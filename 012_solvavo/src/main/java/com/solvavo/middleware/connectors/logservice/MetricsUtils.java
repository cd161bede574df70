/*
 * Static helpers for metrics. They read the JMS connection and retry settings from ConfigUtility,
 * split a JSON event array into byte-limited batches, check client timestamps against the current
 * UTC time, attach values to the MetricsBean stored on a request, and build fixed-width batch
 * entry ids from UUIDs. JMSLogService uses the connection and retry getters to size its setup
 * attempts. SQSLogService uses the batch splitter and the id builder.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MetricsUtils {
    private static final Logger LOGGER = Logger.getLogger(MetricsUtils.class);
    public static final String METRICS_INITIAL_CONTEXT_FACTORY    = "metrics.initialContextFactoryName";
    public static final String METRICS_PROVIDER_URL               = "metrics.providerURL";
    public static final String METRICS_URL_PACKAGE_PREFIXES       = "metrics.URLPkgPrefixes";
    public static final String METRICS_SECURITYPRINCIPALNAME      = "metrics.securityPrincipalName";
    public static final String METRICS_SECURITYCREDENTIALS        = "metrics.securityCredentials";
    public static final String METRICS_FAILOVER_DURATION          = "metrics.FailoverDuration";
    public static final String METRICS_FAILOVER_RETRIES           = "metrics.FailoverRetries";
    public static final int DEFAULT_FAILOVER_DURATION = 5000;
    public static final int DEFAULT_FAILOVER_COUNT    = 3;
    public static final String METRICS_MAX_RETRY_COUNT_LIMIT = "METRICS_MAX_RETRY_COUNT_LIMIT";
    public static final int DEFAULT_MAX_RETRY_COUNT_LIMIT = 25;
    public static final String LOG_CLIENT_CRASH_EVENTS = "metrics.LogClientCrashEvents";
    
    /**
     * A null or unparsable date returns true, so callers treat a bad client timestamp the same as
     * one in the future.
     */
    public static boolean isDateInFuture(String date) {
        if (date != null) {
            try {
                Date clientDate = getDateFormatter().parse(date);
                return clientDate.after(new Date());
            } catch (ParseException e) {
                LOGGER.warn("Unable to parse client timestamp", e);
            }
        }
        return true;
    }
    
    /**
     * A null or empty array gives an empty list. If the whole serialized array fits, the list
     * holds that same array object and nothing is split.
     */
    public static List<JSONArray> splitEventsIntoBatches(JSONArray events, long batchSizeInBytes) {
        List<JSONArray> eventList = new ArrayList<>();
        if (events == null || events.length() == 0) {
            return eventList;
        }
        // Compares the character length of the serialized array with the byte limit; the per-event
        // checks below measure bytes.
        if (events.toString().length() <= batchSizeInBytes) {
            eventList.add(events);
            return eventList;
        }

        final int arrayBracketSize = "[]".getBytes().length;
        final int commaSize        = ",".getBytes().length;

        JSONArray currentArray = new JSONArray();
        // A batch's running size starts with its two brackets and adds each event's bytes plus one
        // comma.
        int currentArraySize   = arrayBracketSize;
        int currentIndex       = 0;
        for (int i = 0; i < events.length(); i++) {
            final JSONObject currentEvent     = events.getJSONObject(i);
            final int currentEventSize        = currentEvent.toString().getBytes().length;

            // An event larger than the whole limit is logged and dropped, never sent.
            if (currentEventSize > batchSizeInBytes) {
                // Ignore events which are too big
                LOGGER.error("Exceeded maximum size of the event in a message: " + currentEvent.toString());
                continue;
            }

            // Flushes when adding would reach or pass the limit. With a limit of 100 and 40-byte
            // events: 2 + 40 = 42, added, size 43; 43 + 40 = 83, added, size 84; 84 + 40 = 124 ≥
            // 100, so a batch of two is flushed and the third starts a new one.
            if (currentEventSize + currentArraySize >= batchSizeInBytes) {
                eventList.add(currentArray);
                currentArray = new JSONArray();
                // The new batch's count starts from the size of one comma, not the two brackets.
                currentArraySize = commaSize;
                currentIndex = 0;
            }

            // currentIndex always equals the array's current length, so this appends.
            currentArray.put(currentIndex, currentEvent);
            currentArraySize += currentEventSize + commaSize;
            currentIndex ++;
        }

        // Adds the last partial batch; without this the trailing events would be lost.
        if (currentArray.length() > 0) {
            eventList.add(currentArray);
        }

        return eventList;
    }

    /**
     * A new formatter on each call, because SimpleDateFormat keeps mutable state; UTC matches the
     * client timestamps being compared.
     */
    private static SimpleDateFormat getDateFormatter() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(utc);
        return formatter;        
    }

    /**
     * Metrics default to enabled when the property is absent, but are always off when
     * MiddlewareUtils.isWebApp() is true.
     */
    public static Boolean isMetricsEnabled() {
        return Boolean.valueOf(ConfigUtility.getProperty("metrics.logging", "true"))
                && !MiddlewareUtils.isWebApp();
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
     * The stored value is decrypted only when use.encryption parses as true; otherwise it is
     * returned as stored.
     */
    public static String getSecurityCredentials() {
        if (isSeurityCredentialsEncrypted()) {
            return EncryptDecryptText.decryptText(ConfigUtility.getProperty(METRICS_SECURITYCREDENTIALS));
        }
        
        return ConfigUtility.getProperty(METRICS_SECURITYCREDENTIALS);
    }
    
    public static int getMetricsRetryCount() {
        return ConfigUtility.getIntProperty(METRICS_MAX_RETRY_COUNT_LIMIT,
                DEFAULT_MAX_RETRY_COUNT_LIMIT, 1);
    }

    public static int getMetricsFailoverRetryCount() {
        return ConfigUtility.getIntProperty(METRICS_FAILOVER_RETRIES,
                DEFAULT_FAILOVER_COUNT, 1, getMetricsRetryCount());
    }

    public static int getMetricsFailoverDuration() {
        return ConfigUtility.getIntProperty(METRICS_FAILOVER_DURATION,
                DEFAULT_FAILOVER_DURATION, 1);
    }
    
    public static boolean isMetricsCrashEventsEnabled() {
        return Boolean.valueOf(ConfigUtility.getProperty(LOG_CLIENT_CRASH_EVENTS, "true"));
    }

    
    /**
     * Keeps a ua value already present; the header is copied only when it is not blank.
     */
    public static void addUserAgent(HttpServletRequest request, JSONObject reportsParams) {
        if (!reportsParams.has("ua") && StringUtils.isNotBlank(request.getHeader("user-agent"))) {
            reportsParams.put("ua", request.getHeader("user-agent"));
        }
    }
    
    private MetricsUtils() {
        // Private constructor for static utils.
    }

    /**
     * Only the attribute lookup is done under the request's lock. A request with no metricsBean
     * attribute is left unchanged.
     */
    public static void updateServiceTimeToMetricsBean(DataControllerRequest request, long serviceTime, String durationType) {
        MetricsBean metricsBean = null;
        synchronized (request) {
          metricsBean = (MetricsBean)request.getAttribute("metricsBean");
        }
        if (metricsBean != null) {
          metricsBean.addDuration(durationType, serviceTime);
        }
    }
    
    public static void addParamToMetricsBean(HttpServletRequest request, String paramKey, String paramValue) {
        MetricsBean metricsBean = null;
        synchronized (request) {
          metricsBean = (MetricsBean)request.getAttribute("metricsBean");
        }
        if (metricsBean != null) {
          metricsBean.addParam(paramKey, paramValue);
        }
    }
    
    /**
     * Index 1 of arrObj holds the client timestamp. If it is in the future or cannot be parsed,
     * the current server time is stored instead; otherwise it is copied as is.
     */
    public static void addTimestamp(JSONObject props, JSONArray arrObj) {
		if(isDateInFuture(arrObj.getString(1))) {
		    props.put("ts", CloudUtils.getDateUTCString(new Date()));
		}else {
		    props.put("ts", arrObj.get(1));
		}
	}

    public static void addParamToMetricsBean(DataControllerRequest request, String paramKey, String paramValue) {
        MetricsBean metricsBean = null;
        synchronized (request) {
          metricsBean = (MetricsBean)request.getAttribute("metricsBean");
        }
        if (metricsBean != null) {
          metricsBean.addParam(paramKey, paramValue);
        }
    }

    /**
     * The 32 hex digits of the UUID are read as one 128-bit unsigned number and written in base
     * 36, which takes at most 25 digits. Left-padding with zeros gives every id exactly 25
     * characters; for example, a base-36 value of "z" becomes 24 zeros followed by "z".
     */
    public static String getMetricsBatchEntryId(UUID guid) {
        String guidStr = guid.toString().replaceAll("\\-", "");
        String str36 = new BigInteger(guidStr, 16).toString(36);
        return StringUtils.leftPad(str36, 25, "0");
    }

}
