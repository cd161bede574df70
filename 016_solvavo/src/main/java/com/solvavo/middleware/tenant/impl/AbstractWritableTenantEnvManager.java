/*
 * Gives writable tenant managers the environment service they load tenant data from and the
 * readable manager that serves what they load. Subclasses implement loadTenantBean(key). The typed
 * overload checks the requested class and then returns that same bean.
 */
package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;

public abstract class AbstractWritableTenantEnvManager<TCache extends Cacheable, TMgr extends ReadableTenantEnvManager<TCache>> implements WritableTenantEnvManager<TCache> {

    /**
     * Set once in the constructor; subclasses reach it through getReadableTenantEnvManager to hand
     * it their cache.
     */
    private TMgr readableTenantEnvManager;
    protected EnvironmentService multiTenantDBService;

    public AbstractWritableTenantEnvManager(EnvironmentService dbService, TMgr tenantEnvManager) {
        this.multiTenantDBService = dbService;
        this.readableTenantEnvManager = tenantEnvManager;
    }

    public TMgr getReadableTenantEnvManager() {
        return readableTenantEnvManager;
    }

    /**
     * The beans these managers build hold an AppCache.
     */
    @Override
    public abstract TenantBean<AppCache> loadTenantBean(String tenantKey) throws TenantException;

    /**
     * Loads the AppCache bean; a bean class that an AppCache cannot stand for is refused.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Cacheable> TenantBean<T> loadTenantBean(String tenantKey, Class<T> beanClass)
            throws TenantException {
        // isAssignableFrom accepts AppCache.class itself or any supertype such as Cacheable.class.
        // A subclass of AppCache is refused with IllegalArgumentException.
        if (!beanClass.isAssignableFrom(AppCache.class)) {
            throw new IllegalArgumentException("Tenant beans here hold an AppCache, not " + beanClass.getName());
        }
        // The detour through a wildcard type lets the AppCache bean be cast to the caller's type
        // parameter, which the check above has shown AppCache can stand for.
        return (TenantBean<T>) (TenantBean<?>) loadTenantBean(tenantKey);
    }

}
