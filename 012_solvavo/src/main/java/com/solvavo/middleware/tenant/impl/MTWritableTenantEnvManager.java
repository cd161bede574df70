/*
 * Keeps tenant beans in a Guava LoadingCache keyed by tenant identifier and capped at a
 * configurable size (200 by default). A miss fetches the environment details from the inherited
 * database service and builds the bean with MTTenantBeanBuilder, so tenants load lazily on first
 * lookup. The constructor passes this same cache to the readable manager, so reads there and
 * writes here see one set of entries. loadTenantBean builds a bean without storing it, while
 * loadIntoCache and removeTenant work on the cached entries.
 */
package com.solvavo.middleware.tenant.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantBeanBuilder;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

/**
 * Multi-tenancy implementation of {@link AbstractWritableTenantEnvManager}.
 * This implementation adds the environment identifier and built
 * {@link TenantBeanImpl} as value into the cache.
 * 
 */
public class MTWritableTenantEnvManager extends AbstractWritableTenantEnvManager<MTReadableTenantEnvManager> {

	private static final Logger LOGGER = Logger.getLogger(MTWritableTenantEnvManager.class);

	// number of limit to hold the environment to cache
	private final long lruLimit = ConfigUtility.getLongProperty("KONY_SERVER_TENANT_LRU_CACHE_EVICTION_LIMIT",
			200L);

	// cache to hold the tenant environmentID as key and tenant bean as value
	private LoadingCache<String, TenantBean> tenantEnvLRUCache = CacheBuilder.newBuilder()
			.maximumSize(this.lruLimit)
			.build(new CacheLoader<String, TenantBean>() {
				/** {@inheritDoc} */
				@Override
				public TenantBean load(String key) throws Exception {
					// Checked exceptions from the fetch or from build() reach callers of get()
					// wrapped in ExecutionException.
					TenantBeanBuilder tenantBuilder = new MTTenantBeanBuilder(
							MTWritableTenantEnvManager.this.multiTenantDBService.getEnvironmentDetails(key));
					return tenantBuilder.build();
				}
			});

	/**
	 * Field initialisers run once super(...) returns and before the next line, so the cache
	 * already exists when the readable manager receives it.
	 */
	public MTWritableTenantEnvManager(EnvironmentService dBService) {
		super(dBService, new MTReadableTenantEnvManager());
		((MTReadableTenantEnvManager) getReadableTenantEnvManager()).setCache(tenantEnvLRUCache);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TenantBean loadTenantBean(String tenatIdentifier) throws TenantException {

		// Each call queries the database and returns a new bean; the cache is left unchanged.
		Map<String, String> envConfigProps = this.multiTenantDBService.getEnvironmentDetails(tenatIdentifier);

		TenantBean tenantBean;
		MTTenantBeanBuilder builder = new MTTenantBeanBuilder(envConfigProps);
		tenantBean = builder.build();
		return tenantBean;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadIntoCache(String tenatIdentifier, AppVersion appVersion,
			CacheUpdateHandler cacheUpdateHandler) throws TenantException, SQLException {

		TenantBean tenantBean;
		try {
			tenantBean = this.tenantEnvLRUCache.get(tenatIdentifier);
			AppCache appCache = tenantBean.getAppCahce();
			// Only an app version this tenant already holds in its app cache triggers an update,
			// using the tenant's environment ID; contains() does not load a missing version.
			if (appCache.getAllKeys().contains(appVersion)) {
				String envGuid = tenantBean.getEnvProperty(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name());
				cacheUpdateHandler.updateCache(envGuid);
			} else {
				cacheUpdateHandler.doNotUpdate();
			}
		} catch (ExecutionException e) {
			LOGGER.error("Exception while getting tenant bean with identifier : " + tenatIdentifier, e);
			TenantException.throwTenantException("13011", e);
		}
	}

	@Override
	public void initialize() {
	}

	/**
	 * removes the tenant from LRUCache.
	 */
	@Override
	public void removeTenant(String tenatIdentifier) {

		this.tenantEnvLRUCache.invalidate(tenatIdentifier);
	}

}
