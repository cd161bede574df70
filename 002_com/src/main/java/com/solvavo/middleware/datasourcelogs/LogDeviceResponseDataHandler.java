/*
 * Logs a device response to two sinks. If the device payload logger is enabled, the headers (with
 * defaults merged in) and the body go there. If response-data logging is enabled, a string map
 * holding the opstatus, the header-masked JSON payload and its size goes to the response-data log.
 * A static purge object, created by start and cleared by stop, must exist and trace logs must be
 * on before the day-rollover check runs and a day key is added.
 */
package com.solvavo.middleware.datasourcelogs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.wellato.mobilefabric.perf.FabricPerfDataPurge;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class LogDeviceResponseDataHandler {

	private static FabricPerfDataPurge fabricTraceResponseDataPurge;

	public static void buildAndLog(DeviceResponseData deviceResponseData) {
		if (DevicePayloadLogger.isEnabled()) {
			// Adds the default headers into the response's own header map, so the object itself is
			// changed.
			deviceResponseData.getHeaders().putAll(MiddlewareUtils.getDefaltHeaders());
			DevicePayloadLogger.log("Device Payload Response Headers : %s", MiddlewareUtils.getFormattedStringFromHeadersMap(deviceResponseData.getHeaders()));
			DevicePayloadLogger.log("Device Payload Response Body : %s", deviceResponseData.getBody());
		}

		if (LogDeviceResponseData.isLogEnabledForDeviceResponseData()) {
			
			String opstatus = getOpstatusFromDeviceResponseData(deviceResponseData);
			Map<String,String> mapMessage = new HashMap<String,String>();
			// With no opstatus in the body, the map simply has no opstatus key.
			if (opstatus != null) {
				mapMessage.put("opstatus", opstatus);
			}
			//Create Payload, its header values masked as in the payload log above
			Gson gson = new Gson();
			JsonObject payload = gson.toJsonTree(deviceResponseData).getAsJsonObject();
			// Requires the serialized response to hold a "headers" object with primitive values,
			// each replaced by its masked form.
			payload.getAsJsonObject("headers").entrySet().forEach(header -> header.setValue(
					new JsonPrimitive(MaskUtils.maskParamValue(header.getKey(), header.getValue().getAsString()))));
			String response = gson.toJson(payload);
			
			// The size below counts characters of this masked JSON string, not bytes; for example
			// "{}" gives 2.
			mapMessage.put("payload",response);
			//Create responseSize entry
			mapMessage.put("responseSize", Integer.toString(response.length()));
			
			truncateOnFirstReqAndSelectCurrentDayKey(mapMessage);			
			LogDeviceResponseData.log(mapMessage);
		}
	}

	public static void truncateOnFirstReqAndSelectCurrentDayKey(Map<String,String> mapMessage) {

		if (getFabricTraceResDataPurge() != null && DiagnosticLogService.isTraceLogsEnabled()) {

			fabricTraceResponseDataPurge.checkDayRollOver();

			mapMessage.put("dayKey",TraceLogContextHolder.getDayKey());
			// The day key is removed from the holder right after it is copied into the map.
			TraceLogContextHolder.removeDayKey();
		}
	}

	protected static FabricPerfDataPurge getFabricTraceResDataPurge() {
		return fabricTraceResponseDataPurge;
	}

	public static void start(DataSource dataSource, String tablePrefixName) {
		// Only the first call with a non-null data source creates the purge; later calls are
		// ignored until stop clears it.
		if (dataSource != null && fabricTraceResponseDataPurge == null) {
			fabricTraceResponseDataPurge = new FabricPerfDataPurge(dataSource, tablePrefixName, 7);
		}
	}

	public static void stop() {
		fabricTraceResponseDataPurge = null;
	}

	/**
	 * A top-level opstatus wins over one inside "Metadata"; null if neither has one.
	 */
	public static String getOpstatusFromDeviceResponseData(DeviceResponseData deviceResponseData) {
		String opstatus = null;
		if (deviceResponseData.getBody().has("opstatus")) {
			opstatus = deviceResponseData.getBody().get("opstatus").getAsString();
		} else if (deviceResponseData.getBody().has("Metadata")) {
			JsonObject metadata = deviceResponseData.getBody().get("Metadata").getAsJsonObject();
			if (metadata.has("opstatus")) {
				opstatus = metadata.get("opstatus").getAsString();
			}
		}
		return opstatus;
	}
}
