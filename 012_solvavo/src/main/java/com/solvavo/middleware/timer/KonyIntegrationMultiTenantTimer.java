/*
 * Refreshes every active tenant's services in parallel on a fixed thread pool. Each run first
 * waits, through TimerUtils, on the futures kept from earlier runs. It then builds one TimerThread
 * per active tenant and submits them with invokeAll, bounded by TIMER_THREAD_TIMEOUT minutes. Each
 * task reads the tenant's stored service state from the base-class maps and has a
 * MultiTimerCacheUpdateService reload updated services and drop deleted ones. It then stores the
 * returned state and runs adapter initialization whatever the outcome.
 */
package com.solvavo.middleware.timer;

import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.MultiTimerCacheUpdateService;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class KonyIntegrationMultiTenantTimer extends AbstractKonyTimer {
	
	private static final Logger LOGGER = Logger.getLogger(KonyIntegrationMultiTenantTimer.class);
	
	/**
	 * Field initializers run in the order they are written, so threadCount (default 10) must stay
	 * above executor, which reads it.
	 */
	private final int threadCount = ConfigUtility.getInt("KONY_SERVER_TIMER_TENANT_BACKGROUND_THREADS",
			10);
	private final long timeout = ConfigUtility.getLongProperty("TIMER_THREAD_TIMEOUT",
			5L);

	private ExecutorService executor = Executors.newFixedThreadPool(threadCount);
	
	/**
	 * Futures from each invokeAll are appended here and handed to TimerUtils at the start of the
	 * next run.
	 */
	List<Future<Void>> previousFutures = new ArrayList<Future<Void>>();
	
	public KonyIntegrationMultiTenantTimer(EnvironmentConfigBean environmentConfigBean,
			WritableTenantEnvManager tenantEnvManager) throws SQLException {
		super(environmentConfigBean, tenantEnvManager);
	}

	@Override
	public void performTimerUpdateTask() {
		
		TimerUtils.waitForPreviousThreadsToComplete(previousFutures);

		try {
			Set<String> tenantIdentifiers = tenantEnvManager.getReadableTenantEnvManager().getActiveTenants();
			LOGGER.debug("List of active tenants : "+ tenantIdentifiers);
						
			Set<Callable<Void>> callables = getCallablesList(tenantIdentifiers);
			// invokeAll blocks until all tasks finish or the timeout (default 5 minutes) elapses,
			// and it cancels any task still running at that point.
			previousFutures.addAll(executor.invokeAll(callables, timeout, TimeUnit.MINUTES));
			
		} catch (Exception e) {
			LOGGER.error("Error occured in Timer ", e);
		}
	}
	
	/**
	 * Throws if any tenant bean lookup fails, so one bad tenant stops the whole run's callables
	 * from being built. TimerThread does not override equals, so the set keeps one entry per
	 * tenant.
	 */
	protected Set<Callable<Void>> getCallablesList(Set<String> tenantIdentifiers) throws TenantException {
		
		Set<Callable<Void>> callables = new HashSet<Callable<Void>>();
		
		for(String tenantIdentifier: tenantIdentifiers) {

			String schemaName = tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantIdentifier).getSchemaName();
			
			callables.add(new TimerThread(tenantIdentifier, schemaName));
		
		}
		return callables;
	}
	
	/**
	 * Non-static, so it can use tenantEnvManager and the base class's state maps and save methods.
	 */
	private class TimerThread implements Callable<Void> {
		
		private String tenantIdentifier;
		private String schemaName;
		
		
		public TimerThread(String tenantIdentifier, String schemaName) {
			this.tenantIdentifier = tenantIdentifier;
			this.schemaName = schemaName;
		}


		@Override
		public Void call() throws Exception {
		
			LOGGER.debug(String.format("Started the timer process for the tenant with tenant identifier : %s", tenantIdentifier));			
			
			TimerCacheUpdateService timerCacheUpdateService = new MultiTimerCacheUpdateService(tenantEnvManager, tenantIdentifier,
					schemaName);
			// Reads the stored state before reloading, so the update service can compare it
			// against the database.
			TimerDataObject timerDataObject = getLoadedServiceIdsAndAssetTypes(tenantIdentifier);
			
			AppCache appCache = null;
			// A new cache for each task is passed both to the reload and to the initialization in
			// finally.
			DataAdapterCache dataAdapterCache = new DataAdapterCache();
		
			try {
				appCache = tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantIdentifier).getAppCahce();
				TimerDataObject totalServicesInDbWithTime = timerCacheUpdateService.reloadUpdateServicesAndRemoveDeletedServices(timerDataObject, dataAdapterCache);
				saveServiceUpdatedTimeAndServicesInDb(tenantIdentifier, totalServicesInDbWithTime);
			}
			catch (Throwable e) {
				LOGGER.error("error occured while loading apps and assets with tenant identifier: " + tenantIdentifier, e);
			} finally {
				// If the app cache lookup threw, appCache is still null and initialization is
				// skipped.
				initializeAdapterAndClearDataAdapterCache(appCache, dataAdapterCache);
			}
			
			return null;
		}
	}
}
