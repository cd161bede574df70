/*
 * Supplies the settings for the default environment: the gateway is off, the auth type is DEFAULT,
 * the registry manager is created reflectively from a class name, and health checks and queueing
 * use the on-premise health check and the JMS log service singleton. The lookups that build an
 * accounts URL return null, and the logout URL is a fixed relative path. doLogoutProcess sends a
 * bare POST to whatever endpoint it is given and returns the response body, or null on failure.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.connectors.logservice.JMSLogService;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.environment.AuthTypeEnum;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.OnPremMobileFabricHealthCheck;
import com.solvavo.middleware.registry.IRegistryManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class DefaultEnvironment extends AbstractEnvironment {

    private static final Logger LOGGER = Logger.getLogger(DefaultEnvironment.class);

    public DefaultEnvironment(){
    }

    public DefaultEnvironment(EnvironmentConfigBean configBean){
        super(configBean);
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
        // The class is resolved by name at runtime, so this file has no compile-time link to it,
        // and each call produces a new instance.
        return (IRegistryManager) ReflectionUtils.newInstanceQuietly("com.solvavo.middleware.registry.impl.KonyFileRegistryManager");
    }

    @Override
    public AppHealthCheck getAppHealthCheck(){
        return new OnPremMobileFabricHealthCheck();
    }

    @Override
    public String getStaticResourcesURL(String contextPath) {
        // No trailing slash is added, so "/app" becomes "/app/ui"; the on-premise variant returns
        // "/app/ui/" instead.
        return contextPath + "/ui";
    }

    @Override
    public String getAccountsBaseUrl(String envUrl) {
        // Null means this environment has no accounts service, so callers must handle a null base
        // URL before building further URLs from it.
        return null;
    }

    @Override
    public QueueService getQueueService() {
        return JMSLogService.getInstance();
    }

    @Override
    public String getAccountsOauthUrl(String accountsBaseUrl) {
        return null;
    }

    @Override
    public String getLogoutUrl(String envUrl){
        // The path is the same for every call, and envUrl does not affect it.
        return "/j_spring_security_logout";
    }

    @Override
    public String doLogoutProcess(OAuthService service, Token accessToken,String endpointURL) {
        // The request carries only the endpoint URL; no authorization header or body is attached,
        // and neither the service nor the token is read.
        HttpPost httpRequest = new HttpPost(endpointURL);
        String responseString = null;
        // try-with-resources closes the response and then the client. Any exception, from
        // connecting or from reading the body, is logged and leaves the result null.
        try (CloseableHttpClient httpClient = HttpClients.custom().build();
             CloseableHttpResponse response = httpClient.execute(httpRequest)) {
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            LOGGER.error("Failed to logout user session at Accounts side", e);
        }

        return responseString;
    }

    @Override
    public boolean isOnPremLegacyApp(String appId) {
        return false;
    }

    @Override
    public String getAccountsLoginURL(String accountsAuthUrl) {
        return null;
    }
    @Override
    public String getWebAppsAPI(String accountsBaseUrl, String envGuid) {
        return null;
    }
}
