/*
 * Builds metrics messages from a reporting request and hands each one to the subclass's
 * pushMessage, which decides where it goes. Registration and custom-metrics requests first fill
 * one shared props object with request fields and durations. They then push one message per launch
 * date or report entry, attaching the next pending events batch as they go. Any batches left over
 * are pushed as sendEvents messages. The same props object is changed and pushed again for every
 * message, so each step overwrites only the keys it needs and relies on earlier values staying in
 * place.
 */
package com.solvavo.middleware.metrics.impl;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.metrics.MetricsProperties;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.metrics.QueueService;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractQueueService implements QueueService {

    private static final Logger LOGGER = Logger.getLogger(AbstractQueueService.class);
    
    /**
     * Returns the whole array as one batch, or an empty list when events is null or has no
     * elements. Subclasses override this to split by size. Callers treat the list as a queue
     * consumed from the front.
     */
    protected  List<JSONArray> splitEventsIntoBatches(JSONArray events) {
    	List<JSONArray> eventList = new ArrayList<JSONArray>();
    	if(events != null && events.length() > 0)
    		eventList.add(events);
    	return eventList;
    }
    
    @Override
    public void pushEventsWithRequestMetrics(JSONObject konyreportingparams,
            JSONObject props) throws Exception {

        List<JSONArray> eventsList = splitEventsIntoBatches(MetricsUtils.getEventsArray(konyreportingparams));

        if (!MetricsUtils.isNullOrEmpty(eventsList)) {
            // Each batch goes out in its own push of the same props object. Every batch after the
            // first becomes a sendEvents message: fid is cleared, metrics is emptied and ts is
            // refreshed, so only the first message keeps the original service data.
            for (int i = 0; i < eventsList.size(); i++) {
                // Put the events array as it is in json object
                props.put("events", eventsList.get(i));
                // As the data pushed is more than one message need to change
                // some values of
                // props json object
                if (i > 0) {
                    props.put("svcid", "sendEvents");
                    props.put("fid", "");
                    props.put("metrics", new JSONArray());
                    props.put("ts", DateUtils.getDateUTCString());
                    LOGGER.D().debugLog(Logger.T, "Pushing sendEvents message with events");
                } else {
                    LOGGER.D().debugLog(Logger.T, "Pushing service message with events");
                }

                // A missing sid is only logged; the message is still pushed.
                if (!props.has("sid")) {
                    LOGGER.E().errorLog(Logger.T, "sid is missing ");
                }
                MetricsUtils.logEventsForDebugging(props);
                pushMessage(props);
            }
        } else {
            // With no events, the props are pushed once as given.
            pushMessage(props);
        }
    }

    @Override
    public String sendRegistrationMetrics(JSONObject reportsParams, long currentTime,
            TenantBean<AppCache> tenantBean) throws Exception {
        // Starts as Success and becomes Failure if any push returns false; it never switches back.
        String result = "Success";

        JSONObject props = new JSONObject();
        MetricsUtils.setEnvironmentDetails(props, tenantBean);
        setReportParams(reportsParams, props, currentTime);

        // The request's own svcid is used when present and non-empty; otherwise
        // RegisterKonySession is used.
        if (!MetricsUtils.copyValueIfPresentAndNotEmpty("svcid", reportsParams, props)) {
            props.put("svcid", "RegisterKonySession");
        }

        List<JSONArray> eventsJsonList = splitEventsIntoBatches(MetricsUtils.getEventsArray(reportsParams));
        // Launch-date messages take batches from the front of eventsJsonList, so only the batches
        // they leave reach prepareEventBatchEntries. For example, two launch dates and three
        // batches leave one batch for a sendEvents message.
        result = processRegistrationMetrics(eventsJsonList, reportsParams, props, result);
        // Push the remaining events as new messages
        // with sendEvents as svcid
        if (!MetricsUtils.isNullOrEmpty(eventsJsonList)) {
        	result = prepareEventBatchEntries(reportsParams, props, eventsJsonList, result);
        }
        return result;
    }

    @Override
    public String sendCustomMetrics(JSONObject reportsParams, long currentTime,
            TenantBean<AppCache> tenantBean) throws Exception {
        String result = "Success";

        boolean isEventsProcessed = false;
        JSONObject props = new JSONObject();
        MetricsUtils.setEnvironmentDetails(props, tenantBean);
        setReportParams(reportsParams, props, currentTime);

        if (!MetricsUtils.copyValueIfPresentAndNotEmpty("svcid", reportsParams, props)) {
            props.put("svcid", "capturekonycustommetrics");
        }
        List<JSONArray> eventsJsonList = splitEventsIntoBatches(MetricsUtils.getEventsArray(reportsParams));

        // With three report entries and two batches, the first report message carries batch 1, the
        // other two carry none, and batch 2 is sent afterwards with svcid sendEvents.
        result = processCustomMetrics(eventsJsonList, reportsParams, props, result,
                isEventsProcessed);
        // Push the remaining events as new messages
        // with sendEvents as svcid
        if (!MetricsUtils.isNullOrEmpty(eventsJsonList)) {
        	result = prepareEventBatchEntries(reportsParams, props, eventsJsonList, result);
        }
        
        return result;
    }

    /**
     * Copies the common request fields into dest, setting missing ones to empty, then sets
     * svcgroup, a request id and the timing fields. src.get throws JSONException when aid is
     * absent, so reportsParams must contain aid. tdur and idur both hold the time elapsed since
     * timeInMillis: a request stamped at 1000 ms and handled at 1250 ms gives 250, while the other
     * durations are fixed at 0.
     */
    private void setReportParams(JSONObject src, JSONObject dest, long timeInMillis)
            throws JSONException {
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
        MetricsUtils.copyValueIfPresentElseSetEmpty("aver", src, dest);
        MetricsUtils.copyValueIfPresentElseSetEmpty("sid", src, dest);
        MetricsUtils.copyValueIfPresentElseSetEmpty("rip", src, dest);
        dest.put("svcgroup", src.get("aid"));
        MetricsUtils.copyHashKeyIfPresentElseSetEmpty("kuid", src, dest);
        // A missing or blank rid is replaced with a random UUID, so every message carries a
        // request id.
        if (src.has("rid") && StringUtils.isNotBlank(src.getString("rid"))) {
            dest.put("rid", src.getString("rid"));
        } else {
            dest.put("rid", UUID.randomUUID().toString());
        }
        MetricsUtils.copyValueIfPresent("sdktype", src, dest);
        MetricsUtils.copyValueIfPresent("sdkversion", src, dest);
        MetricsUtils.copyValueIfPresent("mfaid", src, dest);
        MetricsUtils.copyValueIfPresent("mfbaseid", src, dest);
        MetricsUtils.copyValueIfPresent("mfaname", src, dest);
        MetricsUtils.copyValueIfPresent("sessiontype", src, dest);

        long duration = System.currentTimeMillis() - timeInMillis;
        dest.put("tdur", duration);
        dest.put("idur", duration);
        dest.put("exdur", 0);
        dest.put("postdur", 0);
        dest.put("prsdur", 0);
        dest.put("predur", 0);
        dest.put("protectpii", MetricsProperties.ENCODE_PII.getFromConfig());
    }

	/**
	 * Turns the shared props into a sendEvents message, then pushes one message per remaining
	 * batch in list order. Before each push, setEventRelatedParams refreshes the event-related
	 * fields from the request. The incoming result is kept unless a push fails, in which case it
	 * becomes Failure.
	 */
	private String prepareEventBatchEntries(JSONObject json, JSONObject props, List<JSONArray> eventsJsonList,
			String result) throws JSONException, IOException {
		// If there are remaining event json objects from the above
    	// operation then push each of those elements as new
        // messages
		props.put("svcid", "sendEvents");
        props.put("fid", "");
        props.put("metrics", new JSONArray());
        MetricsUtils.logEventsForDebugging(json);
        Iterator<JSONArray> iterator = eventsJsonList.iterator();
        JSONArray jsonArray;
        while (iterator.hasNext()) {
            jsonArray = iterator.next();
            MetricsUtils.setEventRelatedParams(json, props, jsonArray);
            props.put("events", jsonArray);
            if (!pushMessage(props)) {
                result = "Failure";
            }
        }
		return result;
	}


    /**
     * Job notifications are dropped in the base service, and isJobsNotificationQueueConfigured
     * returns false so callers know no job queue exists.
     */
    @Override
    public void pushJobNotificationMessage(String jobNotification) {
        // DO NOTHING
    }

    @Override
    public boolean isJobsNotificationQueueConfigured() {
        return false;
    }

    /**
     * The base service has nothing to start or stop; subclasses with consumers or clients override
     * start and shutdown.
     */
    @Override
    public void start(DataSource dataSource) {
        //DO Nothing in Base Queue Service
    }

    @Override
    public void shutdown() {
        //DO Nothing in Base Queue Service
    }
    
    /**
     * Pushes one message per launch-date entry that has at least two elements; shorter entries are
     * skipped without a push. Index 2, when present, gives the session type, and addTimestamp
     * reads the timestamp from the entry. Each pushed message takes the next batch off the front
     * of eventsJsonList. Once the list is empty, the events key is removed so a previous batch is
     * not sent again.
     */
    private String processRegistrationMetrics(List<JSONArray> eventsJsonList, JSONObject reportsParams, JSONObject props, String result) throws Exception {
    	JSONArray datesArray = MetricsUtils.getDates("launchDates", reportsParams, eventsJsonList);
        for (int i = 0; i < datesArray.length(); i++) {
            JSONArray arrObj = datesArray.getJSONArray(i);
            LOGGER.D().debugLog(Logger.T, "LaunchDate {}", arrObj);
            if (arrObj.length() > 1) {
                props.put("fid", "");
                addSessionIdForRegistrationMetrics(arrObj, reportsParams, props);
                MetricsUtils.addTimestamp(props, arrObj);
                // Adding session type at the service level
                if (arrObj.length() > 2) {
                    props.put("sessiontype", arrObj.get(2));
                }
                props.put("metrics", new JSONArray());
                // Attach the next pending events batch to this message
                if (!MetricsUtils.isNullOrEmpty(eventsJsonList)) {
                	props.put("events", eventsJsonList.remove(0));
                } else {
                	props.remove("events");
                }
                if (!pushMessage(props)) {
                    result = "Failure";
                }
            }
        }
		return result;
	}
    
    /**
     * Uses index 0 of the entry as the session id and falls back to the request's sid when that is
     * blank. If both are blank, props keep their previous sid and only an error is logged.
     */
    private void addSessionIdForRegistrationMetrics(JSONArray arrObj, JSONObject reportsParams, JSONObject props) {
    	String rsID = arrObj.getString(0);
    	if (StringUtils.isBlank(rsID)) {
    		rsID = reportsParams.getString("sid");
		}
		if (StringUtils.isNotBlank(rsID)) {
			props.put("sid", rsID);
		} else {
            LOGGER.E().errorLog(Logger.T, "{} is missing.", "sid");
		}
	}
    
    /**
     * Each reportData entry must hold fid, ts and metrics, because getString and get throw
     * JSONException when a key is absent. The batch attached to the first message is removed from
     * eventsJsonList, so prepareEventBatchEntries does not send it again.
     */
    private String processCustomMetrics(List<JSONArray> eventsJsonList, JSONObject reportsParams, JSONObject props, String result, boolean isEventsProcessed) throws Exception {
    	JSONArray reportDataArray = MetricsUtils.getDates("reportData", reportsParams, eventsJsonList);

        // push every report entry; only the first one carries the events
        for (int i = 0; i < reportDataArray.length(); i++) {
            JSONObject reportJSONObject = reportDataArray.getJSONObject(i);
            addSessionIdForCustomMetrics(reportJSONObject, reportsParams, props);
            props.put("fid", reportJSONObject.getString("fid"));
            props.put("ts", reportJSONObject.getString("ts"));
            props.put("metrics", reportJSONObject.get("metrics"));
            isEventsProcessed = addEventsIfNotProcessed(eventsJsonList, props, isEventsProcessed);
            if (!pushMessage(props)) {
                result = "Failure";
            }
            // Events already sent must not be repeated in the following messages
            if(isEventsProcessed)
            	props.remove("events");
        }
		return result;
	}


	/**
	 * Takes the front batch only while nothing has been attached yet and a batch exists. The
	 * returned flag is what the caller carries into the next iteration.
	 */
	private boolean addEventsIfNotProcessed(List<JSONArray> eventsJsonList, JSONObject props, boolean isEventsProcessed) {
		if (!isEventsProcessed && !MetricsUtils.isNullOrEmpty(eventsJsonList)) {
		    props.put("events", eventsJsonList.remove(0));
		    isEventsProcessed = true;
		}
		return isEventsProcessed;
	}

	/**
	 * The entry's rsid is preferred, with the request's sid as fallback. If both are blank, props
	 * keep the sid from the previous entry.
	 */
	private void addSessionIdForCustomMetrics(JSONObject reportJSONObject, JSONObject reportsParams, JSONObject props) {
		String rsID = reportJSONObject.getString("rsid");
		if (StringUtils.isBlank(rsID)) {
			rsID = reportsParams.getString("sid");
		}
		if (StringUtils.isNotBlank(rsID)) {
			props.put("sid", rsID);
		} else {
			LOGGER.E().errorLog(Logger.T, "{} is missing", "sid");
		}
	}
}
