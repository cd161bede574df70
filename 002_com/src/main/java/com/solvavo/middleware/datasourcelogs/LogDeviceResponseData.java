/*
 * Debug-level logger for device response data; its level alone decides whether the response
 * handler builds a message.
 */
package com.solvavo.middleware.datasourcelogs;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.MapMessage;

public class LogDeviceResponseData {
	private static final Logger LOGGER = LogManager.getLogger(LogDeviceResponseData.class);

	public static void log(Map<String,String> map) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new MapMessage(map));
		}
	}

	static boolean isLogEnabledForDeviceResponseData() {
		return LOGGER.isDebugEnabled();
	}
}
