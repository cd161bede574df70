/*
 * Serves tenant beans from a Guava loading cache that MTWritableTenantEnvManager injects, so a
 * lookup of an unknown tenant triggers the writer's loader. Tenant identifiers come from the first
 * label of a server name.
 */
package com.solvavo.middleware.tenant.impl;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.healthcheck.HealthCheckUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

public class MTReadableTenantEnvManager extends AbstractReadableTenantEnvManager<AppCache> {

    private LoadingCache<String, TenantBean<AppCache>> tenantEnvLRUCache;

    /**
     * Package-private and must be called before any other method, or they fail on a null cache.
     */
    void setCache(LoadingCache<String, TenantBean<AppCache>> tenantEnvLRUCache) {
        this.tenantEnvLRUCache = tenantEnvLRUCache;
    }

    @Override
    public Set<String> getActiveTenants() {
        // A live view of the tenants currently cached, not a copy; it shrinks as entries are
        // evicted.
        return tenantEnvLRUCache.asMap().keySet();
    }

    @Override
    public TenantBean<AppCache> getTenantBean(String key) throws TenantException {
        try {
            return tenantEnvLRUCache.get(key);
        } catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
            TenantException.throwTenantException(key, e);
        }
        // Reached only if throwTenantException returns instead of throwing.
        return null;
    }

    @Override
    public String getTenantIdentifierFromServerName(String serverName) {
        // For example, "acme.host.net" gives "acme". A name with no dot, or a null name, gives
        // null.
        return StringUtils.contains(serverName, '.') ? serverName.substring(0, serverName.indexOf('.')) : null;
    }

    @Override
    public String getHealthCheck(CacheDirector cacheDirector) {
        // No tenant bean is passed, since this manager has no single tenant to report on.
        return (new HealthCheckUtils()).getHealthCheck(null, cacheDirector);
    }
}
