package com.solvavo.middleware.metrics.impl;

import static com.solvavo.middleware.metrics.MetricsConstants.*;

import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.metrics.QueueService;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractQueueService implements QueueService {

	/**
	 * logger instance
	 */
	private static final Logger LOGGER = LogManager.getLogger(AbstractQueueService.class);

	/**
	 * Returns the whole array as a single batch, so the list holds at most one entry. A null or
	 * empty array yields an empty list.
	 */
	protected List<JSONArray> splitEventsIntoBatches(JSONArray jsonArray) {
		List<JSONArray> eventList = new ArrayList<JSONArray>();
		if (jsonArray != null && jsonArray.length() > 0) {
			eventList.add(jsonArray);
		}
		return eventList;
	}

	/**
	 * jsonObj is changed in place and pushed exactly once after the loop, whether or not any
	 * events were found.
	 */
	@Override
	public void pushEventsWithRequestMetrics(JSONObject konyReportingParamsObj, JSONObject jsonObj) throws Exception {
		// Step3 - Enqueue event batch requests.
		List<JSONArray> eventsJsonList = splitEventsIntoBatches(MetricsUtils.getEventsArray(konyReportingParamsObj));
		if (!MetricsUtils.isNullOrEmpty(eventsJsonList)) {
			for (int i = 0; i < eventsJsonList.size(); i++) {
				// Each batch overwrites C_EVENTS on the same object.
				jsonObj.put(C_EVENTS, eventsJsonList.get(i));
				// 0th event is in service request only, followup events
				// needs to be send as new independent request
				if (i > 0) {
					// update request type for event batches
					jsonObj.put(C_SERVICE_ID, C_SVCID_SENDEVENTS);
					jsonObj.put(C_FORM_ID, "");
					// Add empty metrics json array to make a valid sendevent
					// body json.
					jsonObj.put(C_METRICS, new JSONArray());
					// Follow-up batches get a fresh UTC timestamp instead of the request's own.
					jsonObj.put(C_TIME_STAMP, DateUtils.getDateUTCString());
					LOGGER.debug("Pushing sendEvents message with events");
				} else {
					LOGGER.debug("Pushing service message with events");
				}
				// A missing session id is only logged. The message is still pushed.
				if (!jsonObj.has(C_SESSION_ID)) {
					LOGGER.error(C_SESSION_ID + " is missing ");
				}
				MetricsUtils.logEventsForDebugging(jsonObj);
			}
		}
		pushMessage(jsonObj);
	}

	@Override
	public String sendRegistrationMetrics(JSONObject json, long startTimeMillis, TenantBean<AppCache> appCacheBean)
			throws Exception {
		// Starts as "Success" and becomes "Failure" if any push is rejected. It never changes
		// back.
		String statusResponse = "Success";

		JSONObject commonJsonObj = new JSONObject();
		MetricsUtils.setEnvironmentDetails(commonJsonObj,appCacheBean);
		setReportParams(json, commonJsonObj, startTimeMillis);
		// A non-empty service id from the client takes precedence. RegisterKonySession is the
		// default only when it is absent or empty.
		if (!MetricsUtils.copyValueIfPresentAndNotEmpty(C_SERVICE_ID, json, commonJsonObj)) {
			commonJsonObj.put(C_SERVICE_ID, C_SVCID_REGISTERKONYSESSION);
		}

		// Step3 - Enqueue event requests.
		List<JSONArray> eventsJsonList = splitEventsIntoBatches(MetricsUtils.getEventsArray(json));

		// Step4 - Enqueue registration metric requests.
		statusResponse = processRegistrationMetrics(eventsJsonList, json, commonJsonObj, statusResponse);
		// remaining events needs to be pushed as independent request.
		if (!MetricsUtils.isNullOrEmpty(eventsJsonList)) {
			// Batches not taken by launch dates are sent as separate sendEvents messages.
			statusResponse = prepareEventBatchEntries(json, commonJsonObj, eventsJsonList, statusResponse);
		}
		return statusResponse;
	}

	@Override
	public String sendCustomMetrics(JSONObject today, long startTimeMillis, TenantBean<AppCache> appCacheBean)
			throws Exception {
		String statusResponse = "Success";
		// This flag is passed by value, so processCustomMetrics tracks its own copy.
		boolean eventsProcessed = false;
		JSONObject commonJson = new JSONObject();
		MetricsUtils.setEnvironmentDetails(commonJson,appCacheBean);
		setReportParams(today, commonJson, startTimeMillis);
		if (!MetricsUtils.copyValueIfPresentAndNotEmpty(C_SERVICE_ID, today, commonJson)) {
			commonJson.put(C_SERVICE_ID, C_SVCID_CAPTUREKONYCUSTOMMETRICS);
		}
		// Step3 - Enqueue event requests.
		List<JSONArray> eventsJsonList = splitEventsIntoBatches(MetricsUtils.getEventsArray(today));
		// Step4 - Enqueue custom metric requests.
		statusResponse = processCustomMetrics(eventsJsonList, today, commonJson, statusResponse, eventsProcessed);

		// remaining events needs to be pushed as independent request.
		if (!MetricsUtils.isNullOrEmpty(eventsJsonList)) {
			statusResponse = prepareEventBatchEntries(today, commonJson, eventsJsonList, statusResponse);
		}
		return statusResponse;
	}

	/**
	 * Copies the shared fields onto commonJson. Absent ones are set to empty so every message
	 * carries the same keys.
	 */
	private void setReportParams(JSONObject json, JSONObject commonJson, long startTimeMillis)
			throws JSONException {
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_CHANNEL, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_PLATFORM, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_APP_TYPE, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_APP_ID, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_APP_NAME, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_DEVICE_ID, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_OS_VERSION, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_USER_AGENT, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_SESSION_TYPE, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_DEVICE_MODEL, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_APP_VERSION, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_SESSION_ID, json, commonJson);
		MetricsUtils.copyValueIfPresentElseSetEmpty(C_REMOTE_IP, json, commonJson);
		// aid must exist in json: get throws JSONException when it is absent, even though the copy
		// above tolerates its absence.
		commonJson.put(C_SVCGROUP, json.get(C_APP_ID));

		MetricsUtils.copyHashKeyIfPresentElseSetEmpty(C_KUID, json, commonJson);

		// Setting the common requestId for all the request coming from metrics SDK
		if (json.has(C_REQUEST_ID) && StringUtils.isNotBlank(json.getString(C_REQUEST_ID))) {
			commonJson.put(C_REQUEST_ID, json.getString(C_REQUEST_ID));
		} else {
			commonJson.put(C_REQUEST_ID, UUID.randomUUID().toString());
		}

		// Set the MBAAS sdk type and version if present in reporting params.
		MetricsUtils.copyValueIfPresent(MBAAS_SDK_TYPE, json, commonJson);
		MetricsUtils.copyValueIfPresent(MBAAS_SDK_VERSION, json, commonJson);

		// Set MF App ID and name if present in reporting params.
		MetricsUtils.copyValueIfPresent(MF_AID, json, commonJson);
		MetricsUtils.copyValueIfPresent(MF_BASE_ID, json, commonJson);
		MetricsUtils.copyValueIfPresent(MF_APP_NAME, json, commonJson);
		MetricsUtils.copyValueIfPresent(SESSION_TYPE, json, commonJson);

		// Set the dummy service level params
		long timeSpent = System.currentTimeMillis() - startTimeMillis;
		commonJson.put(C_TOT_DURATION, timeSpent);
		commonJson.put(C_INT_DURATION, timeSpent);
		commonJson.put(C_EXT_DURATION, 0);
		commonJson.put(C_POST_PROCESSOR_DURATION, 0);
		commonJson.put(C_PARSE_DURATION, 0);
		commonJson.put(C_PRE_PROCESSOR_DURATION, 0);
	}

	/**
	 * Turns commonJson into a sendEvents message in place. It must run after the registration or
	 * custom-metrics pushes, which need the original service id and form id.
	 */
	private String prepareEventBatchEntries(JSONObject json, JSONObject commonJson, List<JSONArray> eventsJsonList,
			String statusResponse) throws JSONException, IOException {
		commonJson.put(C_SERVICE_ID, C_SVCID_SENDEVENTS);
		commonJson.put(C_FORM_ID, "");
		commonJson.put(C_METRICS, new JSONArray());
		MetricsUtils.logEventsForDebugging(json);

		for (JSONArray eventsJsonArray : eventsJsonList) {
			// Per-batch params are set before the batch is attached, on the same reused object.
			MetricsUtils.setEventRelatedParams(json, commonJson, eventsJsonArray);
			commonJson.put(C_EVENTS, eventsJsonArray);
			// The same commonJson is reused for every batch, so pushMessage must not keep a
			// reference to it. The in-memory implementation serializes it immediately.
			if (!pushMessage(commonJson)) {
				statusResponse = "Failure";
			}
		}

		return statusResponse;
	}

	@Override
	public void pushJobNotificationMessage(String jsonString) {
		// Not applicable for InMemory mode now
	}

	@Override
	public boolean isJobsNotificationQueueConfigured() {
		return false;
	}
	
	@Override
	public void start(DataSource dataSource) {
		// do nothing, no setup is required by default
	}
	
	@Override
	public void shutdown() {
		// do nothing, graceful shutdown is not required in here.
	}

	/**
	 * Pushes a registration message for every launch date that carries a
	 * session id and timestamp, attaching the next remaining event batch to it.
	 *
	 * @param eventsJsonList
	 * @param json
	 * @param commonJsonObj
	 * @param statusResponse
	 * @return "Failure" if any push failed, otherwise the given status
	 */
	private String processRegistrationMetrics(List<JSONArray> eventsJsonList, JSONObject json, JSONObject commonJsonObj,
			String statusResponse) throws Exception {
		JSONArray datesArray = MetricsUtils.getDates(C_LAUNCH_DATES, json, eventsJsonList);
		for (int i = 0; i < datesArray.length(); i++) {
			JSONArray arrObj = datesArray.getJSONArray(i);
			LOGGER.debug("LaunchDate {}", arrObj);
			// Entries with fewer than two elements are skipped without a push. Element 0 is the
			// session id, and element 2, if present, is the session type.
			if (arrObj.length() > 1) {
				JSONObject jsonObj;
				// This aliases commonJsonObj. Fields not overwritten for this entry keep their
				// values from the previous one, such as stype.
				jsonObj = commonJsonObj;
				jsonObj.put(C_FORM_ID, "");

				addSessionIdForRegistrationMetrics(arrObj, json, jsonObj);
				MetricsUtils.addTimestamp(jsonObj, arrObj);
				if (arrObj.length() > 2) {
					jsonObj.put(SESSION_TYPE, arrObj.get(2));
				}

				JSONArray emptyArray = new JSONArray();
				jsonObj.put(C_METRICS, emptyArray);
				if (!MetricsUtils.isNullOrEmpty(eventsJsonList)) {
					// remove(0) consumes the batch so prepareEventBatchEntries does not send it
					// again.
					jsonObj.put(C_EVENTS, eventsJsonList.remove(0));
				}
				if (!pushMessage(jsonObj)) {
					statusResponse = "Failure";
				}
				jsonObj.remove(C_EVENTS);
			}
		}
		return statusResponse;
	}

	private void addSessionIdForRegistrationMetrics(JSONArray arrObj, JSONObject json, JSONObject jsonObj) {
		// Element 0 must be a string. When it is blank, sid from the request is used and must
		// exist there, since getString throws when it is absent.
		String rsId = arrObj.getString(0);
		if (StringUtils.isBlank(rsId)) {
			rsId = json.getString(C_SESSION_ID);
		}
		if (StringUtils.isNotBlank(rsId)) {
			jsonObj.put(C_SESSION_ID, rsId);
		} else {
			// When both are blank, sid keeps its earlier value from setReportParams or the
			// previous entry.
			LOGGER.error("{} is missing.", C_SESSION_ID);
		}
	}

	private String processCustomMetrics(List<JSONArray> eventsJsonList, JSONObject json, JSONObject commonJsonObj,
			String statusResponse, boolean eventsProcessed) throws Exception {
		JSONArray reportDataArray = MetricsUtils.getDates(C_REPORT_DATA, json, eventsJsonList);
		// One message is pushed per reportData entry, that is, per form.
		for (int i = 0; i < reportDataArray.length(); i++) {
			JSONObject arrObj = reportDataArray.getJSONObject(i);
			addSessionIdForCustomMetrics(arrObj, json, commonJsonObj);
			// fid and ts are required in every entry; getString throws JSONException otherwise.
			commonJsonObj.put(C_FORM_ID, arrObj.getString(C_FORM_ID));
			commonJsonObj.put(C_TIME_STAMP, arrObj.getString(C_TIME_STAMP));
			commonJsonObj.put(C_METRICS, arrObj.get(C_METRICS));
			// Only the first pushed entry receives an events batch.
			eventsProcessed = addEventsIfNotProcessed(eventsJsonList, commonJsonObj, eventsProcessed);

			// push on per formid basis
			// ,based on the form id split the custom metrics.
			// register event will be pushed along with the first entry of formId
			if (!pushMessage(commonJsonObj)) {
				statusResponse = "Failure";
			}
			// Removing events after each push keeps later form entries from repeating the batch.
			if (eventsProcessed) {
				commonJsonObj.remove(C_EVENTS);
			}
		}
		return statusResponse;
	}

	/**
	 * Returns true once a batch has been attached. The caller must pass the result back in.
	 */
	private boolean addEventsIfNotProcessed(List<JSONArray> eventsJsonList, JSONObject commonJsonObj,
			boolean eventsProcessed) {
		// push register events along with the first form
		if (!eventsProcessed && !MetricsUtils.isNullOrEmpty(eventsJsonList)) {
			commonJsonObj.put(C_EVENTS, eventsJsonList.remove(0));
			eventsProcessed = true;
		}
		return eventsProcessed;
	}

	private void addSessionIdForCustomMetrics(JSONObject arrObj, JSONObject json, JSONObject commonJsonObj) {
		// rsid is a required key in each entry. A blank value falls back to the request's sid.
		String rsId = arrObj.getString(C_R_SID);
		if (StringUtils.isBlank(rsId)) {
			rsId = json.getString(C_SESSION_ID);
		}
		if (StringUtils.isNotBlank(rsId)) {
			commonJsonObj.put(C_SESSION_ID, rsId);
		} else {
			LOGGER.error("{} is missing", C_SESSION_ID);
		}
	}
}
