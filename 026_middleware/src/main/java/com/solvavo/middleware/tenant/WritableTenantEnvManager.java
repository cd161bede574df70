/*
 * Sets out the write side of tenant management: initialization, loading tenants and app versions
 * into cache, and removing tenants. getReadableTenantEnvManager returns the read-side manager for
 * the same cache type.
 */
package com.solvavo.middleware.tenant;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.Cacheable;

import java.sql.SQLException;

public interface WritableTenantEnvManager<C extends Cacheable> {

	void initialize() throws TenantException;

	void loadIntoCache(String tenantKey, AppVersion appVersion, CacheUpdateHandler cacheUpdateHandler)
			throws TenantException, SQLException;

	<T extends Cacheable> TenantBean<T> loadTenantBean(String tenantKey, Class<T> beanClass)
			throws TenantException;

	void removeTenant(String tenantKey);

	ReadableTenantEnvManager<C> getReadableTenantEnvManager();
	
	/**
	 * This overload fixes the bean's cache type to AppCache by delegating to the generic
	 * loadTenantBean.
	 */
	public default TenantBean<AppCache> loadTenantBean(String tenantKey) throws TenantException{
		return loadTenantBean(tenantKey, AppCache.class);
	}

}
