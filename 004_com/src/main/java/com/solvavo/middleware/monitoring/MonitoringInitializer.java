/*
 * Pushes monitoring settings from configuration into the static timer and memory configs, then
 * starts background reporters that write metrics through the database manager's admin data source.
 * initialize does this only for single-tenant deployments; in multi-tenant mode it configures and
 * starts nothing. In each setup step the config setters run before the reporter is started, and
 * the start is skipped with a warning when no database manager is available. destroy stops the
 * timer, event-timer and memory reporters without checking whether initialize started them.
 */
package com.solvavo.middleware.monitoring;

import static com.wellato.mobilefabric.temenos.Logger.T;

import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.memory.FabricMemoryConfig;
import com.wellato.mobilefabric.memory.FabricMemoryReporterController;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.timer.FabricTimerConfig;
import com.wellato.mobilefabric.timer.FabricTimerReporterController;
import com.wellato.mobilefabric.timer.event.FabricEventTimerReporterController;
import com.solvavo.middleware.utilities.TenantUtilities;

import javax.sql.DataSource;

public final class MonitoringInitializer {

	private static final Logger LOGGER = Logger.getLogger(MonitoringInitializer.class);

	/**
	 * The instance id is passed unchanged to every reporter it starts.
	 */
	public static void initialize(String instanceId) {
		boolean isMultiTenant = TenantUtilities.isMultiTenant();
		LOGGER.D().debugLog(T, "Initializing monitoring properties - isMultiTenant = {}", isMultiTenant);
		if (!isMultiTenant) {
			// The timer and memory setups are independent, so a failure to start one reporter does
			// not stop the other from being configured.
			initializeFabricTimerConfigAndStartReporter(instanceId);
			initializeFabricMemoryConfigAndStartReporter(instanceId);
		}
	}

	/**
	 * All three stop calls run unconditionally, including in multi-tenant mode where nothing was
	 * started here.
	 */
	public static void destroy() {
		FabricTimerReporterController.stopFabricTimerReporter();
		FabricEventTimerReporterController.stopFabricEventTimerReporter();
		FabricMemoryReporterController.stopFabricMemoryReporter();
	}

	private static void initializeFabricTimerConfigAndStartReporter(String instanceIdentifier) {
		LOGGER.D().debugLog(T, "Initializing timer config for instance {}", instanceIdentifier);

		// The performance flag is the same one EventMonitoringUtils checks, so it governs both
		// these reporters and the per-event updates.
		boolean enablePerfMeasure = MonitoringProperties.ENABLE_PERF_MEASUREMENT.getFromConfig();
		int perfThreshold = MonitoringProperties.THRESHOLD_FOR_PERF_MEASUREMENT.getFromConfig();
		int reportingInterval = MonitoringProperties.REPORTING_INTERVAL_FOR_PERF_MEASUREMENT.getFromConfig();

		FabricTimerConfig.setEnabled(enablePerfMeasure);
		FabricTimerConfig.setThresholdInMilliSeconds(perfThreshold);
		// The reporting interval is handed over as minutes.
		FabricTimerConfig.setReporterPollingPeriodInMinutes(reportingInterval);

		// Both timer reporters share one admin data source and differ only in their table-name
		// prefix. The prefix comes from the property's getName(), not from a configured value.
		DatabaseManager databaseManager = DatabaseManagerFactory.getDatabaseManager();
		if (databaseManager != null) {
			DataSource adminDataSource = databaseManager.getAdminDataSource();
			FabricTimerReporterController.startFabricTimerReporter(instanceIdentifier, adminDataSource,
					MonitoringProperties.SERVER_TIMER_METRICS_TABLE_NAME_PREFIX.getName(), true);
			FabricEventTimerReporterController.startFabricEventTimerReporter(instanceIdentifier, adminDataSource,
					MonitoringProperties.SERVER_EVENT_METRICS_TABLE_NAME_PREFIX.getName(), true);
			LOGGER.D().debugLog(T, "Initialized timer config - enabled = {} for instance {}", enablePerfMeasure,
					instanceIdentifier);
		} else {
			LOGGER.W().warnLog(T, "Database manager is null. Not starting timer reporter.");
		}
	}

	private static void initializeFabricMemoryConfigAndStartReporter(String instanceIdentifier) {
		LOGGER.D().debugLog(T, "Initializing memory config for instance {}", instanceIdentifier);

		// Environment monitoring has its own flag and interval, so the memory reporter can be
		// enabled independently of performance measurement.
		boolean enableEnvMonitoring = MonitoringProperties.ENABLE_ENVIRONMENT_MONITORING.getFromConfig();
		int envMonitoringReportingInterval = MonitoringProperties.ENVIRONMENT_MONITORING_REPORTING_INTERVAL
				.getFromConfig();

		FabricMemoryConfig.setEnabled(enableEnvMonitoring);
		FabricMemoryConfig.setReporterPollingPeriodInMinutes(envMonitoringReportingInterval);

		// The database manager is looked up again, so a null result here skips only the memory
		// reporter.
		DatabaseManager databaseManager = DatabaseManagerFactory.getDatabaseManager();
		if (databaseManager != null) {
			FabricMemoryReporterController.startFabricMemoryReporter(instanceIdentifier,
					databaseManager.getAdminDataSource(),
					MonitoringProperties.SERVER_ENVIRONMENT_METRICS_TABLE_NAME_PREFIX.getName());
			LOGGER.D().debugLog(T, "Initialized memory config - enabled = {} for instance {}", enableEnvMonitoring,
					instanceIdentifier);
		} else {
			LOGGER.W().warnLog(T, "Database manager is null. Not starting memory reporter.");
		}
	}

	private MonitoringInitializer() {
	}

}
