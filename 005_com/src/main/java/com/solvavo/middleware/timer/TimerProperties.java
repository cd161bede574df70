/*
 * Reads timer settings from server console properties into a string map and exposes them as typed
 * values: delay and period in milliseconds, storage mode MEMORY or FILE, and the two file paths
 * used in FILE mode. Getters parse the map on every call, so loadProperties or the setters must
 * run first.
 */
package com.solvavo.middleware.timer;

import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Class to store the properties of the timer.
 * 
 *
 */
public class TimerProperties {
	

	private String memory = "MEMORY";
	private String file = "FILE";
	
	HashMap<String , String> properties = new HashMap<String, String>();
	
	/**
	 * Constructor which takes the file path.
	 * @param timerDataStoreFilepath
	 */
	public TimerProperties(String timerDataStoreFilepath){
		loadProperties(timerDataStoreFilepath);
	}


	public TimerProperties() {
	}

	/**
	 * loads the properties.
	 * @param timerDataStoreFilepath
	 */
	public void loadProperties(String timerDataStoreFilepath) {
		
		// A blank directory becomes empty, so the default paths are /tempfile1 and /tempfile2 at
		// the root.
		if(StringUtils.isBlank(timerDataStoreFilepath)){
			timerDataStoreFilepath = "";
		}
		
		long time = 0;
		String tempString = ConfigUtility.getServerConsoleProperty("timer.delay", "0");
		// isDigits rejects signs and decimals, so a negative or malformed delay falls back to 0.
		if (NumberUtils.isDigits(tempString)){
			time = Long.valueOf(tempString);
		}
		setDelay(time);
		
		// 30000 ms applies only when the configured value is not all digits. An unset property
		// yields 10000 instead.
		time =  30*1000;
		tempString = ConfigUtility.getServerConsoleProperty("timer.period", "10000");
		if (NumberUtils.isDigits(tempString)){
			time = Long.valueOf(tempString);
		}
		setTimePeriod(time);

		tempString = ConfigUtility.getServerConsoleProperty("timer.memory.type", memory);
		// Any value other than exactly MEMORY or FILE, including lowercase forms, falls back to
		// MEMORY.
		if(StringUtils.isBlank(tempString) || (!memory.equals(tempString) && !file
				.equals(tempString))){
			tempString = memory;
		}
		
		setMemoryTypeInMemory(tempString);
		
		if(file.equals(tempString)){
			
			// Example: with directory /data and no explicit paths, timestamps go to
			// /data/tempfile1 and ids to /data/tempfile2. In MEMORY mode neither path is set and
			// both getters return null.
			setTimeStampFilepath(ConfigUtility.getServerConsoleProperty(
					"timer.last.reloaded.file.path", timerDataStoreFilepath + "/" +
					"tempfile1"));
			
			setServiceIdsStoreFilePath(ConfigUtility.getServerConsoleProperty(
					"timer.last.loaded.services.file.path", timerDataStoreFilepath + "/" +
					"tempfile2"));
			tempString = ConfigUtility.getServerConsoleProperty("timer.memory.type", memory);
		}
		
	}

	/**
	 * @param memoryType the memory type to set
	 */
	private void setMemoryTypeInMemory(String memoryType) {
		properties.put("timer.memory.type", memoryType);
	}

	/**
	 * @return the delay
	 */
	public long getDelay() {
		// Long.valueOf(null) throws NumberFormatException if the delay was never set.
		return Long.valueOf(properties.get("timer.delay"));
	}

	/**
	 * @return the timePeriod
	 */
	public long getTimePeriod() {
		return Long.valueOf(properties.get("timer.period"));
	}

	/**
	 * @param delay the delay to set
	 */
	public void setDelay(long delay) {
		properties.put("timer.delay", String.valueOf(delay));
	}
	/**
	 * @param timePeriod the timePeriod to set
	 */
	public void setTimePeriod(long timePeriod) {
		properties.put("timer.period", String.valueOf(timePeriod));
	}
	/**
	 * @return the isMemoryTypeInmemory
	 */
	public boolean isMemoryTypeInmemory() {
		return memory.equals(properties.get("timer.memory.type"));
	}
	/**
	 * @param isMemoryTypeInMemory the isMemoryTypeInMemory to set
	 */
	public void setMemoryTypeInMemory(boolean isMemoryTypeInMemory) {
		String memoryType = isMemoryTypeInMemory ? memory:file;
		properties.put("timer.memory.type", memoryType);
	}
	public String getTImeStampFilePath() {
		return properties.get("timer.last.reloaded.file.path");
	}


	public void setTimeStampFilepath(String timeStampFileName) {
		properties.put("timer.last.reloaded.file.path", timeStampFileName);
	}


	public String getServiceIdsStoreFilePath() {
		return properties.get("timer.last.loaded.services.file.path");
	}


	public void setServiceIdsStoreFilePath(String servicesReloadedFileName) {
		properties.put("timer.last.loaded.services.file.path", servicesReloadedFileName);
	}
}
