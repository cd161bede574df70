package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.Map;
import java.util.Set;

/**
 * Single-tenancy implementation for {@link ReadableTenantEnvManager} which
 * can be used for retrieving tenant bean from cache.
 */
public class STReadableTenantEnvManager implements ReadableTenantEnvManager {

	private Map<String, TenantBean> tenantCache;

	void setCache(Map<String, TenantBean> cache) {
		this.tenantCache = cache;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getActiveTenants() {
		// The same map the writable manager fills, so this view changes whenever that manager
		// reloads.
		return this.tenantCache.keySet();
	}

	/** {@inheritDoc} */
	@Override
	public TenantBean getTenantBean(String tenatIdentifier) {
		return this.tenantCache.get(tenatIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public String getTenantIdentifierFromServerName(String serverName) {
		// The server name is ignored; the single cached key is returned, and an empty cache throws
		// NoSuchElementException.
		return this.tenantCache.keySet().iterator().next();
	}

}
