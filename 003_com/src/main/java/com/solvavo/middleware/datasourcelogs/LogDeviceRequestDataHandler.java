/*
 * Logs each device request to two independent sinks: the device payload logger, with masked query
 * parameters, body and headers, and the trace log as a map message. For trace logging it also
 * stamps the current day key from a shared FabricPerfDataPurge. It leaves that key in
 * TraceLogContextHolder, where LogDeviceResponseDataHandler picks it up for the matching response
 * on the same thread. start must have run with a data source for the day key to appear.
 */
package com.solvavo.middleware.datasourcelogs;

import com.google.gson.JsonObject;
import com.wellato.mobilefabric.perf.FabricPerfDataPurge;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.config.TraceLogProperties;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Handler for logging device request data and selecting the current trace log day key.
 */
public final class LogDeviceRequestDataHandler {

    /**
     * Shared by all requests; it stays null until start receives a non-null data source, and while
     * it is null no day key is recorded.
     */
    private static FabricPerfDataPurge fabricTraceRequestDataPurge = null;

    private LogDeviceRequestDataHandler() {
    }

    public static void buildAndLog(DeviceRequestData deviceRequestData) {

        if(DevicePayloadLogger.isEnabled()) {
            // The URL is the one value logged here without a masking accessor.
            DevicePayloadLogger.log("Device Request URL : %s",	deviceRequestData.getRequestUrl());
            DevicePayloadLogger.log("Device Payload Query Parameters : %s", deviceRequestData.getMaskedQueryParams());
            DevicePayloadLogger.log("Device Payload Raw Request Body : %s", deviceRequestData.getMaskedBody());
            DevicePayloadLogger.log("Device Payload Request Headers : %s", deviceRequestData.getMaskedHeaders());
        }

        if (TraceLogProperties.isTraceLogsEnabled()) {
            //Build the map message with the device request information in JSON format & also the requestsize
            Map<String, String> mapMessage = new HashMap<>();
            JsonObject devicePayload = deviceRequestData.toJson();
            mapMessage.put("payload", devicePayload.toString());
            // requestSize counts the characters of the body string, or is 0 when the body is JSON
            // null; a body of "abc" gives "3".
            int payloadSize = devicePayload.get("body").isJsonNull() ? 0 :
                    devicePayload.get("body").getAsString().length();
            mapMessage.put("requestSize", Integer.toString(payloadSize));
            //Capture this daykey into Thread Local Map which will be later on used in LogDeviceResponseDataHandler
            truncateOnFirstReqAndSelectCurrentDayKey(mapMessage);
            LogDeviceRequestData.log(mapMessage);
        }
    }


    public static void start(DataSource dataSource, String tableprefixName) {
        // The first call with a non-null data source wins; later calls, and calls with null, leave
        // the field as it is.
        if (dataSource != null && fabricTraceRequestDataPurge == null) {
            fabricTraceRequestDataPurge = new FabricPerfDataPurge(dataSource,
                    tableprefixName, 7);
        }
    }

    private static void truncateOnFirstReqAndSelectCurrentDayKey(Map<String, String> mapMessage) {
        if (getFabricTraceReqDataPurge() != null && TraceLogProperties.isTraceLogsEnabled()) {
            // The roll-over check runs on every trace-logged request, before the day key is read.
            fabricTraceRequestDataPurge.checkDayRollOver();
            String traceLogsDayKey = String.valueOf(fabricTraceRequestDataPurge.getCurrentDayKey());
            mapMessage.put("dayKey", traceLogsDayKey);
            
            TraceLogContextHolder.setDateKey(traceLogsDayKey);
        }
    }

    private static FabricPerfDataPurge getFabricTraceReqDataPurge() {
        return fabricTraceRequestDataPurge;
    }
}
