package com.solvavo.middleware.config;

import com.wellato.mobilefabric.temenos.Logger;

/**
 * To write the log payload corresponding to the device to/from backend flow
 * 
 * This writes the payload information to a DEBUG level logger.
 * 
 * The message is printed as it is and the parameters will be formatted as per given placeholders
 * eg: DevicePayloadLogger.log("Payload:%s", payload);
 *
 */
public final class DevicePayloadLogger {
	
	private static final Logger LOGGER = Logger.getLogger(DevicePayloadLogger.class);
	
	/**
	 * Uses String.format placeholders such as %s, not log4j {} placeholders; formatting is skipped
	 * when debug is off.
	 */
	public static void log (String message, Object...args) {
		if (isEnabled()) {
			LOGGER.D().debugLog(Logger.T, String.format(message, args));
		}
	}
	
	/**
	 * Lets callers skip building an expensive payload when debug logging is off.
	 */
	public static boolean isEnabled () {
		return LOGGER.D().isDebugEnabled();
	}
	
	private DevicePayloadLogger () {
		// not to be instantiated
	}
}
