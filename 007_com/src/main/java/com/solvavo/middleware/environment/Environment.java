/*
 * Declares the environment-specific services the middleware runs against: app registry and its
 * cache, gateway settings, auth type and account URLs, logout, queue and health check, memcache
 * and node count. It also holds an enum of configuration property names whose getConfigValue reads
 * each value through EnvironmentFactory by the constant's name. Shared string constants for
 * system-property and parameter prefixes sit alongside.
 */
package com.solvavo.middleware.environment;

import com.wellato.api.gateway.GatewayConfig;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.registry.vo.Application;

import java.sql.Timestamp;
import java.util.Map;

import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public interface Environment {

    boolean isGatewayEnabled();

    boolean loadAllApplicationsToCache();

    Map<AppVersion, Application> getAllApplicationsFromRegistry();

    AuthTypeEnum getAuthType();

    QueueService getQueueService();

    GatewayConfig getGatewayConfig(String appId, String fabricResId);

    Map<String, String> getConfigProps();

    IRegistryManager getRegistryManager();

    AppHealthCheck getAppHealthCheck();

    String getMemcacheCluster();

    String getKonyCentralDataSource();

    String getStaticResourcesURL(String appId);

    String getAccountsBaseUrl();

    String getAccountsOauthUrl();

    String getAccountsLoginURL();

    String doLogoutProcess(OAuthService oAuthService, Token authToken, String callback);

    /**
     * MWServlet checks this flag before copying the cookies and headers stored on the request onto
     * the response.
     */
    boolean isMemCacheEnabled();

    String getLogoutUrl();

    boolean isOnPremLegacyApp(String appId);

    @Deprecated
    Map<String, Object> getUpdatedConfigProps(Timestamp timestamp);

    int getNumberOfNodes();

    String getTenantId(String property);

    enum ENV_COFIG_PROPS {
        HEALTH_CHECK_CACHE_DURATION,
        KONY_ACCOUNT_GUID,
        AUTH_URL,
        CORS_ENABLED,
        KONY_ACCOUNT_API_BASE_URL,
        KONY_ACCOUNT_UI_BASE_URL,
        ENVIRONMENT_ID,
        COMPANY_NAME,
        KONY_ACCOUNT_ID,
        GATEWAY_CACHE_CAPACITY,
        CONSUMER_API_SECRET,
        CONSUMER_API_KEY,
        TENANT_ID,
        MOBILE_FABRIC_VERSION,
        ENVIRONMENT_URL,
        ACCOUNTS_AUTH_URL,
        TRUST_AUTH_URL,
        LOG_DEVICE_PAYLOAD,
        LOG_DATASOURCE_PAYLOAD,
        SERVER_LOG_LEVEL,
        SERVER_LOG_LOCATION,
        SERVER_LOG_OPTION,
        SERVER_LOGGER_JNDI_NAME;

        /**
         * The lookup key is the constant's exact name, so TENANT_ID.getConfigValue() asks for
         * "TENANT_ID"; renaming a constant changes the key it reads.
         */
        public String getConfigValue() {
            return EnvironmentFactory.getConfigPropValue(name());
        }
    }

    /**
     * The standard JVM system-property key for the temporary directory, not a path itself.
     */
    String IO_TMP_DIR = "java.io.tmpdir";
    String SYNC_PARAM_PREFIX = "SYNC_";
    String SERVER_PARAM_PREFIX = "SERVER_";

}
