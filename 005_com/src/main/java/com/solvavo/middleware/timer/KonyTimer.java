package com.solvavo.middleware.timer;

/**
 * Interface to abstract the case what happens in the timer thread.
 * 
 *
 */
public interface KonyTimer {
	
	/**
	 * In FILE mode these keys do not choose the file: timestamps go to one path and id lists to
	 * another.
	 */
	public static String SERVICES_TIME_KEY = "services_time_stamp";
	public static String JARS_TIME_KEY = "jars_time_stamp";
	public static String SERVICE_IDS_STORE_KEY = "service_id_store_key";
	public static String JAR_IDS_STORE_KEY = "jar_id_store_key";
	public static String RELOADED_SERVICES="reloaded services";
	
	/*
	 * perform updates on the config and other properties driven 
	 * through the timer thread
	 */
	void performTimerUpdateTask() throws Exception;
	
	/**
	 * get the timer properties.
	 * @return
	 */
	TimerProperties getTimerProperties();
	
	

}
