package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantBeanBuilder;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Single-tenancy implementation of {@link TenantBeanBuilder}.
 * 
 */
public class STTenantBeanBuilder implements TenantBeanBuilder {

	private static final Logger LOGGER = Logger.getLogger(STTenantBeanBuilder.class);

	private final Map<String, String> envConfigProps;

	public STTenantBeanBuilder(Map<String, String> envConfigProps) {

		this.envConfigProps = envConfigProps;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TenantBean build() {

		LOGGER.debug("Inside single tenant bean builder.");

		TenantBean tenantBean;
		KonyAppCache konyAppCache = new KonyAppCache();
		// Replaces the globally shared app cache on every build, so earlier beans keep an instance
		// that is no longer the shared one.
		KonyAppCache.setInstance(konyAppCache);
		// In case of single tenant, the environment ID is passed as the
		// tenant identifier and no schema name is used.
		tenantBean = new TenantBeanImpl(null, envConfigProps.get(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name()),
				this.envConfigProps, konyAppCache);

		return tenantBean;
	}

}
