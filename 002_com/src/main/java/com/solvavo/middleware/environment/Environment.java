/*
 * Declares what the middleware asks of its deployment environment: a gateway flag, the
 * authentication mode, and shared services such as the queue, the registry and the health check.
 * It also covers per-app URLs for static resources, accounts, login and logout, an OAuth logout
 * step, the node count, configuration and an instance ID. EnvironmentFactory picks and holds the
 * implementation. Each class it loads must have a public constructor that takes an
 * EnvironmentConfigBean.
 */
package com.solvavo.middleware.environment;

import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.registry.IRegistryManager;

import java.sql.Timestamp;
import java.util.Map;

import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public interface Environment {

	public static final String SYNC_PARAM_PREFIX = "SYNC_";
	
	/**
	 * Both paths hold one %s for the environment ID. Formatting the admin path with e1 gives
	 * api/v1/environments/e1/applications, and the accounts path is the same without the api/v1/
	 * prefix.
	 */
	public static final String WEB_APPS_ADMIN_API = "api/v1/environments/%s/applications";
	public static final String WEB_APPS_ACCOUNTS_API = "environments/%s/applications";

	public boolean isGatewayEnabled();

	public AuthTypeEnum getAuthType();

	public QueueService getQueueService();

	public IRegistryManager getRegistryManager();

	public AppHealthCheck getAppHealthCheck();

	public String getMemcacheCluster();

	public String getKonyCentralDataSource();

	public String getStaticResourcesURL(String appId);

	public String getAccountsBaseUrl(String appId);

	public String getAccountsOauthUrl(String appId);

	public String getAccountsLoginURL(String appId);

	public String doLogoutProcess(OAuthService service, Token accessToken, String logoutUrl);

	public boolean isMemCacheEnabled();

	public String getLogoutUrl(String appId);

	public boolean isOnPremLegacyApp(String appid);

	@Deprecated
	public Map<String, Object> getUpdatedConfigProps(Timestamp lastUpdated);

	public int getNumberOfNodes();

	public EnvironmentConfigBean getEnvConfigBean();

	public String getWebAppsAPI(String environmentId, String appId);

	public String getInstanceId();

	enum ENV_COFIG_PROPS {
		HEALTH_CHECK_CACHE_DURATION, KONY_ACCOUNT_GUID, AUTH_URL, CORS_ENABLED, KONY_ACCOUNT_API_BASE_URL,
		KONY_ACCOUNT_UI_BASE_URL, ENVIRONMENT_ID, COMPANY_NAME, KONY_ACCOUNT_ID, GATEWAY_CACHE_CAPACITY,
		CONSUMER_API_SECRET, CONSUMER_API_KEY, TENANT_ID, MOBILE_FABRIC_VERSION, ENVIRONMENT_URL, ACCOUNTS_AUTH_URL,
		TRUST_AUTH_URL, LOG_DEVICE_PAYLOAD, LOG_DATASOURCE_PAYLOAD, SERVER_LOG_LEVEL, SERVER_LOG_LOCATION,
		SERVER_LOG_OPTION, SERVER_LOGGER_JNDI_NAME, KONY_SERVER_MAX_REQUEST_PER_MIN
	}
}
