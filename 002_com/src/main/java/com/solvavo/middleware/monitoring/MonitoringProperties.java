/*
 * Declares typed configuration properties for monitoring through ConfigProperty. Each constant
 * pairs a lookup name with a value type and a default. MonitoringInitializer reads the flags and
 * intervals with getFromConfig, and uses getName() on the two table prefix constants to name its
 * metric tables. Several constants, such as service_name or verb, default to null, so a read with
 * no configured value yields null.
 */
package com.solvavo.middleware.monitoring;

import com.solvavo.middleware.config.ConfigProperty;

public final class MonitoringProperties extends ConfigProperty {

	/**
	 * Both monitoring switches default to true, so metrics are collected unless they are turned
	 * off.
	 */
	public static final MonitoringProperties KONY_SERVER_PERF_MEASUREMENT = new MonitoringProperties(
			"KONY_SERVER_PERF_MEASUREMENT", Boolean.class, true);
	/**
	 * Both reporting intervals default to 1, which the initializer applies as a one-minute polling
	 * period.
	 */
	public static final MonitoringProperties REPORTING_INTERVAL_FOR_PERF_MEASUREMENT = new MonitoringProperties(
			"KONY_SERVER_PERF_MEASUREMENT_REPORTING_INTERVAL", Integer.class, 1);
	/**
	 * Defaults to 100, which the initializer passes to the timer config as milliseconds.
	 */
	public static final MonitoringProperties THRESHOLD_FOR_PERF_MEASUREMENT = new MonitoringProperties(
			"KONY_SERVER_PERF_MEASUREMENT_THRESHOLD", Integer.class, 100);
	public static final MonitoringProperties PARENT_TIMER_NAME = new MonitoringProperties("PARENT_TIMER_NAME",
			String.class, "child");
	public static final MonitoringProperties SERVICE_NAME = new MonitoringProperties("service_name", String.class,
			null);
	public static final MonitoringProperties SERVICE_VERSION = new MonitoringProperties("service_version",
			String.class, null);
	public static final MonitoringProperties OPERATION_NAME = new MonitoringProperties("operation_name", String.class,
			null);
	public static final MonitoringProperties SERVICE_TYPE = new MonitoringProperties("service_type", String.class,
			null);
	public static final MonitoringProperties VERB = new MonitoringProperties("verb", String.class, null);
	public static final MonitoringProperties SERVICE_CATEGORY = new MonitoringProperties("service_category",
			String.class, null);
	/**
	 * For the table prefixes, the name is what MonitoringInitializer uses. Here the name and the
	 * default are the same.
	 */
	public static final MonitoringProperties SERVER_TIMER_METRICS_TABLE_NAME_PREFIX = new MonitoringProperties(
			"server_timer_metrics_day", String.class, "server_timer_metrics_day");
	public static final MonitoringProperties PARENT_SERVICE_NAME = new MonitoringProperties("parent_service_name",
			String.class, "parent_service_name");
	/**
	 * The name and the default differ, and getName() yields "server_env_metrics_day".
	 */
	public static final MonitoringProperties SERVER_ENVIRONMENT_METRICS_TABLE_NAME_PREFIX = new MonitoringProperties(
			"server_env_metrics_day", String.class, "server_perf_metrics_day");
	public static final MonitoringProperties KONY_SERVER_ENVIRONMENT_MONITORING = new MonitoringProperties(
			"KONY_SERVER_ENVIRONMENT_MONITORING", Boolean.class, true);
	public static final MonitoringProperties KONY_SERVER_ENVIRONMENT_MONITORING_REPORTING_INTERVAL = new MonitoringProperties(
			"KONY_SERVER_ENVIRONMENT_MONITORING_REPORTING_INTERVAL", Integer.class, 1);
	public static final MonitoringProperties KONY_SERVER_SHOW_ENVIRONMENT_MONITORING_DATA = new MonitoringProperties(
			"KONY_SERVER_SHOW_ENVIRONMENT_MONITORING_DATA", Boolean.class, true);
	public static final MonitoringProperties KONY_SERVER_NODE_NAME = new MonitoringProperties("KONY_SERVER_NODE_NAME",
			String.class, null);

	/**
	 * The type parameter makes the compiler check that defaultValue matches the given Class. For
	 * example, Integer.class can only be paired with an Integer such as 1.
	 */
	private <T> MonitoringProperties(String name, Class<T> type, T defaultValue) {
		super(name, type, defaultValue);
	}

}
