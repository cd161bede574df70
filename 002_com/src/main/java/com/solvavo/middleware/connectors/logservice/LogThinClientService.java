/*
 * Records metrics for one servlet request once its total handling time is known.
 * logThinClientDetails chooses the path: with cloud support it hands off to
 * logThinClientDetailsForCloud, and otherwise it collects request attributes and headers into a
 * Properties set, skipping names on the do-not-log list, and writes them to the logger as
 * properties text. The cloud path builds a JSON object from system properties, timing attributes
 * and a JSON request parameter, then pushes it to a message queue through SQSLogService. Both
 * paths take the client address from getXForwardedIP.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.MiddlewareValidationListener;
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

public class LogThinClientService {

	private static final Logger logger = Logger.getLogger(LogThinClientService.class);
	private static final boolean isDebug = logger.isDebugEnabled();

	public static void logThinClientDetails(final HttpServletRequest request,
			long timeTakenInMillis) {
		// With cloud support on, the cloud method does all the work and the return skips the
		// properties logging below.
		if (MiddlewareValidationListener.isCloudSupport()) {
			logThinClientDetailsForCloud(request, timeTakenInMillis);
			return;
		}
		Properties props = new Properties();
		String appid = (String) request.getAttribute("appID");
		if (appid != null
				&& !MiddlewareValidationListener.getDoNotLogList().contains(
						"appID")) {
			props.put("appID", appid);
		}
		String formId = (String) request.getAttribute("pageID");
		// pageID wins over serviceID: serviceID is read only when no pageID attribute exists, so a
		// pageID on the do-not-log list also suppresses serviceID.
		if (formId != null){
			if(!MiddlewareValidationListener.getDoNotLogList().contains("pageID")) {
				props.put("pageID", formId);
			}
		}
		else {
			String serviceId = (String) request.getAttribute("serviceID");
			if(serviceId != null
					&& !MiddlewareValidationListener.getDoNotLogList().contains(
							"serviceID")) {
				props.put("serviceID", serviceId);
			}
		}

		// The do-not-log check uses the name "cacheid", but the value is written under the key
		// SESSIONID.
		String cacheId = (String) request.getAttribute("cacheid");
		if (cacheId != null && !MiddlewareValidationListener.getDoNotLogList().contains("cacheid"))
			props.put("SESSIONID", request.getAttribute("cacheid"));

		if (request.getHeader("referer") != null && !MiddlewareValidationListener.getDoNotLogList().contains("referer"))
			props.put("referer", request.getHeader("referer"));

		// The forwarded address is added whether or not it appears on the do-not-log list.
		String xForwardedForIP = getXForwardedIP(request);
		if (xForwardedForIP != null){
			props.put("X-Forwarded-For", xForwardedForIP);
		}
		if (request.getRemoteAddr() != null && !MiddlewareValidationListener.getDoNotLogList().contains("REMOTEADDRESS")) {
			props.put("REMOTEADDRESS", request.getRemoteAddr());
		}

		String deviceID = (String) request.getAttribute("deviceID");
		if (deviceID != null && !MiddlewareValidationListener.getDoNotLogList().contains("deviceID"))
			props.put("deviceID", deviceID);
		
		Object serviceTimeValue = request
				.getAttribute("serviceTimeInMillis");
		// Only a Long attribute is used; for example 500 ms total and 320 ms service time gives
		// middlewareTimeInMillis 180.
		if (serviceTimeValue != null && serviceTimeValue instanceof Long){
			long totalServiceTime = (Long) serviceTimeValue;
			long middlewareProcessingTime = timeTakenInMillis - totalServiceTime;
			props.put("middlewareTimeInMillis",
					middlewareProcessingTime + "");
		}
		props.put("timeTakenInMillis", timeTakenInMillis+"");
		if (request.getAttribute("requestID") != null
				&& !MiddlewareValidationListener.getDoNotLogList().contains("requestID")) {
			props.put("requestID", request.getAttribute("requestID"));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Properties.store writes the given comment, a timestamp comment and then escaped
			// key=value lines, in the hash order of the keys rather than insertion order.
			props.store(out, "Interceptor generated Metrics");
			String metrics = new String(out.toByteArray());
			logger.info(metrics);
		} catch (IOException e) {
			// Failures go to maskTrace and are not rethrown, so a logging failure never reaches
			// the caller.
			MiddlewareUtils.maskTrace("Error ", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					MiddlewareUtils.maskTrace(ioe.getMessage(), ioe);
				}
			}
		}

	}

	public static String getXForwardedIP(HttpServletRequest request) {
		String xff = request.getHeader("X-Forwarded-For");
		if (xff != null){
			return xff.split("[\\s,]+")[0];
		}
		return null;
	}
	/**
	 * This will prepare service properties and send them to the SQS queue. All
	 * attribute details are stored in HttpRequest Object.
	 * 
	 * @param req
	 * @param timeTakenInMillis
	 */
	public static void logThinClientDetailsForCloud(final HttpServletRequest req,
			long timeTakenInMillis) {
		// Every exception is caught at the end, so a failure drops this record without affecting
		// the request.
		JSONObject props = null;
		try {
			// With a null request nothing is built or sent.
			if (req != null) {
				props = new JSONObject();
				if (System.getProperty("KONY_ACCOUNT_ID") != null) {
					props.put("kaid",System.getProperty("KONY_ACCOUNT_ID"));
				}
				if (System.getProperty("ENVIRONMENT_ID") != null) {
					props.put("eid",System.getProperty("ENVIRONMENT_ID"));
				}
				if (System.getProperty("AMAZON_ACCOUNT_ID") != null) {
					props.put("awsid",System.getProperty("AMAZON_ACCOUNT_ID"));
				}
				if (System.getProperty("AMAZON_EBS_ID") != null) {
					props.put("ebid",System.getProperty("AMAZON_EBS_ID"));
				}
	
				// Unlike the non-cloud path, serviceID is read here as a request parameter, not an
				// attribute.
				if (req.getParameter("serviceID") != null) {
					props.put("svcid", req.getParameter("serviceID"));
				}
	
				if (req.getAttribute("requestID") != null) {
					props.put("rid", req.getAttribute("requestID"));
				}
				if (req.getAttribute("cacheid") != null) {
					// This sid is a fallback that the value from CloudUtils.getCloudSID replaces
					// further down when that value is not blank.
					props.put("sid", String.valueOf(req.getAttribute("cacheid")));
				}
				props.put("tdur", timeTakenInMillis);
				long serviceTime = 0L;
				if (req.getAttribute("serviceTimeInMillis") != null) {
					// Each duration attribute is cast to Long; a value of another type throws
					// ClassCastException, and the generic catch drops the whole record.
					serviceTime = (Long) req.getAttribute("serviceTimeInMillis");
				}
				props.put("exdur", serviceTime);
				long preProcessTime = 0l;
				if (req.getAttribute("preProcessorDur") != null) {
					preProcessTime = (Long) req.getAttribute("preProcessorDur");
				}
				long postprocessTime = 0l;
				if (req.getAttribute("postProcessorDur") != null) {
					postprocessTime = (Long) req.getAttribute("postProcessorDur");
				}
				props.put("postdur", postprocessTime);
	
				long prsprocessTime = 0l;
				if (req.getAttribute("prsdur") != null) {
					prsprocessTime = (Long) req.getAttribute("prsdur");
				}
	
				props.put("prsdur", prsprocessTime);
				long urlprocessTime = 0L;
				if (req.getAttribute("urlProviderDur") != null) {
					urlprocessTime = (Long) req
							.getAttribute("urlProviderDur");
				}
				// predur holds preProcessorDur plus urlProviderDur.
				preProcessTime += urlprocessTime;
				props.put("predur", preProcessTime);
	
				// Example: tdur 1000, exdur 600, predur 50+30=80, postdur 20 and prsdur 10 give an
				// external total of 710, so idur is 290.
				long totExtTime = serviceTime + preProcessTime + postprocessTime
						+ prsprocessTime;
	
				/*
				 * (1) time spent in the middleware itself, that is
				 * TimeTaken = (timeTakenToExecute - total external processing time)
				 */
				props.put("idur", timeTakenInMillis - totExtTime);
	
				// rip prefers the first forwarded address and falls back to the socket's remote
				// address.
				String xForwardedForIP = getXForwardedIP(req);
				if (xForwardedForIP != null) {
					props.put("rip", xForwardedForIP);
				} else {
					if (req != null && req.getRemoteAddr() != null) {
						props.put("rip", req.getRemoteAddr());
					}
				}
	
				// (2) Push service report data to SQS
				String jsonString = req.getParameter("konyreportingparams");
				logger.debug("JSON Request param for cloud logging report : "
						+ jsonString);
				// The record is only sent when this parameter is non-blank; otherwise the fields
				// built above are discarded.
				if (StringUtils.isNotBlank(jsonString)) {
					JSONObject json;
					// Malformed JSON throws JSONException, which the first catch logs.
					json = new JSONObject(jsonString);
					if (json != null) {
						if (json.has("aid")) {
							props.put("aid", json.get("aid"));
						} else {
							logger.debug("aid missing in service logging ");
						}
						if (json.has("aname")) {
							props.put("aname", json.get("aname"));
						} else {
							logger.debug("aname missing in service logging ");
						}
						if (json.has("chnl")) {
							props.put("chnl", json.get("chnl"));
						} else {
							logger.debug("chnl missing in service logging ");
						}
						if (json.has("did")) {
							props.put("did", json.get("did"));
						} else {
							logger.debug("did missing in service logging ");
						}
						if (json.has("atype")) {
							props.put("atype", json.get("atype"));
						} else {
							logger.debug("atype missing in service logging ");
						}
						if (json.has("plat")) {
							props.put("plat", json.get("plat"));
						} else {
							logger.debug("plat missing in service logging ");
						}
						// fid and kuid fall back to empty strings so these keys are always
						// present, while other missing keys are only logged at debug.
						if (json.has("fid")){
							props.put("fid", json.get("fid"));
						} else{
							props.put("fid","");
						}
						props.put("ts", CloudUtils.getDateUTCString(new Date()));
						if (json.has("dm")) {
							props.put("dm", json.get("dm"));
						} else {
							logger.debug("dm missing in service logging ");
						}
						if (json.has("os")) {
							props.put("os", json.get("os"));
						} else {
							logger.debug("os missing in service logging ");
						}
	
						// getCloudSID receives both the request and the parsed JSON.
						String sid = CloudUtils.getCloudSID(req, json);
						if (StringUtils.isNotBlank(sid)) {
							props.put("sid", sid);
						} else {
							logger.error("sid missing in service logging ");
						}
						if (json.has("kuid")){
							props.put("kuid", json.get("kuid"));
						} else {
							props.put("kuid","");
						}
						// The user-agent header takes priority; the JSON "ua" is used only if
						// non-empty, and a non-string value there fails the cast and drops the
						// record.
						if (req.getHeader("user-agent") != null) {
							props.put("ua", req.getHeader("user-agent"));
						} else if (json.has("ua")&& ((String)json.get("ua")).length()>0) {
							props.put("ua", json.get("ua"));
						} else {
							logger.debug("ua missing in service logging ");
						}
						if (json.has("stype")) {
							props.put("stype", json.get("stype"));
						} else {
							logger.debug("stype missing in service logging ");
						}
	
						if (json.has("aver")) {
							props.put("aver", json.get("aver"));
						} else {
							logger.info("aver missing in session tracking logging info");
						}
	
						// metrics is always sent as an empty array.
						props.put("metrics", new JSONArray());
					}
					SQSLogService.pushIntoMessageQueue(CloudUtils.getSQSInstance(), props.toString());
				}
			}
		} catch (JSONException joex) {
			logger.error("error while converting json request to JSON object "
					+ joex);
		} catch (IOException e) {
			logger.error("Error ", e);
		} catch (Exception e) {
			logger.error("ERROR : Can not generate metrics. Attribute values are missing", e);
		}
	}

}
