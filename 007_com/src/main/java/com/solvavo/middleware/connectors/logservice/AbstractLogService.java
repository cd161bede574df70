/*
 * Builds per-request metrics records and sends them to two sinks: a log4j info entry written as a
 * serialized Properties block, and a JSON event pushed through a QueueService. Connector calls
 * enter through logService, while web-filter calls enter through logRichClientDetails or
 * logThinClientDetails, which queue first and then write the log entry only when Amazon S3 support
 * is off. The log-entry path filters most keys through the shared do-not-log list from
 * MiddlewareValidationListener. The queue path merges timings, response status and client-supplied
 * reporting params before pushing.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply how a session id is read from each request type and the class name recorded
 * for rich-client metrics; everything else is shared.
 */
public abstract class AbstractLogService implements ILogService {
    private static final Logger LOGGER = Logger.getLogger(AbstractLogService.class);

    /**
     * Used as SESSIONID for rich-client entries; a null result simply leaves the key out.
     */
    protected abstract String getSessionId(HttpServletRequest request);

    /**
     * Used as SESSIONID for non-sms connector entries.
     */
    protected abstract String getSessionId(DataControllerRequest request);

    /**
     * Recorded as className only in getRichClientProperties; connector entries use the caller's
     * metricsClassType instead.
     */
    protected abstract String getMetricsClassName();

    /**
     * log for service request
     *
     * @param request
     * @param metricsClassType
     * @param timeTakenInMillis
     */
    @Override
    public void logService(DataControllerRequest request, String metricsClassType, String timeTakenInMillis) {
        // A null request produces no log entry at all rather than a partial one.
        if (request == null) {
            return;
        }

        Properties props = new Properties();
        copyIfNotNullAndAllowed("appID", request.getParameter("appID"), props);
        copyIfNotNullAndAllowed("serviceID", request.getParameter("serviceID"), props);
        copyIfNotNullAndAllowed("channel", request.getParameter("channel"), props);
        Session session = request.getSession(false);
        HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();
        // The sms channel takes requestID and the session id (from the cacheid attribute) straight
        // from the wrapper request, and these two puts skip the do-not-log check. Other channels
        // read requestID from the original servlet request and use the subclass session id, both
        // filtered.
        if ("sms".equals(request.getParameter("channel"))) {
            if (request.getAttribute("requestID") != null) {
                props.put("requestID", request.getAttribute("requestID"));
            }
            if (request.getAttribute("cacheid") != null) {
                props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid")));
            }
        } else {
            if (req != null) {
                copyIfNotNullAndAllowed("requestID", req.getAttribute("requestID"), props);
            }
            copyIfNotNullAndAllowed("SESSIONID", getSessionId(request), props);
        }

        if (req != null) {
            // The user-agent header is stored under the key useragent, so the do-not-log list is
            // checked for "user-agent" explicitly instead of through copyIfNotNullAndAllowed.
            if (!MiddlewareValidationListener.getDoNotLogList().contains("user-agent") && req.getHeader("user-agent") != null) {
                props.put("useragent", req.getHeader("user-agent"));
            }
            copyIfNotNullAndAllowed("REMOTEADDRESS", req.getRemoteAddr(), props);
            if (!MiddlewareValidationListener.getDoNotLogList().contains("deviceID")) {
                // A deviceID request attribute wins; the session's value is only a fallback and is
                // expected to be an Integer, converted to text before storing.
                if (req.getAttribute("deviceID") != null) {
                    props.put("deviceID", req.getAttribute("deviceID"));
                } else if (session != null) {
                    Integer deviceID = (Integer) session.getAttribute("deviceID");
                    if (deviceID != null) {
                        props.put("deviceID", String.valueOf(deviceID));
                    }
                }
            }
        }
        props.put("methodName", "execute");
        props.put("className", metricsClassType);
        props.put("typeDef", "CONNECTOR");
        // Appending "" turns a null argument into the text "null" rather than dropping the key.
        props.put("timeTakenInMillis", timeTakenInMillis + "");
        this.logDetailsToLogDaemon(props);
    }

    /**
     * Log for rich client
     *
     * @param request
     * @param timeTakenInMillis
     */
    @Override
    public void logRichClientDetails(HttpServletRequest request, long timeTakenInMillis) {
        LOGGER.debug("******************executing logRichClientDetails method ********************");
        // The queue push happens before the S3 check, so queue metrics are sent even when the log
        // entry is skipped.
        if (EnvironmentFactory.getEnvironment() != null) {
            this.logDetailsToQueue(request, timeTakenInMillis, EnvironmentFactory.getEnvironment().getQueueService());
        }

        // With S3 support on, only the queue receives the metrics.
        if (MiddlewareUtils.isAmazonS3Support()) {
            return;
        }
        Properties props = getRichClientProperties(request, timeTakenInMillis);
        this.logDetailsToLogDaemon(props);
    }

    /**
     * Unlike the thin-client variant, appID, serviceID and channel come from request parameters,
     * and fixed method, class and type markers identify the entry as a web-filter record.
     */
    public Properties getRichClientProperties(HttpServletRequest request, long timeTakenInMillis) {
        Properties props = new Properties();
        copyIfNotNullAndAllowed("appID", request.getParameter("appID"), props);
        copyIfNotNullAndAllowed("serviceID", request.getParameter("serviceID"), props);
        copyIfNotNullAndAllowed("SESSIONID", getSessionId(request), props);
        copyIfNotNullAndAllowed("requestID", request.getAttribute("requestID"), props);

        if (!MiddlewareValidationListener.getDoNotLogList().contains("user-agent") && request.getHeader("user-agent") != null) {
            props.put("useragent", request.getHeader("user-agent"));
        }
        copyIfNotNullAndAllowed("channel", request.getParameter("channel"), props);
        copyIfNotNullAndAllowed("X-Forwarded-For", getXForwardedIP(request), props);
        copyIfNotNullAndAllowed("REMOTEADDRESS", request.getRemoteAddr(), props);
        copyIfNotNullAndAllowed("deviceID", request.getAttribute("deviceID"), props);
        copyServiceTime(request, props, timeTakenInMillis);
        props.put("methodName", "doFilter");
        props.put("className", this.getMetricsClassName());
        props.put("typeDef", "WEBFILTER");
        return props;
    }

    /**
     * Log for thin client
     *
     * @param request
     * @param timeTakenInMillis
     */
    @Override
    public void logThinClientDetails(HttpServletRequest request, long timeTakenInMillis) {
        // Same ordering as logRichClientDetails: queue first, then the log entry only without S3
        // support.
        if (EnvironmentFactory.getEnvironment() != null) {
            this.logDetailsToQueue(request, timeTakenInMillis, EnvironmentFactory.getEnvironment().getQueueService());
        }
        if (MiddlewareUtils.isAmazonS3Support()) {
            return;
        }
        Properties props = getThinClientProperties(request, timeTakenInMillis);
        this.logDetailsToLogDaemon(props);
    }

    /**
     * All identifiers here come from request attributes, not parameters, and no methodName,
     * className or typeDef markers are added.
     */
    public Properties getThinClientProperties(HttpServletRequest request, long timeTakenInMillis) {
        Properties props = new Properties();
        copyIfNotNullAndAllowed("appID", request.getAttribute("appID"), props);
        copyIfNotNullAndAllowed("pageID", request.getAttribute("pageID"), props);
        copyIfNotNullAndAllowed("serviceID", request.getAttribute("serviceID"), props);
        // cacheid is checked against the do-not-log list under its own name but stored as
        // SESSIONID.
        if (request.getAttribute("cacheid") != null && !MiddlewareValidationListener.getDoNotLogList().contains("cacheid")) {
            props.put("SESSIONID", request.getAttribute("cacheid"));
        }
        copyIfNotNullAndAllowed("referer", request.getHeader("referer"), props);
        copyIfNotNullAndAllowed("X-Forwarded-For", getXForwardedIP(request), props);
        copyIfNotNullAndAllowed("REMOTEADDRESS", request.getRemoteAddr(), props);
        copyIfNotNullAndAllowed("deviceID", request.getAttribute("deviceID"), props);
        copyIfNotNullAndAllowed("requestID", request.getAttribute("requestID"), props);
        copyServiceTime(request, props, timeTakenInMillis);
        return props;
    }

    @Override
    public void logDetailsToQueue(HttpServletRequest request, long timeTakenInMillis, QueueService queueService) {
        // A null request pushes nothing; every failure below is caught and logged, so callers
        // never see an exception from this method.
        if (request == null) {
            return;
        }
        try {
            JSONObject props = new JSONObject();
            // The four account and environment ids are always present, as empty strings when
            // unset.
            copyAWSEnvironmentValues(props);
            if (request.getParameter("serviceID") != null) {
                props.put("svcid", request.getParameter("serviceID"));
            }
            if (request.getAttribute("requestID") != null) {
                props.put("rid", request.getAttribute("requestID"));
            }
            putIfNotNull("reqmapdur", request.getAttribute("reqmapdur"), props);
            putIfNotNull("respmapdur", request.getAttribute("respmapdur"), props);
            putIfNotNull("oname", request.getAttribute("oname"), props);
            putIfNotNull("omethod", request.getAttribute("omethod"), props);
            putIfNotNull("svcver", request.getAttribute("svcver"), props);
            // rver is always written, as an empty string when the API version header is absent.
            if (request.getHeader("X-Kony-API-Version") != null) {
                props.put("rver", request.getHeader("X-Kony-API-Version"));
            } else {
                props.put("rver", "");
            }
            // metrics defaults to an empty array and is replaced only when custom metrics
            // serialize to non-blank JSON.
            props.put("metrics", new JSONArray());
            if (request.getAttribute("customMetrics") != null) {
                KonyCustomMetrics customMetrics = (KonyCustomMetrics) request.getAttribute("customMetrics");
                if (customMetrics != null) {
                    String metricsStr = customMetrics.getCustomMetricsJSON();
                    if (StringUtils.isNotBlank(metricsStr)) {
                        JSONArray metricsObj = new JSONArray(metricsStr);
                        props.put("metrics", metricsObj);
                    }
                }
            }
            props.put("tdur", timeTakenInMillis);

            // Each duration attribute must hold a Long or be absent (read as 0); another type
            // throws ClassCastException inside getAttributeLong, which the outer catch logs, and
            // nothing is pushed.
            long serviceTime = getAttributeLong(request, "serviceTimeInMillis");
            props.put("exdur", serviceTime);
            long preProcessTime = getAttributeLong(request, "preProcessorDur");
            long postprocessTime = getAttributeLong(request, "postProcessorDur");
            props.put("postdur", postprocessTime);
            long prsprocessTime = getAttributeLong(request, "prsdur");
            props.put("prsdur", prsprocessTime);
            long urlprocessTime = getAttributeLong(request, "urlProviderDur");
            // URL-provider time counts as pre-processing, so predur is the sum of both.
            preProcessTime += urlprocessTime;
            props.put("predur", preProcessTime);

            long totExtTime = (serviceTime + preProcessTime + postprocessTime + prsprocessTime);
            // Internal time is total time minus the external parts. Example: tdur 500, exdur 300,
            // predur 20+10, postdur 40, prsdur 10 gives idur 500 - 380 = 120.
            props.put("idur", timeTakenInMillis - totExtTime);

            String xForwardedForIP = getXForwardedIP(request);
            // The first X-Forwarded-For address is preferred over the socket address as the client
            // IP.
            if (xForwardedForIP != null) {
                props.put("rip", xForwardedForIP);
            } else if (request.getRemoteAddr() != null) {
                props.put("rip", request.getRemoteAddr());
            }

            //opstatus
            if (request.getAttribute("mw_response_context_data") != null) {
                String responseString = (String) request.getAttribute("mw_response_context_data");
                if (StringUtils.isNotBlank(responseString)) {
                    JSONObject responseJSON = new JSONObject(responseString);
                    copyLongValueIfPresentElseSet0(responseJSON, props, "opstatus");
                    copyLongValueIfPresentElseSet0(responseJSON, props, "httpStatusCode");
                    copyValueIfPresent("errmsg", responseJSON, props);
                }
                // The response context is removed once read, so a later call with the same request
                // falls to the else branch and reports opstatus 0.
                request.removeAttribute("mw_response_context_data");
            } else {
                props.put("opstatus", 0);
            }

            //errstack
            Object errStack = request.getAttribute("errstack");
            if (errStack != null) {
                props.put("errstack", errStack);
                // Removed after copying so it is reported only once for this request.
                request.removeAttribute("errstack");
            }

            String jsonString = "";
            // Reporting params are looked up in order: request attribute, then the encoded header
            // (decoded first), then the request parameter.
            if (request.getAttribute("konyreportingparams") != null) {
                jsonString = (String) request.getAttribute("konyreportingparams");
            } else if (request.getHeader("X-Kony-ReportingParams") != null) {
                jsonString = EncodeUtils.decode(request.getHeader("X-Kony-ReportingParams"));
            } else {
                jsonString = (String) request.getParameter("konyreportingparams");
            }

            // Without reporting params nothing is pushed, even though all the timing fields have
            // been built.
            if (StringUtils.isNotBlank(jsonString)) {
                LOGGER.debug("Found reporting params json : " + jsonString);
                JSONObject json = new JSONObject(jsonString);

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

    /**
     * 0 is written first so a missing or non-numeric value still leaves the key set. Example:
     * "8009" becomes 8009, while "abc" logs an error and stays 0.
     */
    private void copyLongValueIfPresentElseSet0(JSONObject src, JSONObject dest, String key) {
        dest.put(key, 0);
        if (src.has(key)) {
            try {
                dest.put(key, Long.parseLong(src.get(key).toString()));
            } catch (NumberFormatException e) {
                LOGGER.error("Invalid " + key + " value found in response", e);
            }
        }
    }

    @Override
    public void logThinClientDetailsForCloud(HttpServletRequest request, long timeTakenInMillis, QueueService queueService) {
        this.logDetailsToQueue(request, timeTakenInMillis, queueService);
    }

    /**
     * Writes the metrics properties to the log.
     *
     * @param props
     */
    protected void logDetailsToLogDaemon(Properties props) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // store writes a comment line and a timestamp line followed by one escaped key=value
            // line per entry; the whole block becomes a single info message.
            props.store(out, "Interceptor generated Metrics");
            String metrics = new String(out.toByteArray());
            LOGGER.info(metrics);

        } catch (IOException e) {
            MiddlewareUtils.maskTrace("Error ", e);
        } finally {
            // Closing runs on both success and failure.
            Closer.closeQuietly(out);
        }
    }

    public static String getXForwardedIP(HttpServletRequest request) {
        String xff = request.getHeader("X-Forwarded-For");
        if (xff != null) {
            return xff.split("[\\s,]+")[0];
        }

        return null;
    }

    /* Mandatory and common properties copy */
    private static void copyServiceTime(HttpServletRequest request, Properties props, long timeTakenInMillis) {
        Object o = request.getAttribute("serviceTimeInMillis");
        // middlewareTimeInMillis is added only when serviceTimeInMillis is a Long. Example: 500
        // total minus 320 service gives 180.
        if (o instanceof Long) {
            long totalServiceTime = (Long) o;
            long middlewareProcessingTime = timeTakenInMillis - totalServiceTime;
            props.put("middlewareTimeInMillis", middlewareProcessingTime + "");
        }
        props.put("timeTakenInMillis", timeTakenInMillis + "");
    }

    private void copyAWSEnvironmentValues(JSONObject props) {
        copyEnvironmentValueIfPresentElseSetEmpty(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name(), "kaid", props);
        copyEnvironmentValueIfPresentElseSetEmpty(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name(), "eid", props);

        copyEnvironmentValueIfPresentElseSetEmpty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name(), "awsid", props);
        copyEnvironmentValueIfPresentElseSetEmpty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name(), "ebid", props);
    }

    private static void copyReportingParams(HttpServletRequest request, JSONObject src, JSONObject dest) {
        // The true flag only adds a debug message when a key is missing; absent keys are never
        // written as defaults.
        copyValueIfPresent("aid", src, dest, true);
        copyValueIfPresent("aname", src, dest, true);
        copyValueIfPresent("chnl", src, dest, true);
        copyValueIfPresent("did", src, dest, true);
        copyValueIfPresent("atype", src, dest, true);
        copyValueIfPresent("plat", src, dest, true);

        // fid and kuid are preset to empty strings so they are always present, and the source
        // value overwrites them when given.
        dest.put("fid", "");
        copyValueIfPresent("fid", src, dest);

        // ts is the time of the push, not a value sent by the client.
        dest.put("ts", CloudUtils.getDateUTCString(new Date()));
        copyValueIfPresent("dm", src, dest, true);
        copyValueIfPresent("os", src, dest, true);

        String sid = CloudUtils.getCloudSID(request, src);
        if (StringUtils.isNotBlank(sid)) {
            dest.put("sid", sid);
        } else {
            LOGGER.error("sid missing in service logging ");
        }
        // svcgroup falls back to aid from the reporting params; if aid is also absent, get throws
        // JSONException and the outer catch in logDetailsToQueue stops the push.
        if (StringUtils.isNotBlank(request.getParameter("appID"))) {
            dest.put("svcgroup", request.getParameter("appID"));
        } else {
            dest.put("svcgroup", src.get("aid"));
        }
        dest.put("kuid", "");
        copyValueIfPresent("kuid", src, dest);

        // use ua from the reporting params if present, else the user-agent header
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

        copyValueIfPresent("mfaid", src, dest);
        copyValueIfPresent("mfbaseid", src, dest);
        copyValueIfPresent("mfaname", src, dest);
        copyValueIfPresent("svcid", src, dest);
    }

    private static void copyEnvironmentValueIfPresentElseSetEmpty(String srcKey, String destKey, JSONObject dest) {
        // A null config value becomes an empty string so consumers always find the key.
        String value = EnvironmentFactory.getConfigPropValue(srcKey);
        if (value != null) {
            dest.put(destKey, value);
        } else {
            dest.put(destKey, "");
            LOGGER.debug(destKey + " is missing");
        }
    }

    private long getAttributeLong(HttpServletRequest request, String attributeName) {
        Object value = request.getAttribute(attributeName);
        // Unboxing requires a Long; an Integer or other type throws ClassCastException.
        return value == null ? 0 : (long) value;
    }

    private static boolean putIfNotNull(String key, Object srcValue, JSONObject dest) {
        if (srcValue != null) {
            dest.put(key, srcValue);
            return true;
        }
        return false;
    }

    private static void copyIfNotNullAndAllowed(String key, Object srcValue, Properties dest) {
        // Applies both the null check and the shared do-not-log list under the same key used for
        // storage.
        if (srcValue != null && !MiddlewareValidationListener.getDoNotLogList().contains(key)) {
            dest.put(key, srcValue);
        }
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
}
