package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;

/**
 * The readable aspect of Tenant management. This class is responsible for reading the tenant "from" the cache.
 * 
 * @param <T> the type of {@link Cacheable} whose details will be stored in this cache.
 */
public abstract class AbstractReadableTenantEnvManager<T extends Cacheable> implements ReadableTenantEnvManager<T> {

    /**
     * The beans these managers hold carry an AppCache.
     */
    @Override
    public abstract TenantBean<AppCache> getTenantBean(String tenantKey) throws TenantException;

    /**
     * Returns the AppCache bean; a cache type that an AppCache cannot stand for is refused.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <B extends Cacheable> TenantBean<B> getTenantBean(String tenantKey, Class<B> type) throws TenantException {
        if (!type.isAssignableFrom(AppCache.class)) {
            throw new IllegalArgumentException("Tenant beans here hold an AppCache, not " + type.getName());
        }
        return (TenantBean<B>) (TenantBean<?>) getTenantBean(tenantKey);
    }
}
