package com.solvavo.middleware.tenant;

import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.Cacheable;

import java.util.Set;

public interface ReadableTenantEnvManager {

	<T extends Cacheable> TenantBean<T> getTenantBean(String tenantKey, Class<T> type) throws TenantException;

	/**
	 * Identifiers of tenants currently treated as active.
	 */
	Set<String> getActiveTenants();

	String getTenantIdentifierFromServerName(String serverName);

	/**
	 * Shorthand for lookups whose cached type is AppCache.
	 */
	public default TenantBean<AppCache> getTenantBean(String tenantKey) throws TenantException{
		return getTenantBean(tenantKey, AppCache.class);
	}
}
