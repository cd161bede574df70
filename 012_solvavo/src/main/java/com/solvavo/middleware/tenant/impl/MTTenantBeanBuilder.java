/*
 * Turns one tenant's environment property map into a TenantBean. It first checks that a tenant
 * identifier is present, then fills in the per-minute request limit when the map lacks one, and
 * finally wraps the map with a MultiTenantAppCache keyed by the schema name and environment ID.
 * The same map object is stored in the resulting bean, so the default written into it stays
 * visible there and to whoever passed the map in.
 */
package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantBeanBuilder;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Multi-tenancy implementation of {@link TenantBeanBuilder} that contains the
 * logic for building the tenant bean.
 */
public class MTTenantBeanBuilder implements TenantBeanBuilder {

	private static final Logger LOGGER = Logger.getLogger(MTTenantBeanBuilder.class);

	private final Map<String, String> envConfigProps;

	public MTTenantBeanBuilder(Map<String, String> envConfigProps) {
		this.envConfigProps = envConfigProps;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TenantBean build() throws TenantException {

		LOGGER.debug("Inside multi tenant bean builder.");

		String tenantIdentifier = this.envConfigProps.get("tenant_identifier");
		String schemaName = this.envConfigProps.get("schema_name");

		// A blank identifier or an empty map ends the build with TenantException code 13011;
		// schema_name may still be null past this point.
		if (StringUtils.isBlank(tenantIdentifier) || envConfigProps.size() <= 0) {
			LOGGER.error("Tenant not found with given tenant identifier : " + tenantIdentifier);
			throw new TenantException("13011", "Tenant not found");
		}

		TenantBean tenantBean;
		// If throttle limit is configured in Database (Server Config) then Use
		// it Else read the throttle limit from Konyplatform properties
		if (StringUtils.isBlank(envConfigProps.get(Environment.ENV_COFIG_PROPS.KONY_SERVER_MAX_REQUEST_PER_MIN.name()))) {
			String prop = ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.KONY_SERVER_MAX_REQUEST_PER_MIN.name(),
					"60");
			LOGGER.info("Throttling request limit is: " + prop);
			// Writes into the caller's map; with no value configured anywhere, the limit becomes
			// "60".
			envConfigProps.put(Environment.ENV_COFIG_PROPS.KONY_SERVER_MAX_REQUEST_PER_MIN.name(), prop);
		}

		String envGuid = envConfigProps.get(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name());
		AppCache appCache = new MultiTenantAppCache(schemaName, envGuid);
		tenantBean = new TenantBeanImpl(schemaName, tenantIdentifier, this.envConfigProps, appCache);

		return tenantBean;
	}

}
