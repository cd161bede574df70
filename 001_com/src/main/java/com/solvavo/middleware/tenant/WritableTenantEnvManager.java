/*
 * Write-side tenant management: initializing, loading a tenant bean, loading an app version into
 * cache with a CacheUpdateHandler callback, and removing tenants. It also exposes the read-side
 * manager for lookups.
 */
package com.solvavo.middleware.tenant;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.devicedb.TenantException;

import java.sql.SQLException;

public interface WritableTenantEnvManager {

	public void initialize() throws TenantException ;
	public void loadIntoCache(String tenantIdentifier,AppVersion appVersion, CacheUpdateHandler cacheUpdateHandler) throws SQLException,TenantException;
	public TenantBean loadTenantBean(String tenantIdentifier) throws TenantException;
	public void removeTenant(String tenantId);
	public ReadableTenantEnvManager getReadableTenantEnvManager();
}
