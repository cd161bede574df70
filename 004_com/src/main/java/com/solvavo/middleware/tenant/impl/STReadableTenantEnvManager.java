/*
 * Serves tenant lookups from a map injected through setCache, which must be called before any
 * other method because the field is otherwise null. The server name is ignored: the map's first
 * key is taken as the tenant, and the health check reports on that tenant's bean.
 */
package com.solvavo.middleware.tenant.impl;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.healthcheck.HealthCheckUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantException;

import java.util.Map;
import java.util.Set;

public class STReadableTenantEnvManager extends AbstractReadableTenantEnvManager<AppCache> {

    private static final Logger LOGGER = Logger.getLogger(STReadableTenantEnvManager.class);

    private Map<String, TenantBean<AppCache>> tenantCache;

    void setCache(Map<String, TenantBean<AppCache>> tenantAppCache) {
        this.tenantCache = tenantAppCache;
    }

    @Override
    public Set<String> getActiveTenants() {
        return this.tenantCache.keySet();
    }

    @Override
    public TenantBean<AppCache> getTenantBean(String tenantIdentifier) throws TenantException {
        return this.tenantCache.get(tenantIdentifier);
    }

    @Override
    public String getTenantIdentifierFromServerName(String serverName) {
        // Returns whichever key the map's iterator yields first, which is the tenant when the map
        // holds only one. An empty map throws NoSuchElementException.
        return this.tenantCache.keySet().iterator().next();
    }
    
    @Override
    public String getHealthCheck(CacheDirector cacheDirector) {
        // A TenantException during lookup is logged and null is returned instead of a health
        // report.
        try {
            return new HealthCheckUtils().getHealthCheck(getTenantBean(getTenantIdentifierFromServerName(null)),
                    cacheDirector);
        } catch (TenantException e) {
            LOGGER.E().errorLog(Logger.T, "getHealthCheck - Tenant not found", e);
        }
        return null;
    }
}
