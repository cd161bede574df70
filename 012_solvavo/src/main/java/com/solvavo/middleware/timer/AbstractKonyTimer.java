/*
 * Base for the periodic TimerTask that keeps server configuration and loaded assets current. run
 * prevents overlapping runs with a flag, calls performTimerUpdateTask, logs any exception, and
 * reports runs that take longer than timer.period. The default performTimerUpdateTask works only
 * in single-tenant mode: it reloads configuration, reloads the environment and tenant bean when
 * needed, then refreshes the cloud node count. Subclasses record per-tenant progress in two shared
 * maps, timestamps in lastUpdatedDates and lists or maps of loaded service, jar and asset ids in
 * lastUpdatedAssets. The save methods write both maps, and the get methods read them back on the
 * next run.
 */
package com.solvavo.middleware.timer;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetManagerFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloader;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractKonyTimer extends TimerTask implements KonyTimer {

	private static final Logger LOGGER = Logger.getLogger(AbstractKonyTimer.class);

	// Last updated time stamps, keyed by tenant identifier plus a kind suffix
	protected Map<String, Timestamp> lastUpdatedDates = new ConcurrentHashMap<>();

	/**
	 * Values differ in type by key suffix, and the getters cast without checks, so each key must
	 * always hold the type its save method stores.
	 */
	protected Map<String, Object> lastUpdatedAssets = new ConcurrentHashMap<>();

	protected String timerTaskName;

	protected EnvironmentConfigBean environmentConfigBean = null;
	
	protected WritableTenantEnvManager tenantEnvManager;

	/**
	 * Set at the start of run and cleared in finally. A run that begins while it is set returns at
	 * once without doing any work.
	 */
	private boolean timerActive = false;

	public AbstractKonyTimer(EnvironmentConfigBean environmentConfigBean, WritableTenantEnvManager tenantEnvManager) {
		this.environmentConfigBean = environmentConfigBean;
		this.tenantEnvManager = tenantEnvManager;
	}

	public AbstractKonyTimer(EnvironmentConfigBean environmentConfigBean, WritableTenantEnvManager tenantEnvManager,
			TimerDataObject timerDataObject) {
	    this(environmentConfigBean, tenantEnvManager);
		// Seeds the jar timestamp and jar ids for the first active tenant, but only when at least
		// one tenant is active.
		if (StringUtils.isNotBlank(getSingleTenantIdentifier()))
			saveJarsUpdatedTimeAndJarsInDb(getSingleTenantIdentifier(), timerDataObject);
	}

	public boolean isEnvironmentRegistered(EnvironmentConfigBean envConfigBean) throws Exception {
		return TenantUtilities.isEnvironmentRegistered(envConfigBean);
	}

	@Override
	public void run() {

		if (timerActive) {
			return;
		}
		Date startTime = null;
		try {
			timerActive = true;
			startTime = new Date();
			LOGGER.trace("Timer task " + timerTaskName + " started");
			performTimerUpdateTask();

		} catch (Exception e) {
			// Exceptions are caught and logged here rather than thrown. An exception escaping a
			// java.util.Timer task would end the Timer's thread.
			LOGGER.warn("Unable to load the configuration from database", e);
		} finally {
			timerActive = false;
			LOGGER.trace("Timer task " + timerTaskName + " completed");
	
			Date endTime = new Date();
			// The duration is compared with timer.period (default 10000 ms) and logged at debug
			// level only when the run took longer than that.
			if ((endTime.getTime() - startTime.getTime()) > ConfigUtility.getLongProperty("timer.period", 10000L)) {
				LOGGER.debug("Timer task " + timerTaskName + " processing time :" + (endTime.getTime() - startTime.getTime()));
			}
		}
	
	}

	public void postEnvironmentDelete() {
		LOGGER.trace("Environment deleted");
	}

	@Override
	public void performTimerUpdateTask() throws Exception {
		// In multi-tenant mode this does nothing; subclasses override it to do the per-tenant
		// work.
		if(!TenantUtilities.isMultiTenant()) {
			// Registration is checked before configuration is reloaded, and the result decides
			// whether the environment must be rebuilt.
			boolean isEnvironmentEntryFound = isEnvironmentRegistered(environmentConfigBean);
			TenantUtilities.reloadConfiguration();
			if (TenantUtilities.isEnvReloadRequired(isEnvironmentEntryFound)) {
				EnvironmentFactory.reloadEnvironment(environmentConfigBean);
				tenantEnvManager.loadTenantBean(getSingleTenantIdentifier());
				// After the environment and tenant bean are reloaded, the tenant's
				// ConfigurationProperties are added as a resource to the middleware lib class
				// loader so that it sees the reloaded values.
				MiddlewareClassloaderManager classLoaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();
				((MiddlewareClassloader) classLoaderManager.getMiddlewareLibClassLoader()).addResource(ConfigurationProperties.class, tenantEnvManager.getReadableTenantEnvManager().getTenantBean(getSingleTenantIdentifier()).getConfigurationProperties());
			}
			// Runs on every single-tenant pass, whether or not a reload happened.
			reloadNumberOfNodesForOnlyCloud();
		}
	}

	protected String getSingleTenantIdentifier() {
		// Returns null when no tenants are active, otherwise whichever identifier the set's
		// iterator yields first.
		Set<String> tenantIdentifierKeys = tenantEnvManager.getReadableTenantEnvManager().getActiveTenants();
		return tenantIdentifierKeys.isEmpty() ? null : tenantIdentifierKeys.iterator().next();
	}

	private void reloadNumberOfNodesForOnlyCloud() {
		Environment environment = EnvironmentFactory.getEnvironment();
		if (environment instanceof AmazonMobileFabricEnvironment) {
			((AmazonMobileFabricEnvironment) environment).reloadNumberOfNodes();
		}
	}

	/**
	 * Null timestamps are ignored, so an earlier stored value stays in place.
	 */
	protected void putTimeStamp(String timeKey, Timestamp updatedTimestamp) {
		if (updatedTimestamp != null) {
			lastUpdatedDates.put(timeKey, updatedTimestamp);
		}

	}

	/**
	 * A missing key is seeded with Timestamp(-1), 1 ms before the epoch, so any real update time
	 * compares as later. It is stored so later calls return the same value.
	 */
	protected Timestamp getLastUpdatedTimeStamp(String timeKey) {
		Timestamp updatedTime = lastUpdatedDates.get(timeKey);
		if (updatedTime == null) {
			updatedTime = new Timestamp(-1);
			putTimeStamp(timeKey, updatedTime);
		}
		return updatedTime;
	}

	public String getTimerTaskName() {
		return timerTaskName;
	}

	public void setTimerTaskName(String timerTaskName) {
		this.timerTaskName = timerTaskName;
	}

	/**
	 * Keys join the identifier and suffix with no separator, for example "tenantA" +
	 * "services_time_stamp".
	 */
	protected void setServicesTimeStamp(String schemaName, Timestamp date) {
		this.putTimeStamp(schemaName + "services_time_stamp", date);
	}

	protected Timestamp getServicesLastUpdatedTimeStamp(String schemaName) {
		return getLastUpdatedTimeStamp(schemaName + "services_time_stamp");
	}

	protected void setJarsTimeStamp(String schemaName, Timestamp date) {
		this.putTimeStamp(schemaName + "jars_time_stamp", date);
	}

	protected Timestamp getJarsLastUpdatedTimeStamp(String schemaName) {
		return getLastUpdatedTimeStamp(schemaName + "jars_time_stamp");
	}

	@SuppressWarnings("unchecked")
	protected List<AppVersion> getLoadedServiceIds(String schemaName) {
		return (List<AppVersion>) lastUpdatedAssets.get(schemaName + "service_id_store_key");
	}

	/**
	 * Changes nothing unless the object, its date and its jar list are all non-null.
	 */
	protected void saveJarsUpdatedTimeAndJarsInDb(String tenantIdentifier, TimerDataObject timerDataObject) {
		if (timerDataObject != null && timerDataObject.getDate() != null && timerDataObject.getJarIdsList() != null) {
			setJarsTimeStamp(tenantIdentifier, timerDataObject.getDate());
			lastUpdatedAssets.put(tenantIdentifier + "jar_id_store_key", timerDataObject.getJarIdsList());
		}
	}

	/**
	 * Writes the services timestamp first, then replaces the stored service list and asset map for
	 * this schema with the newly returned ones.
	 */
	protected void saveServiceUpdatedTimeAndServicesInDb(String schemaName, TimerDataObject timerDataObject) {
		if (timerDataObject != null && timerDataObject.getDate() != null) {
			setServicesTimeStamp(schemaName, timerDataObject.getDate());
			lastUpdatedAssets.remove(schemaName + "service_id_store_key");
			lastUpdatedAssets.remove(schemaName + "asset_id_store_key");
			lastUpdatedAssets.put(schemaName + "service_id_store_key",
					timerDataObject.getServicesList());
			Map<AppVersion, List<AssetManagerFactory.AssetType>> assetTypeListMap = timerDataObject.getAssetTypeMap();
			lastUpdatedAssets.put(schemaName + "asset_id_store_key", assetTypeListMap);
		}
	}

	@SuppressWarnings("unchecked")
	protected List<String> getLoadedJarIds(String schemaName) {
		return (List<String>) lastUpdatedAssets.get(schemaName + "jar_id_store_key");
	}

	@SuppressWarnings("unchecked")
	protected Map<AppVersion, List<AssetManagerFactory.AssetType>> getLoadedAssetIds(String schemaName) {
		return (Map<AppVersion, List<AssetManagerFactory.AssetType>>) lastUpdatedAssets
				.get(schemaName + "asset_id_store_key");
	}

	protected void saveAppConfigUpdatedTime(String tenantIdentifier, Timestamp updateTimestamp) {
		putTimeStamp(tenantIdentifier + "app_config_time_stamp", updateTimestamp);

	}

	protected Timestamp getAppConfigLastUpdatedTimeStamp(String tenantIdentifier) {
		return getLastUpdatedTimeStamp(tenantIdentifier + "app_config_time_stamp");
	}

	/**
	 * Packs the last stored services, asset map and services timestamp into a TimerDataObject with
	 * no jar list. On first use the timestamp is the Timestamp(-1) default and the lists are null.
	 */
	protected TimerDataObject getLoadedServiceIdsAndAssetTypes(String tenantIdentifier) {
		List<AppVersion> loadedServiceIds = getLoadedServiceIds(tenantIdentifier);
		Map<AppVersion, List<AssetManagerFactory.AssetType>> assetTypeMap = getLoadedAssetIds(tenantIdentifier);
		Timestamp servicesLastUpdatedTimeStamp = getServicesLastUpdatedTimeStamp(tenantIdentifier);
		return new TimerDataObject(null, loadedServiceIds, servicesLastUpdatedTimeStamp, assetTypeMap);
	}

	protected void setConfigServicesTimeStamp(String tenantIdentifier, Timestamp lastUpdatedTimestamp) {
		putTimeStamp(tenantIdentifier + "config_services_time_key", lastUpdatedTimestamp);
	}

	protected Timestamp getConfigServicesLastUpdatedTimeStamp(String tenantIdentifier) {
		return getLastUpdatedTimeStamp(tenantIdentifier + "config_services_time_key");
	}

	/**
	 * A null appCache skips everything, including clearing the cache. An Error clears the
	 * updated-services cache and is logged. An Exception is only logged and leaves that cache as
	 * it was.
	 */
	protected void initializeAdapterAndClearDataAdapterCache(AppCache appCache, DataAdapterCache dataAdapterCache) {
		if (appCache != null) {
			try {
				DataAdapterUtil.performAdapterIntialization(appCache, dataAdapterCache);
				dataAdapterCache.clearUpdatedServicesCache();
			} catch (Error error) {
				dataAdapterCache.clearUpdatedServicesCache();
				LOGGER.error("Unexpected error while initializing adapter", error);
			} catch (Exception e) {
				LOGGER.error("Unexpected error while initializing adapter", e);
			}
		}
	}

}
