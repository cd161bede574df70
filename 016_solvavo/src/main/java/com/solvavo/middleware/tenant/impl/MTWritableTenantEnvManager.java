/*
 * Keeps multi-tenant environment state in a size-bounded LRU cache of tenant beans, each built on
 * first use from the tenant's environment details and holding its own app cache. The constructor
 * gives this same cache to the readable manager, so reads and writes see the same entries. On a
 * version change, loadIntoCache loads the tenant if needed, refreshes a tracked service version,
 * then tells the handler by environment id whether to update. Removing a tenant only drops its
 * cache entry.
 */
package com.solvavo.middleware.tenant.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.TenantProperties;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.tenant.TenantBean;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The writable aspect of Tenant management. This class is responsible for reading from the database and updating the cache.
 * <p>This will be used in a multi tenant environment
 */
public class MTWritableTenantEnvManager extends AbstractWritableTenantEnvManager<AppCache, MTReadableTenantEnvManager> {

    /**
     * Must stay declared above the cache field: field initializers run in order, and the cache
     * reads this value when it is built.
     */
    private final int lruLimit = ((Integer) TenantProperties.TENANT_LRU_CACHE_EVICTION_LIMIT.getFromConfig()).intValue();

    private final LoadingCache<String, TenantBean<AppCache>> tenantEnvLRUCache =
            CacheBuilder.newBuilder().maximumSize(lruLimit).build(new CacheLoader<String, TenantBean<AppCache>>() {

                @Override
                public TenantBean<AppCache> load(String key) throws Exception {
                    // Runs only on a cache miss; anything thrown here reaches callers of get as an
                    // ExecutionException.
                    final Map<String, String> envConfigProps = multiTenantDBService.getEnvironmentDetails(key);
                    return new MTTenantBeanBuilder<AppCache>().with(envConfigProps)
                            .with(new MultiTenantAppCache(envConfigProps.get("schema_name"),
                                    envConfigProps.get(EnvironmentProperties.ENVIRONMENT_ID.name())))
                            .build();
                }
            });

    public MTWritableTenantEnvManager(EnvironmentService dBService) {
        super(dBService, new MTReadableTenantEnvManager());
        // Field initializers have already run by this point, so the cache handed over is the built
        // one.
        getReadableTenantEnvManager().setCache(tenantEnvLRUCache);
    }

    @Override
    public void initialize() {
    }

    @Override
    public TenantBean<AppCache> loadTenantBean(String tenantIdentifier) throws TenantException {
        final Map<String, String> envConfigProps = multiTenantDBService.getEnvironmentDetails(tenantIdentifier);
        // Builds a bean without an app cache and does not store it in the LRU cache.
        return new MTTenantBeanBuilder<AppCache>().with(envConfigProps).build();
    }

    @Override
    public void loadIntoCache(String tenantIdentifier, AppVersion appVersion, CacheUpdateHandler tenantHandler)
            throws TenantException, SQLException {
        try {
            final TenantBean<AppCache> tenantBean = tenantEnvLRUCache.get(tenantIdentifier);
            final AppCache appCache = tenantBean.getAppCache();
            // Only an app id the cache already tracks gets its version replaced; unknown ids are
            // skipped.
            if (appCache.getServiceVersionCache().contains(appVersion.getAppId())) {
                appCache.getServiceVersionCache().putVersion(appVersion);
            }
            final String envGuid = tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
            if (appCache.getAllKeys().contains(appVersion)) {
                tenantHandler.updateCache(envGuid);
            } else {
                tenantHandler.doNotUpdate(envGuid);
            }
        } catch (ExecutionException e) {
            // Rewraps a loader failure with the tenant identifier.
            TenantException.throwTenantException(tenantIdentifier, e);
        }
    }

    @Override
    public void removeTenant(String tenantIdentifier) {
        tenantEnvLRUCache.invalidate(tenantIdentifier);
    }

}
