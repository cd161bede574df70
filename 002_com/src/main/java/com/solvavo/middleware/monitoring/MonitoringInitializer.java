/*
 * Sets up and starts the timer and memory metric reporters when the server is not multi-tenant,
 * and stops both on destroy. Each setup step follows the same order. It reads its settings from
 * MonitoringProperties, writes them into the static Fabric config, and then starts the reporter
 * against the admin data source with a table name prefix. The config is written before the start,
 * so each reporter begins with the configured enabled flag and polling period. destroy stops both
 * reporters without checking whether initialize started them.
 */
package com.solvavo.middleware.monitoring;

import com.wellato.mobilefabric.memory.FabricMemoryConfig;
import com.wellato.mobilefabric.memory.FabricMemoryReporterController;
import com.wellato.mobilefabric.timer.FabricTimerConfig;
import com.wellato.mobilefabric.timer.FabricTimerReporterController;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.utilities.TenantUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Initialization class to initialize fabric metrics
 *
 */
public final class MonitoringInitializer {

	private static final Logger LOGGER = LogManager.getLogger(MonitoringInitializer.class);

	/**
	 * Initializes performance and environment metric properties and starts
	 * the metric reporters when not running multi-tenant.
	 * 
	 * @param instanceId
	 *            : identifier of the instance
	 */
	public static void initialize(String instanceId) {
		boolean isMultiTenant = TenantUtilities.isMultiTenant();
		LOGGER.debug("Initializing monitoring properties - isMultiTenant = {}", isMultiTenant);
		// In multi-tenant mode no config is written and no reporter is started, so the Fabric
		// configs keep whatever values they already hold.
		if (!isMultiTenant) {
			initializeFabricTimerConfigAndStartReporter(instanceId);
			initializeFabricMemoryConfigAndStartReporter(instanceId);
		}
	}

	public static void destroy() {
		FabricTimerReporterController.stopFabricTimerReporter();
		FabricMemoryReporterController.stopFabricMemoryReporter();
	}

	private static void initializeFabricTimerConfigAndStartReporter(String instanceIdentifier) {
		LOGGER.debug("Initializing timer config for instance {}", instanceIdentifier);
		// These casts depend on each property's declared type: Boolean, Integer and Integer. Unset
		// values fall back to the defaults true, 100 and 1.
		boolean enablePerfMeasure = (Boolean) MonitoringProperties.KONY_SERVER_PERF_MEASUREMENT.getFromConfig();
		int perfThreshold = (Integer) MonitoringProperties.THRESHOLD_FOR_PERF_MEASUREMENT.getFromConfig();
		int reportingInterval = (Integer) MonitoringProperties.REPORTING_INTERVAL_FOR_PERF_MEASUREMENT.getFromConfig();
		// The threshold is applied in milliseconds and the reporting interval in minutes.
		FabricTimerConfig.setEnabled(enablePerfMeasure);
		FabricTimerConfig.setThresholdInMilliSeconds(perfThreshold);
		FabricTimerConfig.setReporterPollingPeriodInMinutes(reportingInterval);
		// getName() passes the property's key, "server_timer_metrics_day", not a configured value.
		FabricTimerReporterController.startFabricTimerReporter(instanceIdentifier,
				MiddlewareDbManager.getAdminDataSource(), MonitoringProperties.SERVER_TIMER_METRICS_TABLE_NAME_PREFIX.getName(),
				true);
		LOGGER.debug("Initialized timer config - enabled = {} for instance {}", enablePerfMeasure, instanceIdentifier);
	}

	private static void initializeFabricMemoryConfigAndStartReporter(String instanceIdentifier) {
		LOGGER.debug("Initializing memory config for instance {}", instanceIdentifier);
		boolean enableEnvMonitoring = (Boolean) MonitoringProperties.KONY_SERVER_ENVIRONMENT_MONITORING.getFromConfig();
		int envMonitoringReportingInterval = (Integer) MonitoringProperties.KONY_SERVER_ENVIRONMENT_MONITORING_REPORTING_INTERVAL
				.getFromConfig();
		FabricMemoryConfig.setEnabled(enableEnvMonitoring);
		FabricMemoryConfig.setReporterPollingPeriodInMinutes(envMonitoringReportingInterval);
		// The prefix is the key "server_env_metrics_day". The property's default,
		// "server_perf_metrics_day", is not what getName() returns.
		FabricMemoryReporterController.startFabricMemoryReporter(instanceIdentifier,
				MiddlewareDbManager.getAdminDataSource(), MonitoringProperties.SERVER_ENVIRONMENT_METRICS_TABLE_NAME_PREFIX.getName());
		LOGGER.debug("Initialized memory config - enabled = {} for instance {}", enableEnvMonitoring,
				instanceIdentifier);
	}

	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private MonitoringInitializer() {
	}

}
