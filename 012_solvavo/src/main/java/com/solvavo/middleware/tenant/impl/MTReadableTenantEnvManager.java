package com.solvavo.middleware.tenant.impl;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Multi-tenancy implementation for {@link ReadableTenantEnvManager} can be used
 * for retrieving tenant bean from cache.
 */
public class MTReadableTenantEnvManager implements ReadableTenantEnvManager {

	private static final Logger LOGGER = Logger.getLogger(MTReadableTenantEnvManager.class);

	// tenant environment cache
	private LoadingCache<String, TenantBean> tenantEnvLRUCache;

	/**
	 * Package-private so only the writable manager can hand over its cache; until then every read
	 * throws a NullPointerException.
	 */
	void setCache(LoadingCache<String, TenantBean> cache) {
		this.tenantEnvLRUCache = cache;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getActiveTenants() {

		// A live view of the cache keys, so evicted tenants disappear from it and it may change
		// while a caller iterates.
		return this.tenantEnvLRUCache.asMap().keySet();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TenantBean getTenantBean(String tenatIdentifier) throws TenantException {

		try {
			// A miss loads the tenant through the cache loader; a loader returning null raises
			// InvalidCacheLoadException, caught below.
			return this.tenantEnvLRUCache.get(tenatIdentifier);
		} catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
			LOGGER.error("Tenant not found with the tenant key : " + tenatIdentifier, e);
			TenantException.throwTenantException(tenatIdentifier, e);
		}

		// Reached only if throwTenantException returns without throwing.
		return null;
	}

	/**
	 * Fetches the tenant identifier token from given server name by splitting
	 * the first value in dot(.) separated value.
	 * 
	 * @return the subdomain name from the server name
	 */
	@Override
	public String getTenantIdentifierFromServerName(String serverName) {
		// Everything before the first dot, e.g. "acme.example.com" gives "acme"; a name without a
		// dot, or null, gives null.
		return StringUtils.contains(serverName, '.') ? serverName.substring(0, serverName.indexOf('.')) : null;
	}
}
