package com.solvavo.middleware.timer;

import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * This class is used to get timer properties from the configuration, used
 * to add timer to server as it act as a medium for setting delay,period and
 * time stamp.
 * 
 * 
 */
public class TimerProperties {

	/**
	 * Every value is stored as a string under its configuration key; the getters parse them back.
	 */
	private final HashMap<String, String> properties = new HashMap<String, String>();

	private static final String MEMORY = "MEMORY";

	private static final String FILE = "FILE";

	public TimerProperties(String timerDataStoreFilepath) {
		loadProperties(timerDataStoreFilepath);
	}

	public TimerProperties() {
		loadProperties(null);
	}

	/**
	 * Method to load the properties
	 */
	public void loadProperties(String timerDataStoreFilepath) {

		// A blank path becomes "", so default files fall under the root, e.g. "/tempfile1".
		if (StringUtils.isBlank(timerDataStoreFilepath)) {
			timerDataStoreFilepath = "";
		}
		long time = 0;
		String tempString = ConfigUtility.getProperty(
				"timer.delay",
				"0");
		// Values that are not plain digits, including negative numbers, fall back to 0 ms delay.
		if (NumberUtils.isDigits(tempString)) {
			time = Long.valueOf(tempString);
		}
		setDelay(time);
		// Used only if the configured period is not plain digits; if the key is absent its default
		// "10000" applies.
		time = 30000;
		tempString = ConfigUtility.getProperty(
				"timer.period",
				"10000");
		if (NumberUtils.isDigits(tempString)) {
			time = Long.valueOf(tempString);
		}
		setTimePeriod(time);
		tempString = ConfigUtility.getProperty(
				"timer.memory.type",
				MEMORY);
		// Only the exact values "MEMORY" or "FILE" are accepted; anything else falls back to
		// MEMORY.
		if (StringUtils.isBlank(tempString)
				|| (!MEMORY.equals(tempString) && !"FILE".equals(tempString))) {
			tempString = MEMORY;
		}
		setMemoryTypeInMemory(tempString);
		// File paths are set only in FILE mode; in MEMORY mode their getters return null.
		if ("FILE".equals(tempString)) {

			setTimeStampFilepath(ConfigUtility.getProperty(
					"timer.last.reloaded.file.path",
					timerDataStoreFilepath
							+ "/"
							+ "tempfile1"));

			setServiceIdsStoreFilePath(ConfigUtility.getProperty(
					"timer.last.loaded.services.file.path",
					timerDataStoreFilepath
							+ "/"
							+ "tempfile2"));
			// The value read here is not used afterwards.
			tempString = ConfigUtility.getProperty(
					"timer.memory.type",
					MEMORY);

		}
	}

	private void setMemoryTypeInMemory(String memoryType) {
		properties.put("timer.memory.type", memoryType);
	}

	public long getDelay() {
		// Throws NumberFormatException if no delay has been set; loadProperties always sets one.
		return Long.valueOf(properties.get("timer.delay"));
	}

	public long getTimePeriod() {
		return Long.valueOf(properties.get("timer.period"));
	}

	/**
	 * Method to set delay
	 * 
	 * @param delay
	 */
	public void setDelay(long delay) {

		properties.put("timer.delay",
				String.valueOf(delay));

	}

	/**
	 * Method to set period
	 * 
	 * @param timePeriod
	 */
	public void setTimePeriod(long timePeriod) {
		properties.put("timer.period",
				String.valueOf(timePeriod));
	}

	public boolean isMemoryTypeInmemory() {
		return MEMORY.equals(properties
				.get("timer.memory.type"));
	}

	/**
	 * Method to set memoryType
	 * 
	 * @param isMemoryTypeInMemory
	 *            - true for MEMORY, false for FILE
	 */
	public void setMemoryTypeInMemory(boolean isMemoryTypeInMemory) {
		String memoryType = isMemoryTypeInMemory ? MEMORY : FILE;
		properties.put("timer.memory.type", memoryType);
	}

	public String getTImeStampFilePath() {
		return properties
				.get("timer.last.reloaded.file.path");
	}

	/**
	 * Method to set timeStampFileName
	 * 
	 * @param timeStampFileName
	 */
	public void setTimeStampFilepath(String timeStampFileName) {
		properties.put("timer.last.reloaded.file.path",
				timeStampFileName);
	}

	public String getServiceIdsStoreFilePath() {
		return properties
				.get("timer.last.loaded.services.file.path");
	}

	/**
	 * Method to set serviceIdsStoreFileName
	 * 
	 * @param servicesReloadedFileName
	 */
	public void setServiceIdsStoreFilePath(String servicesReloadedFileName) {
		properties.put("timer.last.loaded.services.file.path",
				servicesReloadedFileName);
	}

}
