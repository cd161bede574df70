/*
 * Builds JSON metric messages from a client report plus server configuration and hands each one to
 * the subclass's pushMessage. sendRegistrationORCustommetrics fills one shared props object with
 * environment fields (setEnvironmentDetails) and report fields (setReportParams). It then
 * overwrites sid, ts, fid, metrics and events for each launch date or custom-metrics entry and
 * sends one message per entry. Event batches come from the subclass's
 * getEventsMetricsJSONArrayList, and batches left over after those loops go out as separate
 * sendEvents messages. pushEventsWithRequestMetrics applies the same batching to a props object
 * built by the caller.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for log messages.
 */
public abstract class AbstractQueueService implements QueueService {

	private static Logger logger = Logger.getLogger(AbstractQueueService.class);
	/**
	 * Read once at class load, so later changes to the log level do not affect the isDebug-guarded
	 * logging below.
	 */
	private static boolean isDebug = logger.isDebugEnabled();

	@Override
	public void pushEventsWithRequestMetrics(JSONObject konyreportingparams, JSONObject props) throws Exception {
		List<JSONArray> eventsList = null;
		try {
			eventsList = getEventsMetricsJSONArrayList(konyreportingparams);
		} catch (JSONException e) {
			throw new Exception("Exception while preparing events list ", e);
		}
		if (eventsList != null && !eventsList.isEmpty()) {
			for (int i = 0; i < eventsList.size(); i++) {
				props.put("events", eventsList.get(i));
				// The first message keeps the caller's svcid, fid, metrics and ts; from the second
				// batch on these become sendEvents, an empty fid, empty metrics and the current
				// UTC time.
				if (i > 0) {
					props.put("svcid", "sendEvents");
					props.put("fid", "");
					props.put("metrics", new JSONArray());
					props.put("ts", CloudUtils.getDateUTCString(new Date()));
				}

				if (StringUtils.isEmpty((String) props.get("sid"))) {
					logger.error("sid is missing ");
				}
				pushMessage(props.toString());
			}
		} else {
			pushMessage(props.toString());
		}

	}

	@Override
	public String sendRegistrationORCustommetrics(JSONObject json, long timeInmillis, boolean customeMetricsFlag)
			throws Exception {
		String result = "Success";
		JSONObject props = new JSONObject();
		setEnvironmentDetails(props);
		setReportParams(json, timeInmillis, props);
		// Consumed with remove(0) in the loops below, so what remains afterwards is exactly the
		// unsent batches.
		List<JSONArray> eventsJsonList = getEventsMetricsJSONArrayList(json);
		if (!customeMetricsFlag) {
			JSONArray datesArray = null;
			if (json != null && json.has("launchDates")) {
				datesArray = json.getJSONArray("launchDates");
				logger.debug("Launch dates size " + datesArray.length());
			} else {
				if (eventsJsonList == null || eventsJsonList.isEmpty()) {
					throw new Exception("Cloud session and event logging report is null. ");
				}
			}
			if (datesArray != null) {
				for (int i = 0; i < datesArray.length(); i++) {
					if (isDebug) {
						logger.debug("LauchDate  " + datesArray.get(i));
					}
					String rsID = null;
					JSONArray arrObj = (JSONArray) datesArray.get(i);
					// Each launch-date entry is expected as at least [session id, date]; shorter
					// entries produce no message.
					if (arrObj != null && arrObj.length() > 1) {
						props.put("fid", "");
						rsID = (String) arrObj.get(0);
						if (StringUtils.isBlank(rsID)) {
							// A blank first element falls back to the report's top-level sid;
							// json.get throws JSONException when that key is absent.
							rsID = (String) json.get("sid");
						}
						if (StringUtils.isNotBlank(rsID)) {
							props.put("sid", rsID);
						} else {
							logger.error("sid is missing ");
						}
						// With a single launch date, or a date the helper judges to be in the
						// future, ts is the current UTC time; otherwise the recorded date is kept.
						// For example, two entries with the second dated in the past keep that
						// past date as ts for the second message.
						if (datesArray.length() == 1 || LogServiceUtils.isDateInFuture((String) arrObj.get(1))) {
							props.put("ts", CloudUtils.getDateUTCString(new Date()));
						} else {
							props.put("ts", arrObj.get(1));
						}
						props.put("metrics", new JSONArray());
						if (eventsJsonList != null && !eventsJsonList.isEmpty()) {
							// remove(0) pairs batches with launch dates in order. For example, 3
							// dates and 1 batch attach the events to the first message only;
							// later messages carry no events key.
							props.put("events", eventsJsonList.remove(0));
						} else {
							props.remove("events");
						}
						if (!pushMessage(props.toString())) {
							result = "Failure";
						}
					}
				}
			}
		} else {
			JSONArray reportDataArray = null;
			if (json != null && json.has("reportData")) {
				reportDataArray = json.getJSONArray("reportData");
				logger.debug("Report data size " + reportDataArray.length());
			} else {
				if (eventsJsonList == null || eventsJsonList.isEmpty()) {
					throw new Exception("Cloud custom metrics and event logging report is null. ");
				}
			}
			if (reportDataArray != null) {
				for (int i = 0; i < reportDataArray.length(); i++) {
					JSONObject repotJSONObject = (JSONObject) reportDataArray.get(i);

					String rsID = null;
					// getString throws JSONException when an entry lacks rsid, fid or ts, aborting
					// the whole call; messages already pushed stay sent.
					rsID = repotJSONObject.getString("rsid");
					if (StringUtils.isBlank(rsID)) {
						rsID = (String) json.get("sid");
					}
					if (StringUtils.isNotBlank(rsID)) {
						props.put("sid", rsID);
					} else {
						logger.error("sidis missing ");
					}
					props.put("fid", repotJSONObject.getString("fid"));
					props.put("ts", repotJSONObject.getString("ts"));
					// Overwrites metrics per entry; events from an earlier iteration are removed
					// when no batch remains.
					props.put("metrics", repotJSONObject.get("metrics"));
					if (eventsJsonList != null && !eventsJsonList.isEmpty()) {
						props.put("events", eventsJsonList.remove(0));
					} else {
						props.remove("events");
					}
					if (isDebug)
						logger.debug("Custom metrics message  " + props);
					if (!pushMessage(props.toString())) {
						result = "Failure";
					}
				}
			}
		}

		// Batches not paired with a launch date or report entry, including every batch when
		// neither array was present, are sent as standalone messages.
		if (eventsJsonList != null && !eventsJsonList.isEmpty()) {
			result = prepareEventBatchEntries(json, props, eventsJsonList, result);
		}
		return result;
	}

	/**
	 * Reuses props from the main loop, so report fields carry over. svcid, fid and metrics are
	 * reset once, then each batch gets its own sid and ts before it is pushed. Returns the
	 * incoming result, downgraded to "Failure" if any push fails.
	 */
	private String prepareEventBatchEntries(JSONObject json, JSONObject props, List<JSONArray> eventsJsonList,
			String result) throws JSONException, IOException {
		props.put("svcid", "sendEvents");
		props.put("fid", "");
		props.put("metrics", new JSONArray());
		for (JSONArray jsonArray : eventsJsonList) {
			setEventRelatedparams(json, props, jsonArray);
			props.put("events", jsonArray);
			if (!pushMessage(props.toString()))
				result = "Failure";

		}

		return result;
	}

	private void setEventRelatedparams(JSONObject json, JSONObject props, JSONArray jsonArray) throws JSONException {
		// Read before any overwrite so that, when the report has no usable rsid or sid, the sid
		// already in props is kept and an error is logged only if that is empty too.
		String currentSID = (String) props.get("sid");
		String rsID = getEventCloudSID(json);
		if (StringUtils.isNotBlank(rsID)) {
			props.put("sid", rsID);

		} else {
			if (StringUtils.isEmpty(currentSID)) {
				logger.error("sid is missing ");
			}
		}
		props.put("ts", CloudUtils.getDateUTCString(new Date()));

	}

	/**
	 * Prefers a non-blank rsid, then sid even if blank; returns null when neither key exists.
	 */
	private static String getEventCloudSID(JSONObject json) throws JSONException {
		String sid = null;
		if (json.has("rsid")) {
			sid = (String) json.get("rsid");
		}
		if (StringUtils.isBlank(sid) && json.has("sid")) {
			sid = (String) json.get("sid");
		}
		return sid;
	}

	/**
	 * Each of the four config values becomes a props field, or an empty string when the lookup
	 * returns null, so these keys are always present.
	 */
	public void setEnvironmentDetails(JSONObject props) throws JSONException {
		if (EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name()) != null) {
			props.put("kaid", EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name()));
		} else {
			props.put("kaid", "");
			if (isDebug) {
				logger.debug("kaid missing in session tracking logging info");
			}
		}

		if (EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name()) != null) {
			props.put("eid", EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name()));
		} else {
			props.put("eid", "");
			if (isDebug)
				logger.debug("eid missing in session tracking logging info");

		}
		if (EnvironmentFactory
				.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name()) != null) {
			props.put("awsid",
					EnvironmentFactory
							.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name()));
		} else {
			props.put("awsid", "");
			if (isDebug)
				logger.debug("awsid missing in session tracking logging info");
		}

		if (EnvironmentFactory
				.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name()) != null) {
			props.put("ebid",
					EnvironmentFactory
							.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name()));
		} else {
			props.put("ebid", "");
			if (isDebug)
				logger.debug("ebid missing in session tracking logging info");
		}

	}
	
	/**
	 * Copies the report fields into props and writes an empty string for any absent key, so every
	 * message carries the same keys; rid is the only field where a blank value also counts as
	 * missing.
	 */
	public void setReportParams(JSONObject json,long timeInmillis,JSONObject props) throws JSONException {
		if (json.has("chnl"))
			props.put("chnl", json.get("chnl"));
		else {
			props.put("chnl", "");
			if (isDebug) {
				logger.debug("chnl missing in session tracking logging info");
			}
		}
		if (json.has("plat"))
			props.put("plat", json.get("plat"));
		else {
			props.put("plat", "");
			if (isDebug) {
				logger.debug("plat missing in session tracking logging info");
			}
		}
		if (json.has("atype"))
			props.put("atype", json.get("atype"));
		else {
			props.put("atype", "");
			if (isDebug) {
				logger.debug("atype missing in session tracking logging info");
			}
		}
		if (json.has("aid"))
			props.put("aid", json.get("aid"));
		else {
			props.put("aid", "");
			if (isDebug) {
				logger.debug("aid missing in session tracking logging info");
			}
		}
		if (json.has("aname"))
			props.put("aname", json.get("aname"));
		else {
			props.put("aname", "");
			if (isDebug) {
				logger.debug("aname missing in session tracking logging info");
			}
		}
		if (json.has("did"))
			props.put("did", json.get("did"));
		else {
			props.put("did", "");
			if (isDebug) {
				logger.debug("did missing in session tracking logging info");
			}
		}
		if (json.has("os"))
			props.put("os", json.get("os"));
		else {
			props.put("os", "");
			if (isDebug) {
				logger.debug("os missing in session tracking logging info");
			}
		}
		if (json.has("ua"))
			props.put("ua", json.get("ua"));
		else {
			props.put("ua", "");
			if (isDebug) {
				logger.debug("ua missing in session tracking logging info");
			}
		}

		if (json.has("stype"))
			props.put("stype", json.get("stype"));
		else {
			props.put("stype", "");
			if (isDebug) {
				logger.debug("stype missing in session tracking logging info");
			}
		}
		if (json.has("dm"))
			props.put("dm", json.get("dm"));
		else {
			props.put("dm", "");
			if (isDebug) {
				logger.debug("dm missing in session tracking logging info");
			}
		}
		if (json.has("svcid"))
			props.put("svcid", json.get("svcid"));
		else {
			props.put("svcid", "");
			if (isDebug) {
				logger.debug("svcid missing in session tracking logging info");
			}
		}
		if (json.has("kuid"))
			props.put("kuid", json.get("kuid"));
		else {
			props.put("kuid", "");
			if (isDebug) {
				logger.debug("kuid missing in session tracking logging info");
			}
		}
		if (json.has("aver"))
			props.put("aver", json.get("aver"));
		else {
			props.put("aver", "");
			if (isDebug) {
				logger.debug("aver missing in session tracking logging info");
			}
		}
		if (json.has("sid"))
			props.put("sid", json.get("sid"));
		else {
			props.put("sid", "");
			if (isDebug) {
				logger.debug("sid missing in session tracking logging info");
			}
		}
		if (json.has("rid") && StringUtils.isNotBlank(json.getString("rid"))) {
			props.put("rid", json.getString("rid"));
		} else {
			// A fresh random UUID per call: all messages from one call share it, but repeated
			// calls for the same report get different rids.
			props.put("rid", UUID.randomUUID().toString());
		}

		// tdur and idur are the milliseconds elapsed since timeInmillis, each read from its own
		// clock call; a timeInmillis taken 250 ms earlier gives about 250. The remaining durations
		// are fixed at zero.
		props.put("tdur", System.currentTimeMillis() - timeInmillis);
		props.put("idur", System.currentTimeMillis() - timeInmillis);
		props.put("exdur", 0);
		props.put("postdur", 0);
		props.put("prsdur", 0);
		props.put("predur", 0);
		if (json.has("rip"))
			props.put("rip", json.get("rip"));
		else {
			props.put("rip", "");
			if (isDebug) {
				logger.debug("rip missing in session tracking logging info");
			}
		}
	}

	/**
	 * Splits the report's events into batches; each batch becomes the events value of one outgoing
	 * message.
	 */
	public abstract List<JSONArray> getEventsMetricsJSONArrayList(JSONObject json) throws JSONException;
}
