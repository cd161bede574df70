/*
 * Base queue service that turns client reporting JSON into metrics messages and hands each one to
 * pushMessage. The boolean pushMessage returns decides whether a send reports "Success" or
 * "Failure". One mutable props object is reused for every message, so each step must overwrite or
 * remove the keys the previous message set. Event arrays pass through the overridable
 * splitEventsIntoBatches. Registration and custom metrics attach one batch to each session or
 * report entry, then send any leftover batches as "sendEvents" messages.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractQueueService implements QueueService {
	private static final Logger LOGGER = Logger.getLogger(AbstractQueueService.class);
	
	private static final String LOG_CLIENT_EVENTS = "metrics.LogClientEvents";
	private static final String LOG_CLIENT_CRASH_EVENTS = "metrics.LogClientCrashEvents";
	
	/**
	 * Read once when an instance is created. Any value other than "false", ignoring case, enables
	 * the flag, and the default is "true".
	 */
	private final boolean logMetricsEvents = !"false".equalsIgnoreCase(ConfigUtility
				.getProperty(LOG_CLIENT_EVENTS, "true"));
	
	/**
	 * Parsed the same way and only consulted in logEventsForDebugging.
	 */
	private final boolean logMetricsCrashEvents = !"false".equalsIgnoreCase(ConfigUtility
				.getProperty(LOG_CLIENT_CRASH_EVENTS, "true"));
	
	/**
	 * Hook for subclasses. The default keeps the whole array as one batch and returns an empty
	 * list for null or empty input. Callers handle any number of batches.
	 */
	protected List<JSONArray> splitEventsIntoBatches(JSONArray events) {
		List<JSONArray> eventList = new ArrayList();
		if(events != null && events.length() > 0) {
			eventList.add(events);
		}
		return eventList;
	}
	
	@Override
	public void pushEventsWithRequestMetrics(JSONObject konyreportingparams, JSONObject props) throws Exception {
		String clientIp = props.optString("rip", "unknown client");
		String deviceId = props.optString("did", "unknown device");
		List<JSONArray> eventsList = splitEventsIntoBatches(getEventsArray(konyreportingparams));
		if(!isNullOrEmpty(eventsList)) {
			for (int i = 0; i < eventsList.size(); i++) {
				props.put("events", eventsList.get(i));
				if(i > 0) {
					props.put("svcid", "sendEvents");
					props.put("fid", "");
					props.put("metrics", new JSONArray());
					props.put("ts", CloudUtils.getDateUTCString(new Date()));
					LOGGER.debug("Pushing sendEvents message with events");
				} else {
					LOGGER.debug("Pushing service message with events");
				}
				// A missing sid is only logged; the message is still pushed.
				if (!props.has("sid")) {
					LOGGER.error("sid is missing ");
				}
				logEventsForDebugging(props, clientIp, deviceId);
				pushMessage(props);
			}
		} else {
			if (logMetricsEvents && LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Client service message from IP=%s, Device=%s: %s", clientIp, deviceId, props));
			}
			pushMessage(props);
		}
	}

	@Override
	public String sendRegistrationMetrics(JSONObject reportsParams, long currentTime, TenantBean tenantBean) throws Exception {
		String result = "Success";
		JSONObject props = new JSONObject();
		setEnvironmentDetails(props, tenantBean);
		setReportParams(reportsParams, props, currentTime);
		if (!copyValueIfPresentAndNotEmpty("svcid", reportsParams, props)) {
			props.put("svcid", "RegisterKonySession");
		}
		List<JSONArray> eventsJsonList = splitEventsIntoBatches(getEventsArray(reportsParams));
		// Throws when launchDates is absent and there are no events. With events but no
		// launchDates, the empty array sends every batch through prepareEventBatchEntries.
		JSONArray datesArray = getDates("launchDates", reportsParams, eventsJsonList);
		for (int i = 0; i < datesArray.length(); i++) {
			JSONArray arrObj = datesArray.getJSONArray(i);
			LOGGER.debug("LaunchDate  "+arrObj);
			if (arrObj.length() > 1) {
				props.put("fid", "");
				String rsID = arrObj.getString(0);
				if(StringUtils.isBlank(rsID)) {
					// getString throws JSONException if the report has no sid.
					rsID = reportsParams.getString("sid");
				}
				if(StringUtils.isNotBlank(rsID)) {
					props.put("sid", rsID);	
				} else {
					LOGGER.error("sid is missing ");
				}
				MetricsUtils.addTimestamp(props, arrObj);
				props.put("metrics", new JSONArray());
				/** Push events with the first session
				 */
				if(!isNullOrEmpty(eventsJsonList)) {
					// remove(0) consumes batches so only unsent ones reach
					// prepareEventBatchEntries. Removing "events" otherwise stops the reused props
					// from resending the previous batch.
					props.put("events", eventsJsonList.remove(0));
				} else {
					props.remove("events");
				}
				if (!pushMessage(props)) {
					result = "Failure";
				}
			}
		}
		/** 
		 * If the number of sessions is lesser than events
		 * prepare event batch entries separately
		 */
		if (!isNullOrEmpty(eventsJsonList)) {
			result = prepareEventBatchEntries(reportsParams, props, eventsJsonList, result);
		}
		return result;
	}

	@Override
	public String sendCustomMetrics(JSONObject reportsParams, long currentTime, TenantBean tenantBean) throws Exception {
		String result = "Success";
		JSONObject props = new JSONObject();
		setEnvironmentDetails(props, tenantBean);
		setReportParams(reportsParams, props, currentTime);
		if (!copyValueIfPresentAndNotEmpty("svcid", reportsParams, props)) {
			props.put("svcid", "capturekonycustommetrics");
		}
		List<JSONArray> eventsJsonList = splitEventsIntoBatches(getEventsArray(reportsParams));
		JSONArray reportDataArray = getDates("reportData", reportsParams, eventsJsonList);
		for (int i = 0; i < reportDataArray.length(); i++) {
			JSONObject repotJSONObject = reportDataArray.getJSONObject(i);
			String rsID = repotJSONObject.getString("rsid");
			if(StringUtils.isBlank(rsID)) {	
				rsID = reportsParams.getString("sid");
			} 
			if(StringUtils.isNotBlank(rsID)) {
				props.put("sid", rsID);
			} else {
				LOGGER.error("sid is missing ");
			}
			props.put("fid", repotJSONObject.getString("fid"));
			props.put("ts", repotJSONObject.getString("ts"));
			props.put("metrics", repotJSONObject.get("metrics"));
			if(!isNullOrEmpty(eventsJsonList)) {
				props.put("events", eventsJsonList.remove(0));
			} else {
				props.remove("events");
			}
			if (!pushMessage(props)) {
				result = "Failure";
			}
		}
		/** 
		 * If the number of report data entries is lesser than events
		 * prepare event batch entries separately
		 */
		if(!isNullOrEmpty(eventsJsonList)) {
			result = prepareEventBatchEntries(reportsParams, props, eventsJsonList, result);
		} 
		return result;
	}

	/**
	 * Switches the reused props to the "sendEvents" form while keeping the report fields and last
	 * sid already set. It starts from the caller's result, so an earlier "Failure" persists.
	 */
	private String prepareEventBatchEntries(JSONObject json, JSONObject props, 
				List<JSONArray> eventsJsonList, String result) throws JSONException, IOException {
		props.put("svcid", "sendEvents");
		props.put("fid", "");
		props.put("metrics", new JSONArray());
		for (JSONArray jsonArray : eventsJsonList) {
			setEventRelatedParams(json, props, jsonArray);
			props.put("events", jsonArray);
			if (!pushMessage(props)) {
				result = "Failure";
			}
		}
		return result;
	}

	private JSONArray getEventsArray(JSONObject json) throws JSONException {
		// Returns null when the key is absent. getJSONArray throws if "events" is not an array.
		return (json != null && json.has("events")) ? json.getJSONArray("events") : null;
	}

	private void setEventRelatedParams(JSONObject json, JSONObject props, JSONArray jsonArray)
			throws JSONException {
		// setReportParams always puts a sid key, possibly empty, so this lookup finds one.
		String currentSID = props.getString("sid");
		String rsID = getEventCloudSID(json);
		// A report rsid or sid replaces the current sid. An error is logged only when both are
		// blank and the current sid is empty.
		if (StringUtils.isNotBlank(rsID)) {
			props.put("sid", rsID);
		} else if(StringUtils.isEmpty(currentSID)) {
			LOGGER.error("sid is missing ");
		}
		props.put("ts", CloudUtils.getDateUTCString(new Date()));
	}
	/**
	 * Returns null when neither key is present. json must be non-null.
	 */
	private static String getEventCloudSID(JSONObject json) throws JSONException {
		String sid = null;
		/** Prefer "rsid"; fall back to "sid" if it is missing or blank
		 */
		if(json.has("rsid")) {
			sid = json.getString("rsid");
		} 
		if(StringUtils.isBlank(sid) && json.has("sid") ) {
			sid = json.getString("sid");
		}
		return sid;
	}
	
	/**
	 * Does nothing unless MetricsUtils reports crash events enabled. Crash events are logged as
	 * errors when either flag is on. Other events are logged at debug level only with
	 * logMetricsEvents. props must already hold an "events" array.
	 */
	private void logEventsForDebugging(JSONObject props, String clientIp, String deviceId) {
		if (!MetricsUtils.isMetricsCrashEventsEnabled()) {
			return;
		}
		String evttype = "evttype";
		String crashEvent = "crash";
		JSONArray events = props.getJSONArray("events");
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			String eventType = event.optString(evttype);
			if ((logMetricsCrashEvents || logMetricsEvents) && crashEvent.equals(eventType)) {
				LOGGER.error(String.format("Client crash from IP=%s, Device=%s: %s", clientIp, deviceId, event));
			} else if (logMetricsEvents && LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Client event from IP=%s, Device=%s: %s", clientIp, deviceId, event));
			}
		}
	}


	/**
	 * Each value that is missing from the tenant's environment properties becomes "". tenantBean
	 * must be non-null.
	 */
	private void setEnvironmentDetails(JSONObject props, TenantBean tenantBean) throws JSONException {
		// Set environment details
		copyEnvironmentValueIfPresentElseSetEmpty(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name(), "kaid", props, tenantBean);
		copyEnvironmentValueIfPresentElseSetEmpty(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name(), "eid", props, tenantBean);
		copyEnvironmentValueIfPresentElseSetEmpty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name(), "awsid", props, tenantBean);
		copyEnvironmentValueIfPresentElseSetEmpty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name(), "ebid", props, tenantBean);
	}

	private void setReportParams(JSONObject src, JSONObject dest, long timeInMillis) throws JSONException {
		// set report params
		copyValueIfPresentElseSetEmpty("chnl", src, dest);
		copyValueIfPresentElseSetEmpty("plat", src, dest);
		copyValueIfPresentElseSetEmpty("atype", src, dest);
		copyValueIfPresentElseSetEmpty("aid", src, dest);
		copyValueIfPresentElseSetEmpty("aname", src, dest);
		copyValueIfPresentElseSetEmpty("did", src, dest);
		copyValueIfPresentElseSetEmpty("os", src, dest);
		copyValueIfPresentElseSetEmpty("ua", src, dest);
		copyValueIfPresentElseSetEmpty("stype", src, dest);
		copyValueIfPresentElseSetEmpty("dm", src, dest);
		// src.get throws JSONException when "aid" is absent, unlike the neighbouring keys, which
		// default to "".
		dest.put("svcgroup", src.get("aid"));
		copyValueIfPresentElseSetEmpty("kuid", src, dest);
		copyValueIfPresentElseSetEmpty("aver", src, dest);
		copyValueIfPresentElseSetEmpty("sid", src, dest);
		/** Use "rid" from client. If client rid is missing, auto-generate value		
		 */
		if(src.has("rid") && StringUtils.isNotBlank(src.getString("rid"))) {
			dest.put("rid", src.getString("rid"));
		} else {
			dest.put("rid", UUID.randomUUID().toString());
		}
    	// These keys are copied only when present, with no empty placeholder.
    	copyValueIfPresent("sdktype", src, dest);
    	copyValueIfPresent("sdkversion", src, dest);
    	copyValueIfPresent("mfaid", src, dest);
    	copyValueIfPresent("mfbaseid", src, dest);
    	copyValueIfPresent("mfaname", src, dest);
		// Elapsed time since the caller's timestamp, for example 1000 ms earlier gives tdur and
		// idur of 1000. The other durations are fixed at 0.
		long duration = System.currentTimeMillis() - timeInMillis;
		dest.put("tdur", duration);
		dest.put("idur", duration);
		dest.put("exdur", 0);
		dest.put("postdur", 0);
		dest.put("prsdur", 0);
		dest.put("predur", 0);
		copyValueIfPresentElseSetEmpty("rip", src, dest);
	}

	/**
	 * Returns whatever array sits under key, or an empty array. The exception is raised only when
	 * the key is absent and there are no event batches.
	 */
	private static JSONArray getDates(String key, JSONObject json, List<JSONArray> eventsJsonList)
			throws Exception {
		JSONArray datesArray = new JSONArray();
		if (json != null && json.has(key)) {
			datesArray = json.getJSONArray(key);
			LOGGER.debug(key + " dates size " + datesArray.length());
		} else if(isNullOrEmpty(eventsJsonList)) {
			throw new Exception("Cloud session and event logging report is null. ");
		}
		return datesArray;
	}

	// Copy the value from environment properties map in tenant bean
	// If the value is present, then set it, else put empty string
	private static void copyEnvironmentValueIfPresentElseSetEmpty(String srcKey, String destKey, JSONObject dest,
			TenantBean tenantBean) {
		String value = tenantBean.getEnvProperty(srcKey);
		// Only null counts as missing; an empty property value is copied as is.
		if (value != null)
			dest.put(destKey, value);
		else {
			dest.put(destKey, "");
			LOGGER.debug(destKey + " is missing");
		}
	}

	// Copy from src to dest json only if present (debug log if not present)
	// Else, set empty value
	private static void copyValueIfPresentElseSetEmpty(String key, JSONObject src, JSONObject dest) {
		if (!copyValueIfPresent(key, src, dest)) {
			dest.put(key, "");
			LOGGER.debug(key + " is missing");
		}
	}

	// Copy from src to dest json only if present
	private static boolean copyValueIfPresent(String key, JSONObject src, JSONObject dest) {
		// Copies the value whatever its type, including explicit JSON nulls.
		if (src.has(key)) {
			dest.put(key, src.get(key));
			return true;
		}
		return false;
	}

	// Copy from src to dest json only
	// if present and not empty

	private static boolean copyValueIfPresentAndNotEmpty(String key, JSONObject src, JSONObject dest) {
		// optString gives "" for a missing key. Blank values such as "  " are not copied, so the
		// caller's default svcid applies.
		String value = src.optString(key);
		if (StringUtils.isNotBlank(value)) {
			dest.put(key, value);
			return true;
		}
		return false;
	}
	
	private static <T> boolean isNullOrEmpty(List<T> list) {
		return list == null || list.isEmpty();
	}
	
	@Override
	public void pushJobNotificationMessage(String jobNotification) {
		// sub-classes which support, can implement
	}

	@Override
	public void shutdownQueueClient() {
		// sub-classes which support, can implement
	}
	
	@Override
	public boolean isJobsNotificationQueueConfigured() {
		// Defaults to no jobs queue; subclasses that support one can override.
		return false;
	}

	@Override
	public void destroy() {
	}
	
}
