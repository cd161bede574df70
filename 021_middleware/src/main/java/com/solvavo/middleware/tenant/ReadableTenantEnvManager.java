/*
 * Read-only view of tenant environments: it looks up a tenant bean by identifier for a Cacheable
 * type, lists active tenants, resolves a tenant identifier from a server name and reports cache
 * health.
 */
package com.solvavo.middleware.tenant;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.Cacheable;

import java.util.Set;

public interface ReadableTenantEnvManager {

    <T extends Cacheable> TenantBean<T> getTenantBean(String identifier, Class<T> clazz) throws TenantException;

    Set<String> getActiveTenants();

    String getTenantIdentifierFromServerName(String serverName);

    /**
     * Defaults the bean type to AppCache.
     */
    default TenantBean<AppCache> getTenantBean(String identifier) throws TenantException{
        return getTenantBean(identifier, AppCache.class);
    }

    /** get server health check data for requested cache
     */
    String getHealthCheck(CacheDirector cacheDirector);
}
