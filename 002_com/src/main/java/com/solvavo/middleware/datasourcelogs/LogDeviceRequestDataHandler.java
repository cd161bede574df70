/*
 * Writes an incoming device request to two outputs. The payload logger gets URL, query parameters,
 * body and headers, and a debug MapMessage gets the Gson-serialized bean and the body size. When
 * trace logging has been started with a data source, the current purge day key is added to the
 * message and saved on the thread for the matching response.
 */
package com.solvavo.middleware.datasourcelogs;

import com.google.gson.Gson;
import com.wellato.mobilefabric.perf.FabricPerfDataPurge;
import com.solvavo.middleware.config.DevicePayloadLogger;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class LogDeviceRequestDataHandler {

	private static FabricPerfDataPurge fabricTraceRequestDataPurge;

	public static void buildAndLog(DeviceRequestData deviceRequestData) {
		if (DevicePayloadLogger.isEnabled()) {
			DevicePayloadLogger.log("Device Request URL : %s", deviceRequestData.getRequestUrl());
			DevicePayloadLogger.log("Device Payload Query Parameters : %s", deviceRequestData.getQueryParams());
			DevicePayloadLogger.log("Device Payload Raw Request Body : %s", deviceRequestData.getBody());
			DevicePayloadLogger.log("Device Payload Request Headers : %s", deviceRequestData.getHeaders());
		}

		if (LogDeviceRequestData.isLogDeviceRequestDataEnabled()) {
			Map<String, String> mapMessage = new HashMap<>();
			mapMessage.put("payload", new Gson().toJson(deviceRequestData));
			// The size is the character count of the raw body, not of the serialized payload.
			mapMessage.put("requestSize", Integer.toString(deviceRequestData.getBody().length()));

			truncateOnFirstReqAndSelectCurrentDayKey(mapMessage);
			LogDeviceRequestData.log(mapMessage);
		}
	}

	/**
	 * Saving the day key in TraceLogContextHolder lets the response handler on the same thread log
	 * under the same day. If the day rolls over between request and response, both records still
	 * share one key.
	 */
	public static void truncateOnFirstReqAndSelectCurrentDayKey(Map<String, String> mapMessage) {
		if (getFabricTraceReqDataPurge() != null && DiagnosticLogService.isTraceLogsEnabled()) {

			fabricTraceRequestDataPurge.checkDayRollOver();
			String traceLogsDayKey = String.valueOf(fabricTraceRequestDataPurge.getCurrentDayKey());
			mapMessage.put("dayKey", traceLogsDayKey);
			TraceLogContextHolder.setDateKey(traceLogsDayKey);

		}
	}

	protected static FabricPerfDataPurge getFabricTraceReqDataPurge() {
		return fabricTraceRequestDataPurge;
	}

	/**
	 * Only the first call with a non-null data source creates the purge helper; later calls keep
	 * it until stop clears it.
	 */
	public static void start(DataSource dataSource, String tableprefixName) {
		if (dataSource != null && fabricTraceRequestDataPurge == null) {
			fabricTraceRequestDataPurge = new FabricPerfDataPurge(dataSource, tableprefixName, 7);
		}
	}

	public static void stop() {
		fabricTraceRequestDataPurge = null;
	}
}
