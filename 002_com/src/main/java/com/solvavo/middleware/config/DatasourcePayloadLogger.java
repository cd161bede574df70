package com.solvavo.middleware.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Separate logger category so datasource payload logging can be switched independently.
 */
public class DatasourcePayloadLogger {
	
    private static final Logger LOGGER = LogManager.getLogger(DatasourcePayloadLogger.class);

	/**
	 * Log datasource payload when this logger's level is DEBUG
	 * @param message format string
	 * @param objects format arguments
	 */
	public static void log(String message, Object... objects) {
		if (isEnabled()) {
            // Formats only when debug is on, so disabled logging skips the formatting cost.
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
