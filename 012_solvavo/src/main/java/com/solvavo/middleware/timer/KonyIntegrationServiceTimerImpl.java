/*
 * Refreshes the runtime caches of one tenant on each timer run. It first runs the superclass
 * update, then, only when a single-tenant identifier is set, takes that tenant's AppCache and data
 * adapter cache and uses a database-backed update service for three steps in order: jars, then
 * apps and assets, then app configs and config service parameters. The new timestamps and id sets
 * are saved back through the superclass helpers. Failures are logged, not thrown, and the adapters
 * are reinitialized in a finally block.
 */
package com.solvavo.middleware.timer;

import com.solvavo.middleware.registry.DataAdapterCache;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.DbTimerCacheUpdateServiceImpl;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Timer implementation that perform update operations of apps,assets,configurations,jars,configservices,connectors
 * if required
 * 
 */
public class KonyIntegrationServiceTimerImpl extends AbstractKonyTimer {

	private static final Logger LOGGER = Logger.getLogger(KonyIntegrationServiceTimerImpl.class);

	/**
	 * calls super class constructor
	 * 
	 * @param ecb
	 * @param tenantManager
	 * @param timerDataObject
	 * @throws SQLException
	 */
	public KonyIntegrationServiceTimerImpl(EnvironmentConfigBean ecb, WritableTenantEnvManager tenantManager, TimerDataObject timerDataObject)
			throws SQLException {
		super(ecb, tenantManager, timerDataObject);
	}

	/**
	 * Performs task required to be done after environment delete
	 */
	@Override
	public void postEnvironmentDelete() {
	}

	/**
	 * Performs timer task: updates the environment, then reloads jars, apps
	 * and assets, appconfig and config services if required, and finally
	 * reinitializes the data adapters
	 */
	@Override
	public void performTimerUpdateTask() {
		// A failure in the superclass update is only logged, so the tenant refresh below still
		// runs.
		try {
			super.performTimerUpdateTask();
		} catch (Exception e) {
			LOGGER.error("Error occured while updating environment ", e);
		}
		String singleTenantIdentifier = getSingleTenantIdentifier();
		AppCache konyAppCache = null;
		// If the tenant lookup below throws, konyAppCache stays null and the finally block
		// receives null.
		DataAdapterCache dataAdapterCache = new DataAdapterCache();
		// With a blank identifier nothing runs after the superclass update, including the adapter
		// reinitialization in the finally block.
		if (StringUtils.isNotBlank(singleTenantIdentifier)) {
			try {
				konyAppCache = getTenantEnvManager().getReadableTenantEnvManager().getTenantBean(singleTenantIdentifier)
						.getAppCache();
				dataAdapterCache = konyAppCache.getDataAdapterCache();
				TimerCacheUpdateService timerCacheUpdateService = new DbTimerCacheUpdateServiceImpl(getTenantEnvManager(), singleTenantIdentifier);

				// Update JARs
				Timestamp jarLastUpdatedTimeStamp = null;
				try {
					// The stored timestamp is read before the reload so the check after saving can
					// tell whether the jar set changed.
					jarLastUpdatedTimeStamp = getJarsLastUpdatedTimeStamp(singleTenantIdentifier);
					TimerDataObject availableJarsWithTime = timerCacheUpdateService
							.reloadUpdatedJarsAndRemoveDeletedJars(getLoadedJarIds(singleTenantIdentifier),
									jarLastUpdatedTimeStamp);
					saveJarsUpdatedTimeAndJarsInDb(singleTenantIdentifier, availableJarsWithTime);
					// The stored timestamp is read again after saving and compared with the one
					// from before the reload; if they differ, the jar refresh flag is set so the
					// adapters reinitialize against the new jars.
					if (!getJarsLastUpdatedTimeStamp(singleTenantIdentifier).equals(jarLastUpdatedTimeStamp)) {
						dataAdapterCache.setJarRefresh(true);
					}
				} catch (Exception e) {
					LOGGER.error("error occured while loading jars", e);
				}

				// Update Apps and Assets
				TimerDataObject timerDataObject = getLoadedServiceIdsAndAssetTypes(singleTenantIdentifier);
				TimerDataObject totalServicesInDbWithTime = null;

				// If this step throws, totalServicesInDbWithTime stays null and is passed as null
				// to the state log below.
				try {
					totalServicesInDbWithTime = timerCacheUpdateService
							.reloadUpdateServicesAndRemoveDeletedServices(timerDataObject);
					saveServiceUpdatedTimeAndServicesInDb(singleTenantIdentifier, totalServicesInDbWithTime);
				} catch (Exception e) {
					LOGGER.error("error occured while loading apps and assets", e);
				}
				TimerUtils.logTimerDataObjectState(timerDataObject, totalServicesInDbWithTime);

				// Update AppConfigs and services
				Timestamp availableConfigWithTime = timerCacheUpdateService
						.loadAllAppConfigFromDatabase(getAppConfigLastUpdatedTimeStamp(singleTenantIdentifier));
				// Unlike the jar and service steps, the app-config and config-service steps have
				// no inner catch, so an exception from here on skips the remaining steps and goes
				// to the outer catch.
				saveAppConfigUpdatedTime(singleTenantIdentifier, availableConfigWithTime);
				Timestamp lastUpdatedTimestamp = timerCacheUpdateService.reloadUpdatedConfigServiceParams(getConfigServicesLastUpdatedTimeStamp(singleTenantIdentifier));
				setConfigServicesTimeStamp(singleTenantIdentifier, lastUpdatedTimestamp);
				
			} catch (Throwable e) {
				LOGGER.error("Error occured in Timer ", e);
			} finally {
				// This runs after every attempt, successful or not, so the adapters are
				// reinitialized and the adapter cache cleared even when a step failed.
				TimerUtils.initializeAdapterAndClearDataAdapterCache(konyAppCache);
			}
		}
	}

}
