/*
 * Supplies fixed environment settings: the gateway is off, the auth type is default, the
 * accounts-related URL methods return null and queue logging goes to a shared in-memory service.
 * The only method doing real work is logout, which posts to the given endpoint and returns the
 * response body. The methods keep no state between calls.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.connectors.logservice.inmemory.InMemoryQueueLogService;
import com.solvavo.middleware.environment.AuthTypeEnum;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.OnPremMobileFabricHealthCheck;
import com.solvavo.middleware.registry.IRegistryManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class DefaultEnvironment extends AbstractEnvironment {
	private static final Logger LOGGER = LogManager.getLogger(DefaultEnvironment.class);

	public DefaultEnvironment() {

	}

	public DefaultEnvironment(EnvironmentConfigBean configBean) {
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
		// The registry manager is created from its class name by reflection, so every call yields
		// a new instance and nothing is shared between callers.
		return (IRegistryManager) ReflectionUtils
				.newInstanceQuietly("com.solvavo.middleware.registry.impl.KonyFileRegistryManager");
	}

	@Override
	public AppHealthCheck getAppHealthCheck() {
		return new OnPremMobileFabricHealthCheck();
	}

	@Override
	public String getStaticResourcesURL(String contextPath) {
		// Plain concatenation adds no trailing slash: "/app" becomes "/app/ui", and a null context
		// path becomes "null/ui".
		return contextPath + "/ui";
	}

	@Override
	public String getAccountsBaseUrl(String envUrl) {
		// Null here means callers get no accounts base URL in this environment.
		return null;
	}

	@Override
	public QueueService getQueueService() {
		// Every call returns the same singleton, so all callers share one in-memory queue.
		return InMemoryQueueLogService.getInstance();
	}

	@Override
	public String getAccountsOauthUrl(String accountsBaseUrl) {
		return null;
	}

	@Override
	public String getLogoutUrl(String envUrl) {
		// The path is fixed and relative, and the environment URL is ignored.
		return "/j_spring_security_logout";
	}

	@Override
	public String doLogoutProcess(OAuthService service, Token accessToken, String endpointURL) {
		// The request has no Authorization header and no body, so the token and service arguments
		// play no part.
		HttpPost httpRequest = new HttpPost(endpointURL);
		HttpResponse response = null;
		String responseString = null;
		// A new client is built on every call and closed when the call completes.
		try (CloseableHttpClient resClient = HttpClients.custom().build()) {
			response = resClient.execute(httpRequest);
			// The status code is not checked, so an error page body is returned just like a
			// success body.
			responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			LOGGER.error("Failed to logout user session at Accounts side", e);
		}
		// Null when the request or reading the body threw, because the exception is logged and not
		// rethrown.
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
