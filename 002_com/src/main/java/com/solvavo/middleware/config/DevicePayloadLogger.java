package com.solvavo.middleware.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Separate logger category so device payload logging can be switched independently of the server
 * level.
 */
public class DevicePayloadLogger {
	
    private static final Logger LOGGER = LogManager.getLogger(DevicePayloadLogger.class);

	/**
	 * Log device payload
	 * @param message format string
	 * @param objects format arguments
	 */
	public static void log(String message, Object... objects) {
		if (isEnabled()) {
            LOGGER.debug(String.format(message, objects));
        }
	}
	
	/**
	 * @return true if this logger's level is DEBUG
	 */
	public static boolean isEnabled() {
	    return LOGGER.isDebugEnabled();
	}
}
