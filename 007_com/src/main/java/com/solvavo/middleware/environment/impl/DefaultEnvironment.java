/*
 * Supplies the on-premises environment: the constructor copies each non-blank ENV_COFIG_PROPS
 * value from ConfigUtility into the inherited map and then sets three entries with defaults. The
 * gateway config, accounts base URL, OAuth URL, login URL and tenant id are all null here, and the
 * gateway is reported disabled. Auth is the default type, the file registry manager is created by
 * reflection, log messages go through JMS, and logout posts to the given endpoint.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.api.gateway.GatewayConfig;
import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.connectors.logservice.JMSLogService;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.environment.AuthTypeEnum;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.OnPremMobileFabricHealthCheck;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class DefaultEnvironment extends AbstractEnvironment {

    private static final Logger LOGGER = Logger.getLogger(DefaultEnvironment.class);

    public DefaultEnvironment() {

    }

    public DefaultEnvironment(EnvironmentConfigBean configBean) {
        super(configBean);

        // Blank values are not stored, so their keys are absent from the map rather than mapped to
        // null.
        for (Environment.ENV_COFIG_PROPS envConfig : Environment.ENV_COFIG_PROPS.values()) {
            String value = ConfigUtility.getProperty(envConfig.name());
            if (!StringUtils.isBlank(value)) {
                getConfigProps().put(envConfig.name(), value);
            }
        }
        // Defaults apply when a property is missing: CORS_ENABLED "true",
        // HEALTH_CHECK_CACHE_DURATION "2000" and GATEWAY_CACHE_CAPACITY "2000".
        getConfigProps().put(Environment.ENV_COFIG_PROPS.CORS_ENABLED.name(), ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.CORS_ENABLED.name(),"true"));
        getConfigProps().put(Environment.ENV_COFIG_PROPS.HEALTH_CHECK_CACHE_DURATION.name(), ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.HEALTH_CHECK_CACHE_DURATION.name(),"2000"));
        getConfigProps().put(Environment.ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.name(), ConfigUtility.getProperty(Environment.ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.name(), "2000"));
    }

    @Override
    public boolean isGatewayEnabled() {
        return false;
    }

    @Override
    public AuthTypeEnum getAuthType() {
        return AuthTypeEnum.DEFAULT;
    }

    @Override
    public IRegistryManager getRegistryManager() {
        // Created from its class name at run time, as a new instance on each call, and cast to
        // IRegistryManager.
        return (IRegistryManager) ReflectionUtils.newInstanceQuietly("com.solvavo.middleware.registry.impl.KonyFileRegistryManager");
    }

    @Override
    public AppHealthCheck getAppHealthCheck() {
        return new OnPremMobileFabricHealthCheck();
    }

    @Override
    public String getStaticResourcesURL(String contextPath) {
        // UI resources sit under the web context, so "/app" gives "/app/ui".
        return contextPath + "/ui";
    }

    @Override
    public GatewayConfig getGatewayConfig(String authToken, String requestUrl) {
        // Replaces the base class's gateway lookup, in line with isGatewayEnabled returning false.
        return null;
    }

    @Override
    public String getAccountsBaseUrl() {
        return null;
    }

    @Override
    public QueueService getQueueService() {
        return JMSLogService.getInstance();
    }

    @Override
    public String getAccountsOauthUrl() {
        return null;
    }

    @Override
    public String getLogoutUrl() {
        // The default Spring Security logout path, relative to the application.
        return "/j_spring_security_logout";
    }

    @Override
    public String doLogoutProcess(OAuthService service, Token accessToken, String endpointURL) {
        // Sends a plain POST and returns the body decoded as UTF-8; any failure is logged and
        // gives null, and the connection is released in either case.
        HttpPost httpRequest = new HttpPost(endpointURL);
        String responseString = null;
        try {
            HttpResponse response = new DefaultHttpClient().execute(httpRequest);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            LOGGER.error("Failed to logout user session at Accounts side", e);
        } finally {
            httpRequest.releaseConnection();
        }

        return responseString;
    }

    @Override
    public boolean isOnPremLegacyApp(String appId) {
        return false;
    }

    @Override
    public String getAccountsLoginURL() {
        return null;
    }

    @Override
    public String getTenantId(String requestUrl) {
        return null;
    }
}
