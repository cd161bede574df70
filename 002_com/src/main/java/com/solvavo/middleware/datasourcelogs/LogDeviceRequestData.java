package com.solvavo.middleware.datasourcelogs;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.MapMessage;

public class LogDeviceRequestData {

	private static final Logger LOGGER = LogManager.getLogger(LogDeviceRequestData.class);

	/**
	 * The debug check skips building the MapMessage when debug output is off.
	 */
	public static void log(Map<String, String> map) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new MapMessage(map));
		}
	}

	/**
	 * This method will be used in LogDeviceRequestDataHandler to check if the
	 * following feature is enabled or not.
	 * 
	 * @return : Boolean , true : Enabled false : Disabled
	 */
	static boolean isLogDeviceRequestDataEnabled() {
		return LOGGER.isDebugEnabled();
	}
}
