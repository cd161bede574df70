/*
 * Gives read access to one tenant's settings: schema and identifiers, account, login, OAuth and
 * logout URLs, environment properties, gateway configuration and gateway cache capacity. The type
 * parameter fixes which Cacheable type getAppCache returns.
 */
package com.solvavo.middleware.tenant;

import com.wellato.api.gateway.GatewayConfig;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.registry.Cacheable;

import java.util.Map;

public interface TenantBean<T extends Cacheable> {

	T getAppCache();

	String getSchemaName();

	String getTenantIdentifier();

	String getEnvProperty(String property);

	String getAccountsBaseUrl();

	String getAccountsLoginURL();

	String getTenantId();

	String getAccountsOauthUrl();

	String getLogoutUrl();

	GatewayConfig getGatewayConfig(String userStore, String service);

	Map<String, String> getGatewayConfigParams();

	int getGatewayCacheCapacity();

	ConfigurationProperties getConfigurationProperties();

}
