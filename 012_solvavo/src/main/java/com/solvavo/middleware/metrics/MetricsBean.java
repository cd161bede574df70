package com.solvavo.middleware.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricsBean {
	private Map<String, Long> durationMap = new ConcurrentHashMap<String, Long>();
	private Map<String, String> paramMap = new ConcurrentHashMap<String, String>();

	/**
	 * Adds to any total already stored for this type, so repeated calls accumulate, e.g. 30 then
	 * 45 leaves 75. The check-then-put pair is not atomic, so two concurrent calls for one type
	 * can lose an addition.
	 */
	public void addDuration(String durationType, long duration) {
		Long newDuration = duration;
		if (durationMap.containsKey(durationType)) {
			newDuration = duration + durationMap.get(durationType);
		}
		durationMap.put(durationType, newDuration);
	}

	/**
	 * Returns 0 for a type never added, never null.
	 */
	public Long getDuration(String durationType) {
		return durationMap.containsKey(durationType) ? durationMap
				.get(durationType) : 0;
	}

	/**
	 * Add parameter to metrics log message
	 * 
	 * @param paramKey
	 *            Name of the parameter
	 * @param paramVal
	 *            Value of the parameter
	 */
	public void addParam(String paramKey, String paramVal) {
		// First value wins: a later call with the same key is ignored rather than overwriting it.
		if (!paramMap.containsKey(paramKey)) {
			// Parameter is not already set so set it
			paramMap.put(paramKey, paramVal);
		}
	}

	/**
	 * Returns specified log message parameter, null if it is not set
	 * 
	 * @param paramKey
	 *            Name of the parameter to look for
	 * @return String The value of the log message parameter
	 */
	public String getParam(String paramKey) {
		return paramMap.get(paramKey);
	}
}
