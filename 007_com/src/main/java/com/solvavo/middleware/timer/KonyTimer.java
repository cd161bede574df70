/*
 * Contract for middleware timers: the keys under which a timer records last-update timestamps and
 * loaded id lists, access to its TimerProperties, and the update routine run on each tick.
 */
package com.solvavo.middleware.timer;

public interface KonyTimer {

	public static final String SERVICES_TIME_KEY = "services_time_stamp";
	public static final String JARS_TIME_KEY = "jars_time_stamp";
	public static final String SERVICE_IDS_STORE_KEY = "service_id_store_key";
	public static final String JAR_IDS_STORE_KEY = "jar_id_store_key";
	public static final String RELOADED_SERVICES = "reloaded services";
	public static final String ASSET_IDS_STORE_KEY = "asset_id_store_key";
	public static final String ASSETS_TIME_KEY = "assets_time_stamp";
	
	public static final String APP_CONFIG_TIME_KEY = "app_config_time_stamp";

	/**
	 * Gets the timer properties
	 * 
	 * @return the timer properties
	 */
	public TimerProperties getTimerProperties();
	
	/**
	 * Declared to throw Exception; AbstractKonyTimer.run catches and logs it.
	 */
	public void performTimerUpdateTask() throws Exception;

}
