/*
 * Read-only view of one tenant: its app cache, schema, identifier, environment properties, account
 * and logout URLs, gateway settings, throttle details and configuration properties. Only getters
 * are declared, so each implementation decides where the values come from.
 */
package com.solvavo.middleware.tenant;

import com.wellato.api.gateway.GatewayConfig;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.throttle.ThrottleDetails;

import java.util.Map;

public interface TenantBean {
	
	AppCache getAppCahce();
	String getSchemaName();
	String getTenantIdentifier();
	String getEnvProperty(String key);
	String getAccountsBaseUrl();
	String getAccountsLoginURL();
	String getTenantId();
	String getAccountsOauthUrl();
	String getLogoutUrl();
	GatewayConfig getGatewayConfig(String lob, String sessionId);
	Map<String,String> getGatewayConfigParams();
	int getGatewayCacheCapacity();
	Map<String,ThrottleDetails> getThrottleDetails();
	ConfigurationProperties getConfigurationProperties();
}
