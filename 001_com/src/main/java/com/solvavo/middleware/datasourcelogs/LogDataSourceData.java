/*
 * Writes data source messages to its own log4j2 logger at debug level only, and tells callers
 * whether trace is on.
 */
package com.solvavo.middleware.datasourcelogs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogDataSourceData {
	private static final Logger LOGGER = LogManager
			.getLogger(LogDataSourceData.class);

	public static void log(String message) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(message);
	}

	public static boolean isTraceEnabled() {
		return LOGGER.isTraceEnabled();
	}

}
