package com.solvavo.middleware.tenant;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.healthcheck.HealthCheckUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.Cacheable;

import java.util.Set;

public interface ReadableTenantEnvManager<C extends Cacheable> {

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

	/**
	 * Health details of the server; managers that hold a single tenant override this to add
	 * that tenant's apps.
	 */
	default String getHealthCheck(CacheDirector cacheDirector) {
		return new HealthCheckUtils().getHealthCheck(null, cacheDirector);
	}
}
