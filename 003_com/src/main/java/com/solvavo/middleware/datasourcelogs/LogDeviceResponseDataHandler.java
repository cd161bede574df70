/*
 * Logs each device response in two independent ways: when payload logging is on, it merges default
 * headers into the response's headers and logs them masked along with the JSON body; when trace
 * logging is on, it builds a string map and hands it to LogDeviceResponseData. That map holds the
 * opstatus, a header-masked JSON serialization of the response, that string's length and, once
 * start has created the purge helper, the current day key. start must run with a non-null
 * DataSource before day keys are recorded.
 */
package com.solvavo.middleware.datasourcelogs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.wellato.mobilefabric.perf.FabricPerfDataPurge;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.config.TraceLogProperties;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public final class LogDeviceResponseDataHandler {

    /**
     * Set once by start and never replaced; while it is null, trace maps are logged without a
     * dayKey.
     */
    private static FabricPerfDataPurge fabricTraceResponseDataPurge = null;

    private LogDeviceResponseDataHandler() {
    }

    /**
     * Payload logging and trace logging are checked separately, so either, both or neither may run
     * for one response.
     */
    public static void buildAndLog(DeviceResponseData deviceResponseData) {

        if(DevicePayloadLogger.isEnabled()) {
            // Default headers are merged into the headers returned by getHeaders before those
            // headers are masked and logged.
            deviceResponseData.getHeaders().putAll(MiddlewareUtils.getDefaultHeaders());
            DevicePayloadLogger.log("Device Payload Response Headers : %s", 
                    MaskUtils.getMaskedStringFromHeaders(deviceResponseData.getHeaders()));
            DevicePayloadLogger.log("Device Payload Response Body : %s", deviceResponseData.getBodyAsJson());
        }

        if (TraceLogProperties.isTraceLogsEnabled()) {
            //Building the map message & log it.
            String opstatus = getOpstatusFromDeviceResponseData(deviceResponseData);

            Map<String, String> mapMessage = new HashMap<>();
            if(opstatus != null) {
                mapMessage.put("opstatus", opstatus);  
            }
            // Header values are masked as in the payload log above.
            Gson gson = new Gson();
            // The whole response object is serialized, and only the "headers" member is rewritten;
            // getAsJsonObject("headers") expects that member to be present.
            JsonObject payload = gson.toJsonTree(deviceResponseData).getAsJsonObject();
            payload.getAsJsonObject("headers").entrySet().forEach(header -> header.setValue(
                    new JsonPrimitive(MaskUtils.maskParamValue(header.getKey(), header.getValue().getAsString()))));
            String response = gson.toJson(payload);
            mapMessage.put("payload", response);
            // responseSize counts characters of the masked JSON string; for example, {"a":1} gives
            // 7.
            mapMessage.put("responseSize", Integer.toString(response.length()));
            //Obtain the day key captured from the request using LogDeviceRequestDataHandler's truncateOnFirstReqAndSelectCurrentDayKey 
            //method & write into the mapMessage.
            truncateOnFirstReqAndSelectCurrentDayKey(mapMessage);
            LogDeviceResponseData.log(mapMessage);
        }
    }

    public static void start(DataSource dataSource, String tablePrefixName) {
        // Only the first call with a non-null DataSource creates the purge helper, so later calls
        // and their tablePrefixName are ignored.
        if (dataSource != null && fabricTraceResponseDataPurge == null) {
            fabricTraceResponseDataPurge = new FabricPerfDataPurge(dataSource, tablePrefixName,
                    7);
        }
    }

    /**
     * Top-level opstatus takes precedence over Metadata.opstatus; if Metadata exists but has no
     * opstatus, null is returned.
     */
    public static String getOpstatusFromDeviceResponseData(DeviceResponseData deviceResponseData) {
        String opstatus = null;
        JsonObject body = deviceResponseData.getBodyAsJson();
        // For {"opstatus":0,"Metadata":{"opstatus":8}} this returns "0", because getAsString turns
        // the number 0 into "0".
        if(body.has("opstatus")) {
            opstatus = body.get("opstatus").getAsString();
        } else if(body.has("Metadata")) {
            JsonObject metadata = body.get("Metadata").getAsJsonObject();
            if (metadata.has("opstatus")) {
                opstatus = metadata.get("opstatus").getAsString();
            }
        }
        return opstatus;
    }


    private static void truncateOnFirstReqAndSelectCurrentDayKey(Map<String, String> mapMessage) {
        if (getFabricTraceResDataPurge() != null && TraceLogProperties.isTraceLogsEnabled()) {
            // The day rollover check runs before the day key is read, on every traced response.
            fabricTraceResponseDataPurge.checkDayRollOver();
            //Used daykey captured from the request using LogDeviceRequestDataHandler's truncateOnFirstReqAndSelectCurrentDayKey 
            //method
            mapMessage.put("dayKey", TraceLogContextHolder.getDayKey());
            // Because the key is read and then removed, each stored key goes into at most one
            // response map.
            TraceLogContextHolder.removeDayKey();
        }
    }

    private static FabricPerfDataPurge getFabricTraceResDataPurge() {
        return fabricTraceResponseDataPurge;
    }
}
