package com.solvavo.middleware.diagnosis;

import com.wellato.mobilefabric.temenos.Logger;

/**
 * Utility class to provide instance of logger
 * dedicated for Diagnosis as feature
 *
 */
public final class DiagnosisLogger {
	
	/**
	 * One shared logger for every diagnosis class, so its level can be tuned apart from other
	 * middleware logging.
	 */
	private static final Logger LOGGER = Logger.getLogger(DiagnosisLogger.class);
	
	/**
	 * Get the instance for the logger for Diagnosis feature
	 * @return instance of Logger for Diagnosis feature
	 */
	public static Logger getInstance() {
		// Always the same instance; callers keep it in their own static fields.
		return LOGGER;
	}
	
	/**
	 * Constructor
	 */
	private DiagnosisLogger() {
		
	}
}
