/*
 * Contract for the metrics queue: push a raw line, push client events with a request record, or
 * send registration or custom metrics.
 */
package com.solvavo.middleware.connectors.logservice;

import org.json.JSONObject;

public interface QueueService {

	public boolean pushMessage(String strLine);

	public void pushEventsWithRequestMetrics(JSONObject json, JSONObject thinClientJSON) throws Exception;

	public String sendRegistrationORCustommetrics(JSONObject obj,long timeTakenInMillis,boolean pushPayload) throws Exception;

}
