package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class AbstractQueueService.
 */
public abstract class AbstractQueueService implements QueueService {

	private static final Logger LOGGER = LogManager.getLogger(AbstractQueueService.class);

	/**
	 * This method splits the metrics events into batches and returns the same
	 *
	 * @param events
	 *            events to be split into batches
	 * @return split list of events
	 */
	protected List<JSONArray> splitEventsIntoBatches(JSONArray events) {

		// This base version keeps all events in one batch. Null or empty events give an empty
		// list, never null. Subclasses can override this to split.
		List<JSONArray> eventList = new ArrayList<>();

		if (events != null && events.length() > 0) {
			eventList.add(events);
		}
		return eventList;
	}

	/**
	 * This method pushes the request metrics to the queue implementation
	 *
	 * @param konyreportingparams
	 *            KonyReportingParams
	 * @param props
	 *            JSONObject instance which should have the required message
	 *            details from the caller
	 * @throws Exception
	 */
	@Override
	public void pushEventsWithRequestMetrics(JSONObject konyreportingparams, JSONObject props) throws Exception {
		// props is modified in place. The first batch keeps the caller's svcid, fid and metrics,
		// and later batches turn it into a sendEvents message with a fresh timestamp.
		List<JSONArray> eventsList = splitEventsIntoBatches(MetricsUtils.getEventsArray(konyreportingparams));

		if (!MetricsUtils.isNullOrEmpty(eventsList)) {
			for (int i = 0; i < eventsList.size(); i++) {
				props.put("events", eventsList.get(i));
				if (i > 0) {
					props.put("svcid", "sendEvents");
					props.put("fid", "");
					props.put("metrics", new JSONArray());
					props.put("ts", CloudUtils.getDateUTCString(new Date()));
					LOGGER.debug("Pushing sendEvents message with events");
				} else {
					LOGGER.debug("Pushing service message with events");
				}
				if (!props.has("sid")) {
					// A missing sid is only logged, and the message is still pushed.
					LOGGER.error("sid is missing ");
				}
				MetricsUtils.logEventsForDebugging(props);
				pushMessage(props);
			}
		} else {
			// Runs when there are no events, so the request metrics are always pushed once.
			pushMessage(props);
		}
	}

	/**
	 * This method sends the launch system metrics out to the queue
	 *
	 * @param reportsParams
	 *            KonyReportingParams
	 * @param currentTime
	 *            the current time
	 * @param tenantBean
	 *            tenant details holder
	 * @return whether the message is published properly or not
	 * @throws Exception
	 */
	@Override
	public String sendRegistrationMetrics(JSONObject reportsParams, long currentTime, TenantBean<AppCache> tenantBean)
			throws Exception {
		// Becomes "Failure" if any push fails, and the remaining pushes are still attempted.
		String result = "Success";
		JSONObject props = new JSONObject();
		MetricsUtils.setEnvironmentDetails(props, tenantBean);
		setReportParams(reportsParams, props, currentTime);
		// A non-empty svcid from the caller takes precedence over the default.
		if (!MetricsUtils.copyValueIfPresentAndNotEmpty("svcid", reportsParams, props)) {
			props.put("svcid", "RegisterKonySession");
		}

		List<JSONArray> eventsJsonList = splitEventsIntoBatches(MetricsUtils.getEventsArray(reportsParams));

		JSONArray datesArray = MetricsUtils.getDates("launchDates", reportsParams, eventsJsonList);

		// Each launchDates entry is an array: index 0 holds the session id and index 2 an optional
		// session type. Entries with fewer than two elements are skipped.
		for (int i = 0; i < datesArray.length(); i++) {
			JSONArray arrObj = (datesArray).getJSONArray(i);
			LOGGER.debug("LaunchDate {}", arrObj);
			if (arrObj.length() > 1) {
				props.put("fid", "");
				String rsID = arrObj.getString(0);
				if (StringUtils.isBlank(rsID)) {
					// getString throws JSONException when reportsParams has no sid.
					rsID = reportsParams.getString("sid");
				}
				if (StringUtils.isNotBlank(rsID)) {
					props.put("sid", rsID);
				} else
					LOGGER.error("{} is missing.", "sid");
				MetricsUtils.addTimestamp(props, arrObj);
				if (arrObj.length() > 2) {
					// props is reused across entries, so a sessiontype set here carries into later
					// entries that lack one.
					props.put("sessiontype", arrObj.get(2));
				}
				props.put("metrics", new JSONArray());
				if (!MetricsUtils.isNullOrEmpty(eventsJsonList)) {
					// One event batch goes with each message, taken from the front of the list.
					// Batches left over after the dates run out are sent as sendEvents messages
					// below.
					props.put("events", eventsJsonList.remove(0));
				} else {
					props.remove("events");
				}
				if (!pushMessage(props)) {
					result = "Failure";
				}
			}
		}

		if (!MetricsUtils.isNullOrEmpty(eventsJsonList)) {
			result = prepareEventBatchEntries(reportsParams, props, eventsJsonList, result);
		}

		return result;
	}

	/**
	 * This method sends the custom metrics to the queue implementation
	 *
	 * @param reportsParams
	 *            KonyReportingParams
	 * @param currentTime
	 *            the current time
	 * @param tenantBean
	 *            tenant details holder
	 * @return success or failures
	 * @throws Exception
	 */
	@Override
	public String sendCustomMetrics(JSONObject reportsParams, long currentTime, TenantBean<AppCache> tenantBean)
			throws Exception {
		String result = "Success";
		JSONObject props = new JSONObject();
		MetricsUtils.setEnvironmentDetails(props, tenantBean);
		setReportParams(reportsParams, props, currentTime);

		if (!MetricsUtils.copyValueIfPresentAndNotEmpty("svcid", reportsParams, props)) {
			props.put("svcid", "capturekonycustommetrics");
		}
		List<JSONArray> eventsJsonList = splitEventsIntoBatches(MetricsUtils.getEventsArray(reportsParams));

		JSONArray reportDataArray = MetricsUtils.getDates("reportData", reportsParams, eventsJsonList);

		for (int i = 0; i < reportDataArray.length(); i++) {
			// Each reportData entry must hold rsid, fid, ts and metrics. getString and get throw
			// JSONException on a missing key.
			JSONObject repotJSONObject = reportDataArray.getJSONObject(i);

			String rsID = repotJSONObject.getString("rsid");
			if (StringUtils.isBlank(rsID)) {
				rsID = reportsParams.getString("sid");
			}
			if (StringUtils.isNotBlank(rsID)) {
				props.put("sid", rsID);
			} else
				LOGGER.error("{} is missing", "sid");
			props.put("fid", repotJSONObject.getString("fid"));
			props.put("ts", repotJSONObject.getString("ts"));
			props.put("metrics", repotJSONObject.get("metrics"));
			if (!MetricsUtils.isNullOrEmpty(eventsJsonList)) {
				props.put("events", eventsJsonList.remove(0));
			} else {
				props.remove("events");
			}
			if (!pushMessage(props)) {
				result = "Failure";
			}
		}

		if (!MetricsUtils.isNullOrEmpty(eventsJsonList)) {
			result = prepareEventBatchEntries(reportsParams, props, eventsJsonList, result);
		}

		return result;
	}

	/**
	 * This method sets the various common parameters related to the metrics
	 *
	 * @param src
	 *            source JSON to get the property values from
	 * @param dest
	 *            destination JSON to set the property values on
	 * @throws JSONException
	 */
	private void setReportParams(JSONObject src, JSONObject dest, long timeInMillis) throws JSONException {

		MetricsUtils.copyValueIfPresentElseSetEmpty("chnl", src, dest);
		MetricsUtils.copyValueIfPresentElseSetEmpty("plat", src, dest);
		MetricsUtils.copyValueIfPresentElseSetEmpty("atype", src, dest);
		MetricsUtils.copyValueIfPresentElseSetEmpty("aid", src, dest);
		MetricsUtils.copyValueIfPresentElseSetEmpty("aname", src, dest);
		MetricsUtils.copyValueIfPresentElseSetEmpty("did", src, dest);
		MetricsUtils.copyValueIfPresentElseSetEmpty("os", src, dest);
		MetricsUtils.copyValueIfPresentElseSetEmpty("ua", src, dest);
		MetricsUtils.copyValueIfPresentElseSetEmpty("stype", src, dest);
		MetricsUtils.copyValueIfPresentElseSetEmpty("dm", src, dest);
		// get throws JSONException when src has no aid.
		dest.put("svcgroup", src.get("aid"));
		MetricsUtils.copyHashKeyIfPresentElseSetEmpty("kuid", src, dest);
		MetricsUtils.copyValueIfPresentElseSetEmpty("aver", src, dest);
		MetricsUtils.copyValueIfPresentElseSetEmpty("sid", src, dest);

		if (src.has("rid") && StringUtils.isNotBlank(src.getString("rid"))) {
			dest.put("rid", src.getString("rid"));
		} else {
			// A blank or missing rid is replaced by a random UUID, so every message carries a
			// request id.
			dest.put("rid", UUID.randomUUID().toString());
		}
		MetricsUtils.copyValueIfPresentWithoutEmpty("sdktype", src, dest);
		MetricsUtils.copyValueIfPresentWithoutEmpty("sdkversion", src, dest);
		MetricsUtils.copyValueIfPresentWithoutEmpty("mfaid", src, dest);
		MetricsUtils.copyValueIfPresentWithoutEmpty("mfbaseid", src, dest);
		MetricsUtils.copyValueIfPresentWithoutEmpty("mfaname", src, dest);
		MetricsUtils.copyValueIfPresentWithoutEmpty("sessiontype", src, dest);
		// Example: a currentTime 250 ms before now gives tdur and idur of 250. The other phase
		// durations are always 0.
		long duration = System.currentTimeMillis() - timeInMillis;
		dest.put("tdur", duration);
		dest.put("idur", duration);
		dest.put("exdur", 0);
		dest.put("postdur", 0);
		dest.put("prsdur", 0);
		dest.put("predur", 0);

		MetricsUtils.copyValueIfPresentElseSetEmpty("rip", src, dest);
	}

	/**
	 * This method prepares the event batches and publishes them to the queue
	 * implementation
	 *
	 * @param json
	 *            source JSON
	 * @param props
	 *            destination JSON
	 * @param eventsJsonList
	 *            batches of events
	 * @param result
	 *            status so far
	 * @return status after publishing the batches
	 * @throws JSONException
	 * @throws IOException
	 */
	private String prepareEventBatchEntries(JSONObject json, JSONObject props, List<JSONArray> eventsJsonList,
			String result) throws JSONException, IOException {
		// Only svcid, fid, metrics and events are reset here. Other fields keep the values of the
		// last message pushed unless setEventRelatedParams replaces them.
		props.put("svcid", "sendEvents");
		props.put("fid", "");
		props.put("metrics", new JSONArray());
		MetricsUtils.logEventsForDebugging(json);
		for (JSONArray jsonArray : eventsJsonList) {
			MetricsUtils.setEventRelatedParams(json, props, jsonArray);
			props.put("events", jsonArray);
			if (!pushMessage(props)) {
				result = "Failure";
			}
		}
		return result;
	}

	/**
	 * Default implementation
	 *
	 * @param jobNotification
	 *            The Job notification to be published
	 * @see QueueService#pushJobNotificationMessage(String)
	 */
	@Override
	public void pushJobNotificationMessage(String jobNotification) {
		/* No Op */
	}

	@Override
	public boolean isJobsNotificationQueueConfigured() {
		return false;
	}

	/**
	 * Default implementation
	 * 
	 * @see QueueService#destroy()
	 */
	@Override
	public void destroy() {
		/* No Op */
	}

	@Override
	public void shutdownQueueClient() {
		// sub-classes which support, can implement
	}
}
