/*
 * Declares the monitoring configuration keys as typed constants, each pairing a lookup name with a
 * value type and a default value. The class is final, its constructor is private, and no other
 * code here creates instances, so the constants below are its only instances and callers refer to
 * them instead of building keys by name. The keys cover the performance measurement switch,
 * interval and threshold, request descriptors such as service, operation and verb, metrics table
 * name prefixes, and environment monitoring settings.
 */
package com.solvavo.middleware.monitoring;

import com.solvavo.middleware.config.ConfigProperty;

/**
 * T is bounded by Comparable, which Boolean, Integer and String, the only value types used by
 * these constants, all satisfy.
 */
public final class MonitoringProperties<T extends Comparable<T>> extends ConfigProperty<T> 
{
	public static final MonitoringProperties<Boolean> ENABLE_PERF_MEASUREMENT =
			new MonitoringProperties<>("KONY_SERVER_PERF_MEASUREMENT", Boolean.class, true);
	
	public static final MonitoringProperties<Integer> REPORTING_INTERVAL_FOR_PERF_MEASUREMENT =
			new MonitoringProperties<>("KONY_SERVER_PERF_MEASUREMENT_REPORTING_INTERVAL",
													Integer.class, 1);
	
	public static final MonitoringProperties<Integer> THRESHOLD_FOR_PERF_MEASUREMENT =
			new MonitoringProperties<>("KONY_SERVER_PERF_MEASUREMENT_THRESHOLD", Integer.class, 100);
	
	public static final MonitoringProperties<String> PARENT_TIMER_NAME =
			new MonitoringProperties<>("PARENT_TIMER_NAME", String.class, "child");
	
	/**
	 * The descriptor keys from here through SERVICE_CATEGORY use lowercase names and pass null as
	 * their default, unlike the keys above that supply a concrete fallback value.
	 */
	public static final MonitoringProperties<String> SERVICE_NAME =
			new MonitoringProperties<>("service_name", String.class, null);
	
	public static final MonitoringProperties<String> SERVICE_VERSION =
			new MonitoringProperties<>("service_version", String.class, null);
	
	public static final MonitoringProperties<String> OPERATION_NAME =
			new MonitoringProperties<>("operation_name", String.class, null);
	
	public static final MonitoringProperties<String> SERVICE_TYPE =
			new MonitoringProperties<>("service_type", String.class, null);
	
	public static final MonitoringProperties<String> VERB =
			new MonitoringProperties<>("verb", String.class, null);
	
	public static final MonitoringProperties<String> SERVICE_CATEGORY =
			new MonitoringProperties<>("service_category", String.class, null);
	
	public static final MonitoringProperties<String> SERVER_TIMER_METRICS_TABLE_NAME_PREFIX =
			new MonitoringProperties<>("server_timer_metrics_day",
														String.class, "server_timer_metrics_day");
	
	public static final MonitoringProperties<String> PARENT_SERVICE_NAME =
			new MonitoringProperties<>("parent_service_name", String.class, "parent_service_name");
	
    /**
     * A plain String constant rather than a property instance, so it carries no value type and no
     * default.
     */
    public static final String SERVICE_MANAGER = "Service Manager";
    
    public static final MonitoringProperties<String> SERVER_ENVIRONMENT_METRICS_TABLE_NAME_PREFIX =
			new MonitoringProperties<>("server_env_metrics_day",
														String.class, "server_perf_metrics_day");
    
	public static final MonitoringProperties<Boolean> ENABLE_ENVIRONMENT_MONITORING =
			new MonitoringProperties<>("KONY_SERVER_ENVIRONMENT_MONITORING", Boolean.class, true);
	
	public static final MonitoringProperties<Integer> ENVIRONMENT_MONITORING_REPORTING_INTERVAL =
			new MonitoringProperties<>("KONY_SERVER_ENVIRONMENT_MONITORING_REPORTING_INTERVAL",
													Integer.class, 1);
	
	public static final MonitoringProperties<Boolean> SHOW_ENVIRONMENT_MONITORING_DATA =
			new MonitoringProperties<>("KONY_SERVER_SHOW_ENVIRONMENT_MONITORING_DATA",
													Boolean.class, true);
	
	public static final MonitoringProperties<String> SERVER_NODE_NAME =
			new MonitoringProperties<>("KONY_SERVER_NODE_NAME", String.class, null);
	
	public static final MonitoringProperties<String> SERVER_EVENT_METRICS_TABLE_NAME_PREFIX =
			new MonitoringProperties<>("server_event_metrics_day", String.class, 
													"server_event_metrics_day");
		
	/**
	 * Forwards the name, type and default unchanged to ConfigProperty; being private, it is
	 * reachable only from the constant initializers above.
	 */
	private MonitoringProperties(String name, Class<T> type, T defaultValue) 
	{
		super(name, type, defaultValue);
	}

}
