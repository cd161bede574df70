package com.solvavo.middleware.tenant.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.tenant.TenantBean;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for reading from DB and updating the cache.
 * <p>This will be used in the Single Tenant environment
 */
public class STWritableTenantEnvManager extends AbstractWritableTenantEnvManager<AppCache, STReadableTenantEnvManager> {

    /*
     * TenantCache Map will have only one key which will be Environment GUID.
     */
    private final Map<String, TenantBean<AppCache>> tenantCache = Collections.synchronizedMap(new HashMap<String, TenantBean<AppCache>>());

    public STWritableTenantEnvManager(EnvironmentService dbService) {
        super(dbService, new STReadableTenantEnvManager());
        getReadableTenantEnvManager().setCache(tenantCache);
    }

    @Override
    public void initialize() throws TenantException {
        // Loads the single environment at startup; the reader's calls fail until this has run.
        loadTenantBean(null);
    }

    @Override
    public void loadIntoCache(String tenantIdentifier, AppVersion appVersion, CacheUpdateHandler tenantHandler)
            throws SQLException, TenantException {
        // The identifier and version are ignored; the one stored environment always gets updated.
        final String envGuid = tenantCache.keySet().iterator().next();
        tenantHandler.updateCache(envGuid);
    }

    @Override
    public TenantBean<AppCache> loadTenantBean(String tenantIdentifier) throws TenantException {
        // No identifier is passed, so the argument to this method is never used.
        final Map<String, String> envConfigProps = multiTenantDBService.getEnvironmentDetails();
        final TenantBean<AppCache> tenantBeanWithChangedEnv = new STTenantBeanBuilder<AppCache>().with(envConfigProps)
                .with(new KonyAppCache()).build();
        // Keyed by environment id; a missing id stores the bean under a null key. Other entries are
        // dropped only after the new one is stored, so readers never see an empty cache.
        final String envId = envConfigProps.get(EnvironmentProperties.ENVIRONMENT_ID.name());
        tenantCache.put(envId, tenantBeanWithChangedEnv);
        tenantCache.keySet().retainAll(Collections.singleton(envId));
        return tenantBeanWithChangedEnv;
    }

    @Override
    public void removeTenant(String tenantIdentifier) {
    }

}
