/*
 * Pairs a tenant's app cache with a TenantConfigBean built from the schema name, tenant identifier
 * and environment properties. Most getters read one environment property; the URL getters hand
 * that raw value to the current Environment from EnvironmentFactory, which derives the final
 * address. Gateway settings are gathered into a map of named parameters, which getGatewayConfig
 * passes to GatewayHelper together with the service type and tenant ID.
 */
package com.solvavo.middleware.tenant.impl;

import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.throttle.ThrottleDetails;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Default implementation of {@link TenantBean} interface.
 */
public class TenantBeanImpl implements TenantBean {

	private static final Logger LOGGER = Logger.getLogger(TenantBeanImpl.class);
	/**
	 * Used when the gateway cache capacity property is missing or is not a valid integer.
	 */
	private static final int GATEWAY_CACHE_CAPACITY_DEFAULT_VALUE = 2000; 

	// In-memory AppCache
	private final AppCache appCache;

	private final TenantConfigBean tenantConfigBean;

	/**
	 * Created empty along with the bean; the getter returns this same instance on every call.
	 */
	private final ConfigurationProperties configProperties = new ConfigurationProperties();

	public TenantBeanImpl(String schemaName, String tenantIdentifier, Map<String, String> envProperties,
			AppCache appCache) {
		this.appCache = appCache;
		// envProperties is handed to TenantConfigBean, which answers every later getEnvProperty
		// call and supplies the throttle details.
		this.tenantConfigBean = new TenantConfigBean(tenantIdentifier, schemaName, envProperties);
	}

	/** {@inheritDoc} */
	@Override
	public AppCache getAppCahce() {
		return this.appCache;
	}

	/** {@inheritDoc} */
	@Override
	public String getSchemaName() {
		return tenantConfigBean.getSchemaName();
	}

	/** {@inheritDoc} */
	@Override
	public String getEnvProperty(String key) {
		return tenantConfigBean.getEnvProperty(key);
	}

	/** {@inheritDoc} */
	@Override
	public String getAccountsBaseUrl() {
		// The raw property may be null; the Environment decides the final base URL.
		String accountsBaseUrl = tenantConfigBean.getEnvProperty(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_API_BASE_URL.name());
		return EnvironmentFactory.getEnvironment().getAccountsBaseUrl(accountsBaseUrl);
	}

	/** {@inheritDoc} */
	@Override
	public String getAccountsLoginURL() {
		String accountsAuthUrl = tenantConfigBean.getEnvProperty(Environment.ENV_COFIG_PROPS.ACCOUNTS_AUTH_URL.name());
		return EnvironmentFactory.getEnvironment().getAccountsLoginURL(accountsAuthUrl);
	}

	/** {@inheritDoc} */
	@Override
	public String getTenantId() {
		// Read from the TENANT_ID property, which is separate from the identifier given to the
		// constructor and returned by getTenantIdentifier.
		return this.tenantConfigBean.getEnvProperty(Environment.ENV_COFIG_PROPS.TENANT_ID.name());
	}

	public TenantConfigBean getTenantConfigBean() {
		return tenantConfigBean;
	}

	@Override
	public String getTenantIdentifier() {
		return this.tenantConfigBean.getTenantIdentifier();
	}

	@Override
	public Map<String, ThrottleDetails> getThrottleDetails() {
		return this.tenantConfigBean.getThrottleDetail();
	}

	@Override
	public String getAccountsOauthUrl() {
		Environment env = EnvironmentFactory.getEnvironment();
		String accountsBaseUrl = null;
		// The environment type picks the property: one class uses the API base URL, the other the
		// UI base URL, and any other environment passes null to getAccountsOauthUrl.
		if (env instanceof AmazonMobileFabricEnvironment) {
			accountsBaseUrl = tenantConfigBean.getEnvProperty(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_API_BASE_URL.name());
		} else if (env instanceof OnPremiseMobileFabricEnvironment) {
			accountsBaseUrl = tenantConfigBean.getEnvProperty(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_UI_BASE_URL.name());
		}
		return EnvironmentFactory.getEnvironment().getAccountsOauthUrl(accountsBaseUrl);
	}

	@Override
	public String getLogoutUrl() {
		String accountsBaseUrl = tenantConfigBean.getEnvProperty(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_API_BASE_URL.name());
		return EnvironmentFactory.getEnvironment().getLogoutUrl(accountsBaseUrl);
	}

	@Override
	public GatewayConfig getGatewayConfig(String authToken, String requestUrl) {

		// Stays null when GatewayHelper throws GatewayException; the exception is only logged, so
		// callers get null.
		GatewayConfig gatewayConfig = null;

		try {
			Map<String, String> configParams = this.getGatewayConfigParams();
			String tenantId = getTenantId();
			LOGGER.info("TenantId : " + tenantId);
			Environment env = EnvironmentFactory.getEnvironment();
			// The service type comes from the global environment's config bean, not from this
			// tenant's properties.
			gatewayConfig = GatewayHelper.createGatewayConfig(env.getEnvConfigBean().getServiceType(), tenantId,
					configParams);
		} catch (GatewayException e) {
			LOGGER.error("gateway exception occured while creating GatewayConfig", e);
		}

		return gatewayConfig;
	}

	@Override
	public Map<String, String> getGatewayConfigParams() {
		// A new map on each call; an absent property is stored as a null value under its key.
		Map<String, String> configParams = new HashMap<String, String>();

		configParams.put("ACCOUNT_ID_KEY",
				this.tenantConfigBean.getEnvProperty(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name()));
		configParams.put("ACCOUNT_GUID_KEY",
				this.tenantConfigBean.getEnvProperty(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_GUID.name()));
		configParams.put("ENV_GUID_KEY",
				this.tenantConfigBean.getEnvProperty(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name()));
		String accountsAuthUrl = this.tenantConfigBean
				.getEnvProperty(Environment.ENV_COFIG_PROPS.ACCOUNTS_AUTH_URL.name());
		configParams.put("ACCOUNTS_AUTH_URL", accountsAuthUrl);
		String trustAuthUrl = this.tenantConfigBean.getEnvProperty(Environment.ENV_COFIG_PROPS.TRUST_AUTH_URL.name());
		// TRUST_AUTH_URL and ACCOUNTS_AUTH_URL are kept in locals so the same values can be logged
		// below.
		configParams.put("TRUST_AUTH_URL", trustAuthUrl);

		configParams.put("IDENTITY_SESSION_TOKEN_CACHE_DURATION_MINS",
				this.tenantConfigBean
						.getEnvProperty(Environment.ENV_COFIG_PROPS.KONY_SERVER_IDENTITY_SESSION_TOKEN_CACHE_DURATION_MIN.name()));
		
		// Example: a property of "500" gives "500"; a missing property or "abc" gives 2000; "0" or
		// "-3" gives "-1".
		int cacheCapacityInt = getGatewayCacheCapacity();
		if(cacheCapacityInt>0)
			configParams.put("CACHE_CAPACITY",String.valueOf(cacheCapacityInt));
		else
			configParams.put("CACHE_CAPACITY",String.valueOf(-1));
		
		// Logs the capacity as computed, so a non-positive value appears here even though "-1" was
		// stored.
		LOGGER.info("Gateway version : " + MiddlewareMBaasUtils.getGatewayVersion());
		LOGGER.info("GATEWAY_CACHE_CAPACITY : " + cacheCapacityInt);
		LOGGER.info("ACCOUNTS_AUTH_URL : " + accountsAuthUrl);
		LOGGER.info("TRUST_AUTH_URL : "+trustAuthUrl);
		
		return configParams;

	}

	@Override
	public int getGatewayCacheCapacity() {

		String cacheCapacity = tenantConfigBean.getEnvProperty(Environment.ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.name());

		// toInt yields the default only for null or unparsable text, so an explicit "0" stays 0.
		return NumberUtils.toInt(cacheCapacity, GATEWAY_CACHE_CAPACITY_DEFAULT_VALUE);

	}

	/** {@inheritDoc} */
	@Override
	public ConfigurationProperties getConfigurationProperties() {
		return this.configProperties;
	}
}
