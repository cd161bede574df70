/*
 * Single-tenant reader over a plain map that STWritableTenantEnvManager injects and refills with
 * one entry keyed by environment id. The server name is ignored: the single key is always the
 * tenant identifier. Health checks use that tenant's bean.
 */
package com.solvavo.middleware.tenant.impl;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.healthcheck.HealthCheckUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The readable aspect of Tenant management in a single tenant environment
 */
public class STReadableTenantEnvManager extends AbstractReadableTenantEnvManager<AppCache> {
    
    private static final Logger LOGGER = LogManager.getLogger(STReadableTenantEnvManager.class);

    private Map<String, TenantBean<AppCache>> tenantCache;

    /**
     * Package-private and must be called before the other methods, or they fail on a null map.
     */
    void setCache(Map<String, TenantBean<AppCache>> tenantCache) {
        this.tenantCache = tenantCache;
    }

    @Override
    public Set<String> getActiveTenants() {
        return tenantCache.keySet();
    }

    @Override
    public TenantBean<AppCache> getTenantBean(String key) throws TenantException {
        // No loading happens here: an unknown key simply gives null.
        return tenantCache.get(key);
    }

    @Override
    public String getTenantIdentifierFromServerName(String serverName) {
        // Returns the map's first key whatever serverName is. With an empty map this throws
        // NoSuchElementException.
        return tenantCache.keySet().iterator().next();
    }

    @Override
    public String getHealthCheck(CacheDirector cacheDirector) {
        try {
            return (new HealthCheckUtils()).getHealthCheck(getTenantBean(getTenantIdentifierFromServerName(null)),
                    cacheDirector);
        } catch (TenantException ex) {
            // A TenantException is logged and turned into a null result.
            LOGGER.error("getHealthCheck - Tenant not found", ex);
            return null;
        }
    }
}
