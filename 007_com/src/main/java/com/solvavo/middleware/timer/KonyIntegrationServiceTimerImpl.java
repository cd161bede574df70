package com.solvavo.middleware.timer;

import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.impl.KonyAppCache;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Timer task which reloads the updated services and jars on regular interval to
 * the service cache.
 */

public class KonyIntegrationServiceTimerImpl extends AbstractKonyTimer {

	private TimerProperties properties;
	/**
	 * Guards against re-entrant runs only; it is not volatile, so it does not coordinate separate
	 * threads.
	 */
	private boolean timerActive = false;

	public KonyIntegrationServiceTimerImpl(TimerProperties properties, EnvironmentConfigBean envConfBean)
			throws SQLException {
		super(envConfBean);
		this.properties = properties;
		// This needs to be done to prime the cache at the time of server
		// startup.
		TimerDataObject timerDataObject = TimerHelper.getTimerCacheUpdateService().getAllServiceIds();
		saveServiceUpdatedTimeAndReplaceCacheWithServicesFromdb(timerDataObject);
	}

	@Override
	public void postEnvironmentDelete() {
		IKonyCache cache = KonyAppFactory.getKonyCacheInstance();
		// Only a KonyAppCache is shut down; other cache types are left running.
		if (cache instanceof KonyAppCache) {
			// delete the cache and all data entries
			cache.shutdown();
		}
	}

	@Override
	public boolean isEnvironmentRegistered() throws Exception {
		return TimerHelper.getTimerCacheUpdateService().isEnvironmentRegistered();
	}

	@Override
	public void performTimerUpdateTask() throws Exception {
		// A run that starts while one is in progress is skipped.
		if (!timerActive) {
			try {
				timerActive = true;

				super.performTimerUpdateTask();

				// get all the services that are available in db
				TimerDataObject totalServicesInDbWithTime = TimerHelper
						.reloadUpdateServicesAndRemoveDeletedServices(getLoadedServiceIds(),
								getServicesLastUpdatedTimeStamp());
				saveServiceUpdatedTimeAndReplaceCacheWithServicesFromdb(totalServicesInDbWithTime);

				// Captured before the jar reload so it can be compared with the stored value
				// afterwards.
				Timestamp lastJarUpdatedTimeStamp = getJarsLastUpdatedTimeStamp();

				// get all the available jars information from db
				TimerDataObject timerDataObjectJars = TimerHelper.reloadUpdatedJarsAndRemoveDeletedJars(getLoadedJarIds(),
						lastJarUpdatedTimeStamp);
				saveJarsUpdatedTimeAndJarsInDb(timerDataObjectJars);

				TimerDataObject timerDataObjectAssets = TimerHelper
						.reloadUpdatedAssetsAndRemoveDeletedAssets(getLoadedAssetIds(), getAssetsLastUpdatedTimeStamp());
				saveAssetsUpdatedTimeAndAssetsInDb(timerDataObjectAssets);

				Timestamp updatedAppConfigTimeStamp = TimerHelper
						.reloadUpdatedAppConfiguraion(getAppConfigLastUpdatedTimeStamp());
				saveAppConfigUpdatedTime(updatedAppConfigTimeStamp);

				// perform adapter load task
				DataAdapterUtil.performAdapterTask(!getJarsLastUpdatedTimeStamp().equals(lastJarUpdatedTimeStamp));

			} finally {
				// Cleared in finally so a failed run does not block all later runs.
				timerActive = false;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.timer.KonyTimer#getTimerProperties() Gets the
	 * timer properties
	 */
	@Override
	public TimerProperties getTimerProperties() {
		return properties;
	}
}
