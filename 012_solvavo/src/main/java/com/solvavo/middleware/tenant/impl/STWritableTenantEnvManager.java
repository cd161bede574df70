package com.solvavo.middleware.tenant.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.tenant.TenantBean;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Single-tenancy implementation of {@link AbstractWritableTenantEnvManager}.
 * This implementation holds a single tenant bean keyed by the environment
 * identifier.
 * 
 */
public class STWritableTenantEnvManager extends AbstractWritableTenantEnvManager<STReadableTenantEnvManager> {

	private Map<String, TenantBean> tenantCache = Collections.synchronizedMap(new HashMap<String, TenantBean>());

	public STWritableTenantEnvManager(EnvironmentService dbService) {
		super(dbService, new STReadableTenantEnvManager());
		((STReadableTenantEnvManager) this.getReadableTenantEnvManager()).setCache(tenantCache);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadIntoCache(String tenatIdentifier, AppVersion appVersion,
			CacheUpdateHandler tenantHandler) throws SQLException, TenantException {

		// Ignores the identifier and version and always refreshes the single environment; throws
		// NoSuchElementException if nothing was loaded yet.
		String envGuid = this.tenantCache.keySet().iterator().next();
		tenantHandler.updateCache(envGuid);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TenantBean loadTenantBean(String tenatIdentifier) throws TenantException {

		// Other entries are dropped after the new one is stored so exactly one tenant stays cached;
		// if the load below fails, the previous tenant stays cached.
		TenantBean tenantBeanWithChangedEnv;
		// The identifier is not used; the single environment comes from the service.
		Map<String, String> envConfigProps = this.multiTenantDBService.getEnvironmentDetails();
		STTenantBeanBuilder builder = new STTenantBeanBuilder(envConfigProps);
		tenantBeanWithChangedEnv = builder.build();
		// Keyed by environment id, matching the identifier the bean itself was built with.
		String envId = envConfigProps.get(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name());
		this.tenantCache.put(envId, tenantBeanWithChangedEnv);
		this.tenantCache.keySet().retainAll(Collections.singleton(envId));
		return tenantBeanWithChangedEnv;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws TenantException
	 */
	@Override
	public void initialize() throws TenantException {

		// load the tenant bean for the first time.
		loadTenantBean(null);
	}

	/** {@inheritDoc} */
	@Override
	public void removeTenant(String tenatIdentifier) {
	}

}
