/*
 * Builds per-request metrics for connector calls and for rich and thin client web requests, and
 * emits them in one of two ways: as a Properties text block written to the info log, or as a JSON
 * event pushed to a queue service. Subclasses supply the session id lookups and the metrics class
 * name, and the rest of the logic is shared. The rich and thin client entry points first send the
 * queue event when an environment exists. They then stop if Amazon S3 support is on, and otherwise
 * build and log Properties. The queue path reads timing and response attributes set earlier on the
 * request, and removes two of them once they are consumed.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigUtility;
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

public abstract class AbstractLogService implements ILogService {
    private static final Logger LOGGER = Logger.getLogger(AbstractLogService.class);

    /**
     * Returns the session id of the request; each subclass supplies its own way of obtaining it.
     */
    protected abstract String getSessionId(HttpServletRequest request);

    /**
     * Used by logService for every channel except sms, where the session id comes from the cacheid
     * attribute instead.
     */
    protected abstract String getSessionId(DataControllerRequest request);

    /**
     * Written as className in the rich client properties.
     */
    protected abstract String getMetricsClassName();

    /*
     * (non-Javadoc)
     * @see com.solvavo.middleware.connectors.logservice.ILogService#logService(com.solvavo.middleware.controller.
     * DataControllerRequest, java.lang.String, java.lang.String)
     */
    @Override
    public void logService(DataControllerRequest request, String metricsClassType, String timeTakenInMillis) {
        // A null request produces no log output at all.
        if(null == request) {
            return;
        }

        // Properties is a Hashtable and rejects null values, so every value that may be missing
        // goes through copyIfNotNull or an explicit null check.
        Properties props = new Properties();
        copyIfNotNull("appID", request.getParameter("appID"), props);
        copyIfNotNull("serviceID", request.getParameter("serviceID"), props);
        copyIfNotNull("channel", request.getParameter("channel"), props);
        Session session = request.getSession(false);
        // The original servlet request may be null, so each use of req below is guarded.
        HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();
        // For sms, the request id and session id come from attributes of the DataControllerRequest
        // itself, with cacheid stored as a String SESSIONID. Other channels take the request id
        // from the servlet request and the session id from the subclass.
        if ("sms".equals(request.getParameter("channel"))) {
            if(request.getAttribute("requestID") != null) {
            	props.put("requestID", request.getAttribute("requestID"));
            }
            if(request.getAttribute("cacheid") != null) {
                props.put("SESSIONID", String.valueOf(request.getAttribute("cacheid")));
            }
        } else {
            if (req != null)
                copyIfNotNull("requestID", req.getAttribute("requestID"), props);
            copyIfNotNull("SESSIONID", getSessionId(request), props);
        }

        if (req != null) {
            if(req.getHeader("user-agent") != null) {
            	props.put("useragent", req.getHeader("user-agent"));
            }
            copyIfNotNull("REMOTEADDRESS", req.getRemoteAddr(), props);
            // The deviceID attribute on the servlet request wins; the session value, expected as
            // an Integer, is only a fallback.
            if(req.getAttribute("deviceID") != null){
            	props.put("deviceID", req.getAttribute("deviceID"));
            }
            else if (session != null) {
    			Integer deviceID = (Integer) session.getAttribute("deviceID");
    			if (deviceID != null)
    				props.put("deviceID", String.valueOf(deviceID));
    		}      
        }
        props.put("methodName", "execute");
        props.put("className", metricsClassType);
        props.put("typeDef", "CONNECTOR");
        // String concatenation turns a null argument into the text "null" rather than failing.
        props.put("timeTakenInMillis", timeTakenInMillis + "");

        logDetailsToLogDaemon(props);
    }


    /* (non-Javadoc)
     * @see com.solvavo.middleware.connectors.logservice.ILogService#logRichClientDetails(javax.servlet.http.HttpServletRequest, long)
     */
    @Override
    public void logRichClientDetails(HttpServletRequest request, long timeTakenInMillis) {
        LOGGER.debug("******************executing logRichClientDetails method ********************");
        // The queue step is skipped when no environment is configured; the log step below still
        // runs unless S3 support is on.
        if (EnvironmentFactory.getEnvironment() != null)
            logDetailsToQueue(request, timeTakenInMillis, EnvironmentFactory.getEnvironment().getQueueService());

        // With S3 support on, metrics go only to the queue and nothing is written to the log.
        if(MiddlewareUtils.isAmazonS3Support()) {
            return ;
        }

        Properties props = getRichClientProperties(request, timeTakenInMillis);
        
        logDetailsToLogDaemon(props);
    }

    /**
     * @param request
     * @param timeTakenInMillis
     * @return metrics properties of the rich client request
     */
    public Properties getRichClientProperties(HttpServletRequest request, long timeTakenInMillis) {
        Properties props = new Properties();
        // Rich client values are read from request parameters, whereas the thin client variant
        // reads the same keys from attributes.
        copyIfNotNull("appID", request.getParameter("appID"), props);
        copyIfNotNull("serviceID", request.getParameter("serviceID"), props);
        copyIfNotNull("SESSIONID", getSessionId(request), props);
        copyIfNotNull("requestID", request.getAttribute("requestID"), props);
        if(request.getHeader("user-agent")!= null) {
        	props.put("useragent", request.getHeader("user-agent"));
        }
        copyIfNotNull("channel", request.getParameter("channel"), props);
        copyIfNotNull("X-Forwarded-For", getXForwardedIP(request), props);
        copyIfNotNull("REMOTEADDRESS", request.getRemoteAddr(), props);
        copyIfNotNull("deviceID", request.getAttribute("deviceID"), props);
        // Adds timeTakenInMillis and, when possible, the derived middlewareTimeInMillis.
        copyServiceTime(request, props, timeTakenInMillis);
        props.put("methodName", "doFilter");
        props.put("className", getMetricsClassName());
        props.put("typeDef", "WEBFILTER");
        return props;
    }

    @Override
    public void logThinClientDetails(HttpServletRequest request, long timeTakenInMillis) {
        if (EnvironmentFactory.getEnvironment() != null)
            logDetailsToQueue(request, timeTakenInMillis, EnvironmentFactory.getEnvironment().getQueueService());

        if(MiddlewareUtils.isAmazonS3Support()) {
            return ;
        }

        Properties props = getThinClientProperties(request, timeTakenInMillis);
        
        logDetailsToLogDaemon(props);
    }

    /**
     * Unlike the rich client set, no methodName, className or typeDef are added here.
     */
    public Properties getThinClientProperties(HttpServletRequest request, long timeTakenInMillis) {
        Properties props = new Properties();
        copyIfNotNull("appID", request.getAttribute("appID"), props);
        copyIfNotNull("pageID", request.getAttribute("pageID"), props);
        copyIfNotNull("serviceID", request.getAttribute("serviceID"), props);
        // cacheid is stored as the raw attribute object, not converted to a String.
        if (null != request.getAttribute("cacheid")) {
            props.put("SESSIONID", request.getAttribute("cacheid"));
        }
        copyIfNotNull("referer", request.getHeader("referer"), props);
        copyIfNotNull("X-Forwarded-For", getXForwardedIP(request), props);
        copyIfNotNull("REMOTEADDRESS", request.getRemoteAddr(), props);
        copyIfNotNull("deviceID", request.getAttribute("deviceID"), props);
        copyIfNotNull("requestID", request.getAttribute("requestID"), props);
        copyServiceTime(request, props, timeTakenInMillis);
        return props;
    }

    @Override
    public void logDetailsToQueue(HttpServletRequest request, long timeTakenInMillis, QueueService queueService) {
        if (null == request) {
            return;
        }

        try {
            JSONObject props = new JSONObject();
            // kaid, eid, awsid and ebid are always present; they are set to empty strings when the
            // configuration lacks them.
            copyAWSEnvironmentValues(props);
            if (null != request.getParameter("serviceID")) {
                props.put("svcid", request.getParameter("serviceID"));
            }
            if (null != request.getAttribute("requestID"))
                props.put("rid", request.getAttribute("requestID"));

            putIfNotNull("reqmapdur", request.getAttribute("reqmapdur"), props);
            putIfNotNull("respmapdur", request.getAttribute("respmapdur"), props);
            putIfNotNull("oname", request.getAttribute("oname"), props);
            putIfNotNull("omethod", request.getAttribute("omethod"), props);
            putIfNotNull("svcver", request.getAttribute("svcver"), props);

            // rver is always present, with an empty string when the header is absent.
            if (null != request.getHeader("X-Kony-API-Version")) {
                props.put("rver", request.getHeader("X-Kony-API-Version"));
            } else {
                props.put("rver", "");
            }

            // metrics defaults to an empty array and is replaced only by non-blank custom metrics
            // JSON. Unparsable JSON throws JSONException, which is caught below, and then no event
            // is pushed.
            props.put("metrics", new JSONArray());
            if (null != request.getAttribute("customMetrics")) {
                KonyCustomMetrics customMetrics = (KonyCustomMetrics) request.getAttribute("customMetrics");

                if (null != customMetrics) {
                    String metricsStr = customMetrics.getCustomMetricsJSON();
                    if (StringUtils.isNotBlank(metricsStr)) {
                        JSONArray metricsObj = new JSONArray(metricsStr);
                        props.put("metrics", metricsObj);
                    }
                }
            }

            props.put("tdur", timeTakenInMillis);
            // calculate middle ware processing time

            long serviceTime = getAttributeLong(request, "serviceTimeInMillis");
            props.put("exdur", serviceTime);

            long preProcessTime = getAttributeLong(request, "preProcessorDur");
            long postprocessTime = getAttributeLong(request, "postProcessorDur");
            props.put("postdur", postprocessTime);


            long prsprocessTime = getAttributeLong(request, "prsdur");
            props.put("prsdur", prsprocessTime);

            long urlprocessTime = getAttributeLong(request, "urlProviderDur");
            // URL provider time is folded into predur, so it is not reported on its own.
            preProcessTime = preProcessTime + urlprocessTime;
            props.put("predur", preProcessTime);


            // Example: tdur 500, exdur 300, predur 20+10=30, postdur 15, prsdur 5 give 350
            // external time, so idur is 150. If the attributes sum to more than the total, idur is
            // negative.
            long totExtTime = serviceTime + preProcessTime + postprocessTime + prsprocessTime;
            long middlewareProcessTime = timeTakenInMillis - totExtTime;
            props.put("idur", middlewareProcessTime);

            // rip prefers the first X-Forwarded-For address over the socket address.
            String xForwardedForIP = getXForwardedIP(request);
            if (null != xForwardedForIP) {
                props.put("rip", xForwardedForIP);
            } else if (request.getRemoteAddr() != null) {
                props.put("rip", request.getRemoteAddr());
            }

            // Without a response context, opstatus is 0 and no httpStatusCode or errmsg is sent.
            // The attribute is removed even when blank, so a later call on the same request does
            // not read it again.
            if (null != request.getAttribute("mw_response_context_data")) {
            	String responseString = (String) request.getAttribute("mw_response_context_data");
                if(StringUtils.isNotBlank(responseString)) {
	                JSONObject responseJSON = new JSONObject(responseString);
	                copyLongValueIfPresentElseSet0(responseJSON, props, "opstatus");
	                copyLongValueIfPresentElseSet0(responseJSON, props, "httpStatusCode");
	                copyValueIfPresent("errmsg", responseJSON, props);
                }
                request.removeAttribute("mw_response_context_data");
            } else {
                props.put("opstatus", 0);
            }

            // The error stack is forwarded once and then removed from the request.
            Object errStack = request.getAttribute("errstack");
            if (null != errStack) {
                props.put("errstack", errStack);
                request.removeAttribute("errstack");
            }

            // Reporting params are looked up in order: the request attribute, then the decoded
            // header, then the request parameter.
            String jsonString = "";
            if (null != request.getAttribute("konyreportingparams")) {
                jsonString = (String) request.getAttribute("konyreportingparams");
            } else if (null != request.getHeader("X-Kony-ReportingParams")) {
                jsonString = EncodeUtils.decode(request.getHeader("X-Kony-ReportingParams"));
            } else {
                jsonString = request.getParameter("konyreportingparams");
            }

            // The queue event is sent only when reporting params exist; otherwise just an info
            // line is logged.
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
     * The key is set to 0 first, so an absent or non-numeric value leaves 0. For example, "404"
     * becomes 404L, while "abc" stays 0 and logs an error. toString lets both numeric and string
     * JSON values parse.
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

    /* (non-Javadoc)
     * @see com.solvavo.middleware.connectors.logservice.ILogService#logThinClientDetailsForCloud(javax.servlet.http.HttpServletRequest, long, com.solvavo.middleware.connectors.logservice.QueueService)
     */
    @Override
    public void logThinClientDetailsForCloud(HttpServletRequest request, long timeTakenInMillis, QueueService queueService) {
        // Same path as the other queue calls, but with the caller's queue service instead of the
        // environment's.
        logDetailsToQueue(request, timeTakenInMillis, queueService);
    }

    /**
     * Properties.store writes the comment, a timestamp comment line and escaped key=value lines,
     * and the whole block is logged as one info message.
     */
    protected void logDetailsToLogDaemon(Properties props) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            props.store(out, "Interceptor generated Metrics");
            String metrics = new String(out.toByteArray());
            LOGGER.info(metrics);
        } catch (IOException e) {
            MiddlewareUtils.maskTrace("Error ", e);
        } finally {
            Closer.closeQuietly(out);
        }
    }

    /**
     * Splits on runs of whitespace and commas and returns the first entry, the originating client.
     * For example, "clientA, proxyB" gives "clientA". A header made only of separators yields no
     * parts and returns null.
     */
    public static String getXForwardedIP(HttpServletRequest request) {
        String xff = request.getHeader("X-Forwarded-For");
        if (null != xff) {
            String[] parts = xff.split("[\\s,]+");
            if (parts.length > 0) {
                return parts[0];
            }
        }
        return null;
    }

    /**
     * Example: a total of 800 ms with a serviceTimeInMillis of 650 gives a middlewareTimeInMillis
     * of 150. If the attribute is missing or not a Long, only timeTakenInMillis is written.
     */
    private static void copyServiceTime(HttpServletRequest request, Properties props, long timeTakenInMillis) {
        Object o = request.getAttribute("serviceTimeInMillis");
        if (o instanceof Long) {
            long totalServiceTime = (Long) o;
            long middlewareProcessingTime = timeTakenInMillis - totalServiceTime;
            props.put("middlewareTimeInMillis", middlewareProcessingTime + "");
        }
        props.put("timeTakenInMillis", timeTakenInMillis + "");
    }

    /**
     * Copies account and environment identifiers from configuration into the event under their
     * short keys.
     */
    private void copyAWSEnvironmentValues(JSONObject props) {
        copyEnvironmentValueIfPresentElseSetEmpty(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name(), "kaid",
				props);
        copyEnvironmentValueIfPresentElseSetEmpty(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name(), "eid",
                props);
        copyEnvironmentValueIfPresentElseSetEmpty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name(),
                "awsid", props);
        copyEnvironmentValueIfPresentElseSetEmpty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name(),"ebid",
                props);
    }

    /**
     * populate reportingparams from the reporting params json and the request
     * @param request
     * @param src
     * @param dest updated with final values for queuing
     * 
     */
    private static void copyReportingParams(HttpServletRequest request,JSONObject src , JSONObject dest) {
		// Passing true logs a debug line for each missing key; the key is still left out of the
		// event.
		copyValueIfPresent("aid", src, dest, true);
        copyValueIfPresent("aname", src, dest, true);
        copyValueIfPresent("chnl", src, dest, true);
        copyValueIfPresent("did", src, dest, true);
        copyValueIfPresent("atype", src, dest, true);
        copyValueIfPresent("plat", src, dest, true);
		// fid and kuid are preset to an empty string so they are always present, and are
		// overwritten when the source has them.
		dest.put("fid", "");
        copyValueIfPresent("fid", src, dest);
        // ts is the time of logging, not a value from the request.
        dest.put("ts", CloudUtils.getDateUTCString(new Date()));
        copyValueIfPresent("dm", src, dest, true);
        copyValueIfPresent("os", src, dest, true);
        // When no sid is found, an error is logged and the event is still sent without a sid.
        String sid = CloudUtils.getCloudSID(request, src);
        if (StringUtils.isNotBlank(sid)) {
            dest.put("sid", sid);
        } else {
            LOGGER.error("sid missing in service logging ");
        }

        // svcgroup uses the appID parameter, falling back to aid from the reporting params. If aid
        // is also missing, src.get throws, and logDetailsToQueue catches it without pushing the
        // event.
        if (StringUtils.isNotBlank(request.getParameter("appID"))) {
            dest.put("svcgroup", request.getParameter("appID"));
        } else {
            dest.put("svcgroup", src.get("aid"));
        }

        dest.put("kuid", "");
        copyValueIfPresent("kuid", src, dest);

        // ua from the reporting params is used only when non-empty; otherwise the User-Agent
        // header is used, and if that is absent ua is omitted.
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
	}

    /**
     * A missing configuration value becomes an empty string rather than an absent key, so
     * consumers always see destKey.
     */
    private static void copyEnvironmentValueIfPresentElseSetEmpty(String srcKey, String destKey, JSONObject dest) {
        String value = ConfigUtility.getProperty(srcKey);
        if (value != null) {
            dest.put(destKey, value);
        } else {
            dest.put(destKey, "");
            LOGGER.debug(destKey + " is missing");
        }
    }

    /**
     * A null attribute counts as 0. Any non-Long value throws ClassCastException, which the
     * caller's generic catch handles.
     */
    private long getAttributeLong(HttpServletRequest request, String attributeName) {
        Object value = request.getAttribute(attributeName);
        return value == null ? 0 : (Long) value;
    }
    /**
     * The JSON counterpart of copyIfNotNull; the returned flag tells whether the key was added.
     */
    private static boolean putIfNotNull(String key, Object srcValue, JSONObject dest) {
        if(srcValue != null) { 
            dest.put(key, srcValue);
            return true;
        }
        return false;
    }
    

    private static void copyIfNotNull(String key, Object srcValue, Properties dest) {
        if(srcValue != null)
            dest.put(key, srcValue);
    }

    
	private static void copyValueIfPresent(String key, JSONObject src, JSONObject dest) {
		copyValueIfPresent(key, src, dest, false);
	}

	/**
	 * Copies the value as-is, keeping its JSON type, and leaves dest unchanged when src lacks the
	 * key.
	 */
	private static void copyValueIfPresent(String key, JSONObject src, JSONObject dest, boolean logOnMissing) {
		if (src.has(key)) {
			dest.put(key, src.get(key));
		} else if (logOnMissing) {
			LOGGER.debug(key + " is missing");
		}
	}

}
