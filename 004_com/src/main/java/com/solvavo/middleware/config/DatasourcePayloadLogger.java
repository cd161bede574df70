package com.solvavo.middleware.config;

import com.wellato.mobilefabric.temenos.Logger;

/**
 * To write the log payload corresponding to a datasource layer like DataAdapter call or PostProcessor/PreProcessor
 * 
 * This writes the payload information to a DEBUG level logger.
 * 
 * The message is printed as it is and the parameters will be formatted as per given placeholders
 * eg: DatasourcePayloadLogger.log("Payload:%s", payload);
 *
 */
public final class DatasourcePayloadLogger {

	private static final Logger LOGGER = Logger.getLogger(DatasourcePayloadLogger.class);

	/**
	 * The message is a String.format pattern, e.g. ("Payload:%s", x); formatting happens only when
	 * debug is enabled.
	 */
	public static void log (String message, Object...args) {
		if (isEnabled()) {
			LOGGER.D().debugLog(Logger.T, String.format(message, args));
		}
	}
	
	/**
	 * Callers can check this first to avoid building large payload strings that would be
	 * discarded.
	 */
	public static boolean isEnabled () {
		return LOGGER.D().isDebugEnabled();
	}
	
	private DatasourcePayloadLogger () {
		// not to be instantiated
	}
}
