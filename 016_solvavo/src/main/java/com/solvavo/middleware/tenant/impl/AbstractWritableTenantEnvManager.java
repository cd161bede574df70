package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;

/**
 * Pairs the writer with the reader that serves lookups; subclasses give the reader access to the
 * cache the writer fills.
 */
public abstract class AbstractWritableTenantEnvManager<TCache extends Cacheable, TMgr extends ReadableTenantEnvManager<TCache>> implements WritableTenantEnvManager<TCache> {

    private TMgr readableTenantEnvManager;
    protected EnvironmentService multiTenantDBService;

    public AbstractWritableTenantEnvManager(EnvironmentService dbService, TMgr tenantEnvManager) {
        this.multiTenantDBService = dbService;
        this.readableTenantEnvManager = tenantEnvManager;
    }

    /**
     * Subclass constructors cast this to their own reader type to hand it the shared cache.
     */
    public TMgr getReadableTenantEnvManager() {
        return readableTenantEnvManager;
    }

}
