/*
 * Tenant manager for multi-tenant mode that keeps no tenant state. Every getTenantBean call reads
 * the tenant's environment details from the database and builds a new TenantBeanImpl with its own
 * AppConfigCache. The tenant identifier is taken from the first label of the server name.
 */
package com.wellato.middleware.apps.tenancy;

import com.wellato.middleware.apps.service.EnvironmentServiceImpl;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.tenant.impl.TenantConfigBean;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MultiTenantManager implements ReadableTenantEnvManager<AppConfigCache>, WritableTenantEnvManager<AppConfigCache> {
	private final EnvironmentServiceImpl tenantDBServiceBean = new EnvironmentServiceImpl();
	private static final Logger LOGGER = Logger.getLogger(MultiTenantManager.class.getName());

	@Override
	public void initialize() {
		// no need to initialize as will be fetched from DB when required
	}

	@Override
	public void loadIntoCache(String tenantIdentifier, AppVersion appVersion, CacheUpdateHandler tenantHandler) {
		// cache is not required in multi tenant
	}

	@Override
	public <T extends Cacheable> TenantBean<T> loadTenantBean(String tenantIdentifier, Class<T> clazz) {
		// Environment rows merged with this tenant's own rows. The same map supplies the
		// environment GUID and the schema name for the TenantConfigBean, and either is null when
		// its key is absent.
		Map<String, String> envConfigProps = tenantDBServiceBean.getEnvironmentDetails(tenantIdentifier);
		String envGuid = envConfigProps.get(EnvironmentProperties.ENVIRONMENT_ID.name());
		LOGGER.debug("Tenant found with environment guid - " + envGuid);
		String schemaName = envConfigProps.get("schema_name");
		AppConfigCache appCache = new AppConfigCache();
		TenantBean<AppConfigCache> tenantBeanWithChangedEnv = new TenantBeanImpl(
				new TenantConfigBean(envGuid, schemaName, envConfigProps), appCache);
		return (TenantBean<T>) tenantBeanWithChangedEnv;
	}

	@Override
	public void removeTenant(String tenantIdentifier) {
		// not required as no cache
	}

	@Override
	public ReadableTenantEnvManager getReadableTenantEnvManager() {
		return this;
	}

	@Override
	public <T extends Cacheable> TenantBean<T> getTenantBean(String tenantIdentifier, Class<T> clazz) {
		return loadTenantBean(tenantIdentifier, clazz);
	}

	@Override
	public Set<String> getActiveTenants() {
		return null;
	}

	@Override
	public String getTenantIdentifierFromServerName(String serverName) {
		// Takes the text before the first dot: tenant1.apps.host gives tenant1. A null name, or
		// one without a dot, gives null. A name that starts with a dot gives an empty string.
		return StringUtils.contains(serverName, '.') ? serverName.substring(0, serverName.indexOf('.')) : null;
	}
}
