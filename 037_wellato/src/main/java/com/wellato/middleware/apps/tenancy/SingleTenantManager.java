/*
 * Tenant manager for single-tenant mode. initialize builds the one tenant bean from the
 * environment details and stores it in tenantCache under the environment GUID.
 * getTenantIdentifierFromServerName ignores the server name and returns that GUID, and
 * getTenantBean looks the bean up by it, so a caller that chains the two reaches the same bean for
 * every request.
 */
package com.wellato.middleware.apps.tenancy;

import com.wellato.middleware.apps.service.EnvironmentService;
import com.wellato.middleware.apps.service.EnvironmentServiceImpl;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.tenant.impl.TenantConfigBean;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SingleTenantManager implements ReadableTenantEnvManager<AppConfigCache>, WritableTenantEnvManager<AppConfigCache> {

	private static final Logger LOGGER = Logger.getLogger(SingleTenantManager.class.getName());
	private EnvironmentService environmentService = new EnvironmentServiceImpl();
	/**
	 * Keyed by environment GUID. After initialize it holds one entry, and a later loadTenantBean
	 * that yields the same GUID replaces that entry.
	 */
	private Map<String, TenantBean<AppConfigCache>> tenantCache = new HashMap<>();

	@Override
	public void initialize() throws TenantException {
		loadTenantBean(null, AppConfigCache.class);
	}

	@Override
	public void loadIntoCache(String tenantIdentifier, AppVersion appVersion, CacheUpdateHandler tenantHandler)
			throws SQLException {
		// not required
	}

	@Override
	public <T extends Cacheable> TenantBean<T> loadTenantBean(String tenantIdentifier, Class<T> clazz) {
		// tenantIdentifier is ignored. In single-tenant mode getEnvironmentDetails() reads the
		// environment with a null identifier, and the schema name given to TenantConfigBean is
		// null. If ENVIRONMENT_ID is absent, the GUID is null, which HashMap accepts as a key.
		Map<String, String> envConfigProps = environmentService.getEnvironmentDetails();
		String envGuid = envConfigProps.get(EnvironmentProperties.ENVIRONMENT_ID.name());
		AppConfigCache appCache = new AppConfigCache();
		TenantBean<AppConfigCache> tenantBeanWithChangedEnv = new TenantBeanImpl(
				new TenantConfigBean(envGuid, null, envConfigProps), appCache);
		tenantCache.put(envGuid, tenantBeanWithChangedEnv);
		return (TenantBean<T>) tenantBeanWithChangedEnv;
	}

	@Override
	public void removeTenant(String tenantIdentifier) {
		// cache not required
	}

	@Override
	public ReadableTenantEnvManager getReadableTenantEnvManager() {
		return this;
	}

	@Override
	public <T extends Cacheable> TenantBean<T> getTenantBean(String tenantIdentifier, Class<T> clazz) {
		LOGGER.debug(String.format("Getting tenant bean with identifier : [%s]", tenantIdentifier));
		// Returns null for any identifier other than the stored GUID, including every call made
		// before initialize has run.
		return (TenantBean<T>) tenantCache.get(tenantIdentifier);
	}

	@Override
	public Set<String> getActiveTenants() {
		return null;
	}

	@Override
	public String getTenantIdentifierFromServerName(String serverName) {
		Iterator<String> iterator = tenantCache.keySet().iterator();
		return iterator.hasNext() ? iterator.next() : null;
	}
}
