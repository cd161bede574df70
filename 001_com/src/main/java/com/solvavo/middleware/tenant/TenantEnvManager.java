package com.solvavo.middleware.tenant;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.devicedb.TenantException;

import java.sql.SQLException;
import java.util.Set;

/**
 * The tenant manager will be responsible for tenant specific operations like
 * tenant registry,tenant config caching at startup time
 */
public interface TenantEnvManager {

    /**
     * This method will load the AppCache for the given tenant and loads into tenant bean cache
     * @param tenantIdentifier
     * @param appVersion
     * @param cacheUpdateHandler
     * @throws SQLException
     * @throws TenantException
     */
    void loadIntoCache(String tenantIdentifier,AppVersion appVersion,CacheUpdateHandler cacheUpdateHandler) throws SQLException, TenantException;

    /**
     * This method will return the tenant bean for the given key
     * @param tenantIdentifier
     * @return
     * @throws TenantException
     */
    TenantBean getTenantBean(String tenantIdentifier) throws TenantException;

    /**
     * This method will return the active tenant keys
     * @return
     */
    Set<String> getActiveTenants();

    /**
     * This method will load the tenant details from tenant env table and cache it
     * @param tenantIdentifier
     * @return
     * @throws TenantException
     */
    TenantBean loadTenantBean(String tenantIdentifier) throws TenantException;

    /**
     * initialize tenant env
     */
    void initialize();

}
