/*
 * Logs a device response at debug level. When debug is enabled, it merges default headers into the
 * response, writes the headers and body through DevicePayloadLogger, and then emits one
 * MapMessage. That message holds the opstatus when one is found, plus the Gson-serialized response
 * and its length. Nothing runs when debug is disabled.
 */
package com.solvavo.middleware.datasourcelogs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.MapMessage;

/**
 * This class logs device response data
 * 
 *
 */
public class LogDeviceResponseData {

	private static final Logger LOGGER = LogManager
			.getLogger(LogDeviceResponseData.class);

	public static void log(Map<String, String> mapMessage) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(new MapMessage(mapMessage));
	}

	public static void buildAndLog(DeviceResponseData deviceResponseData) {
		if (LOGGER.isDebugEnabled()) {
			Map<String, String> mapMessage = new HashMap<String, String>();
			// This changes the response object's own header map, and default headers replace any
			// existing entries with the same names.
			deviceResponseData.getHeaders().putAll(
					MiddlewareUtils.getDefaltHeaders());
			DevicePayloadLogger
					.log("Device Payload Response Headers : %s",
							MiddlewareUtils
									.getFormattedStringFromHeadersMap(deviceResponseData
											.getHeaders()));
			DevicePayloadLogger.log("Device Payload Response Body : %s",
					deviceResponseData.getBody());
			String opstatus = getOpstatusFromDeviceResponseData(deviceResponseData);
			if (opstatus != null) {
				mapMessage.put("opstatus", opstatus);
			}
			// Serialization comes after the header merge, so the payload includes the default
			// headers.
			String response = new Gson().toJson(deviceResponseData);
			mapMessage.put("payload", response);
			// The size is the JSON string's character count, not its byte length.
			mapMessage.put("responseSize", Integer.toString(response.length()));
			log(mapMessage);
		}
	}

	public static String getOpstatusFromDeviceResponseData(
			DeviceResponseData deviceResponseData) {
		String opstatus = null;
		// A top-level opstatus takes precedence over Metadata.opstatus. If Metadata has no
		// opstatus, null is returned.
		if (deviceResponseData.getBody().has("opstatus")) {
			// A numeric opstatus such as 0 comes back as the string "0".
			opstatus = deviceResponseData.getBody().get("opstatus")
					.getAsString();
		} else if (deviceResponseData.getBody().has("Metadata")) {
			JsonObject metadata = deviceResponseData.getBody()
					.get("Metadata").getAsJsonObject();
			if (metadata.has("opstatus")) {
				opstatus = metadata.get("opstatus").getAsString();
			}
		}
		return opstatus;
	}
}
