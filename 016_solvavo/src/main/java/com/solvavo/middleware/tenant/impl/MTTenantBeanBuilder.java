/*
 * Builds a tenant bean from the environment property map given to the builder. If a bean was
 * already set, that bean is cloned instead. Otherwise the code checks the tenant identifier, fills
 * certain missing properties from the global configuration into envConfigProps in place, wraps the
 * map with the app cache in a TenantBeanImpl, and loads the schema's configurable properties into
 * it.
 */
package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.service.MultiTimerCacheUpdateService;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MTTenantBeanBuilder<T extends Cacheable> extends AbstractTenantBeanBuilder<T> {

	private static final Logger LOGGER = LogManager.getLogger(MTTenantBeanBuilder.class);

	@Override
	public TenantBean<T> build() throws TenantException {
		LOGGER.debug("Inside multi tenant bean builder.");
		// The clone path skips validation and the configuration defaults below.
		if (getTenantBean() != null) {
			LOGGER.debug("Cloning tenant bean for service test flow.");
			return cloneTenantBean();
		}

		String tenantIdentifier = envConfigProps.get("tenant_identifier");
		String schemaName = envConfigProps.get("schema_name");
		// A blank identifier or an empty map ends the build with TENANT_NOT_EXIST, carrying the
		// identifier as its argument.
		if (StringUtils.isBlank(tenantIdentifier) || 0 >= envConfigProps.size()) {
			// This assumes that the tenant or environment does not exist
			throw new TenantException(Opstatus.TENANT_NOT_EXIST, new Object[] { tenantIdentifier });
		}
		// For example, if the map has no max-requests value and the configuration has none either,
		// "60" is stored.
		fetchAndSetConfigProperty(EnvironmentProperties.KONY_SERVER_MAX_REQUEST_PER_MIN.name(), "60");
		fetchAndSetConfigProperty(EnvironmentProperties.KONY_SERVER_TO_IDENTITY_AUTH_HEADER.name(), null);
		fetchAndSetConfigProperty("consumer_key", null);
		fetchAndSetConfigProperty("consumer_secret", null);

		TenantBean<T> tenantBean = new TenantBeanImpl<T>(new TenantConfigBean(tenantIdentifier, schemaName, envConfigProps), getAppCache());
		loadConfigurationProperties(schemaName, tenantBean.getConfigurationProperties());
		return tenantBean;
	}

	/**
	 * Only fills keys that are blank in the map. A blank result from the configuration is not
	 * stored, so that key stays as it was.
	 */
	private void fetchAndSetConfigProperty(String propertyName, String defaultValue) {
		if (StringUtils.isBlank(envConfigProps.get(propertyName))) {
			String property = ConfigUtility.getProperty(propertyName, defaultValue);
			LOGGER.info("Fetched value of key {} from config", propertyName);
			if (StringUtils.isNotBlank(property)) {
				envConfigProps.put(propertyName, property);
			}
		}
	}

	private void loadConfigurationProperties(String schemaName, ConfigurationProperties configurationProperties) throws TenantException {
		try {
			TimerCacheUpdateService cacheUpdateService = new MultiTimerCacheUpdateService(schemaName, configurationProperties);
			// Reloads using a timestamp one millisecond before the epoch.
			cacheUpdateService.reloadUpdatedConfigServiceParams(new Timestamp(-1L));
		} catch (Exception e) {
			// Failures are logged and swallowed, so build still returns the bean, possibly without
			// its configurable properties.
			LOGGER.error("Exception while loading configurable properties", e);
		}
	}
}
