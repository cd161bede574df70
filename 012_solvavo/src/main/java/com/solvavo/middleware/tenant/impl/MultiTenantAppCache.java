/*
 * Caches one tenant's application metadata in a Guava LoadingCache keyed by AppVersion and capped
 * at a configurable size (5 by default). A miss asks the environment service to read the metadata
 * from the database for this cache's schema name and environment GUID, passing the cache itself
 * along. One constructor builds that service from the current environment's config bean; the other
 * accepts a ready service.
 */
package com.solvavo.middleware.tenant.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.registry.impl.AbstractAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.service.EnvironmentServiceImpl;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

/**
 * Multi-tenancy implementation of {@link AbstractAppCache} to load and cache
 * the application metadata.
 */
public class MultiTenantAppCache extends AbstractAppCache {

	private static final Logger LOGGER = Logger.getLogger(MultiTenantAppCache.class);

	// schema name of the tenant in the platform database.
	private String schemaName;
	// environment GUID of the tenant
	private String envGuid;
	// environment service that holds the database operations.
	private EnvironmentService environmentService;
	// Limit value of the LRUCache
	private long LRULimit = ConfigUtility.getLongProperty("KONY_SERVER_APP_LRU_CACHE_EVICTION_LIMIT", 5L);
	// the cache which holds the app version as key and Application metadata.
	private final LoadingCache<AppVersion, ApplicationMetadata> konyLRUAppCache = CacheBuilder.newBuilder()
			.maximumSize(this.LRULimit)
			.build(new CacheLoader<AppVersion, ApplicationMetadata>() {
				/** {@inheritDoc} */
				@Override
				public ApplicationMetadata load(AppVersion appVersion) throws Exception {
					// The loader reads these fields at load time, after the constructor has
					// assigned them, even though the cache itself is built by a field initialiser.
					return environmentService.fetchAppMetadataFromDatabase(appVersion, schemaName, envGuid,
							MultiTenantAppCache.this);
				}
			});

	public MultiTenantAppCache(String schemaName, String envGuid) {
		this.schemaName = schemaName;
		this.envGuid = envGuid;
		this.environmentService = new EnvironmentServiceImpl(EnvironmentFactory.getEnvironment().getEnvConfigBean());
	}

	public MultiTenantAppCache(String schemaName, String envGuid, EnvironmentService environmentService) {
		this.schemaName = schemaName;
		this.envGuid = envGuid;
		this.environmentService = environmentService;
	}

	/** {@inheritDoc} */
	@Override
	public ApplicationMetadata getAppMetadata(AppVersion appversion) {
		// A loader that returns null surfaces as InvalidCacheLoadException, and a checked failure
		// as ExecutionException; both are logged and turn into a null result.
		try {
			return this.konyLRUAppCache.get(appversion);
		} catch (ExecutionException e) {
			LOGGER.error("Exception while getting the app cahe with app version : " + appversion, e);
		} catch (CacheLoader.InvalidCacheLoadException ice) {
			LOGGER.error("No app metadata found for the app version : " + appversion, ice);
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void addAppMetadata(AppVersion appversion, ApplicationMetadata appMetadata) {

		// Replaces any entry for the same version; once the limit is exceeded, the cache evicts
		// another entry.
		this.konyLRUAppCache.put(appversion, appMetadata);
	}

	/** {@inheritDoc} */
	@Override
	public Set<AppVersion> getAllKeys() {

		// A live view: later loads, puts and evictions show up in it, and checking membership
		// never triggers a load.
		return this.konyLRUAppCache.asMap().keySet();
	}

	/** {@inheritDoc} */
	@Override
	public void remove(AppVersion appversion) {

		this.konyLRUAppCache.invalidate(appversion);
	}

}
