/*
 * Read-side tenant lookups: a tenant's bean by identifier, the active identifiers, and the
 * identifier behind a server name.
 */
package com.solvavo.middleware.tenant;

import com.solvavo.middleware.devicedb.TenantException;

import java.util.Set;

public interface ReadableTenantEnvManager {

	public TenantBean getTenantBean(String tenantIdentifier) throws TenantException ;
	public Set<String> getActiveTenants();
	public String getTenantIdentifierFromServerName(String serverName);
}
