package com.solvavo.middleware.timer;

/**
 * core Timer interface for performing a timer task
 * 
 */
public interface KonyTimer {
	
	// keys specified below are the key used to store the data in Tenant Manager Bean
	
	// key used to store when the assets and apps are updated Map<String,Timestamp>   
	public static final String SERVICES_TIME_KEY = "services_time_stamp";
	// key used to store when the jars are updated                                    
	public static final String JARS_TIME_KEY = "jars_time_stamp";
	// key used to store the loaded service ids  Map<String,String>                   
	public static final String SERVICE_IDS_STORE_KEY = "service_id_store_key";
	// key used to store loaded jars information Map<String, Map<String, String>>      
	public static final String JAR_IDS_STORE_KEY = "jar_id_store_key";
	// key used to store the loaded asset ids Map<String, Map<String, String>>
	public static final String ASSET_IDS_STORE_KEY = "asset_id_store_key";
	// key used to store the time when last appConfig were updated                    
	public static final String APP_CONFIG_TIME_KEY = "app_config_time_stamp";
	// key used to store the time when last config services were updated
	public static final String CONFIG_SERVICES_TIME_KEY = "config_services_time_key";

	/**
	 * Performs a timer task
	 * 
	 * @throws Exception
	 */
	public void performTimerUpdateTask() throws Exception;

}
