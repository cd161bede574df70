/*
 * Fallback environment chosen when the config bean is not registered. It disables the gateway,
 * uses DEFAULT auth, the on-premise health check and the in-memory queue. The base, OAuth, login
 * and WebApps URL methods all return null, and logout uses a fixed local path.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.environment.AuthTypeEnum;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.OnPremMobileFabricHealthCheck;
import com.solvavo.middleware.metrics.QueueService;
import com.solvavo.middleware.metrics.impl.InMemoryQueueLogService;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class DefaultEnvironment extends AbstractEnvironment {

	private static final Logger LOGGER = Logger.getLogger(DefaultEnvironment.class);

	public DefaultEnvironment() {
		super();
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
	public AppHealthCheck getAppHealthCheck() {
		return new OnPremMobileFabricHealthCheck();
	}

	@Override
	public String getAccountsBaseUrl(String envUrl) {
		// Null means there is no accounts service, so callers must handle null.
		return null;
	}

	@Override
	public QueueService getQueueService() {
		return InMemoryQueueLogService.getInstance();
	}

	@Override
	public String getAccountsOauthUrl(String accountsBaseUrl) {
		return null;
	}

	@Override
	public String getLogoutUrl(String envUrl) {
		// Fixed relative path, independent of envUrl.
		return "/j_spring_security_logout";
	}

	@Override
	public String doLogoutProcess(OAuthService service, Token accessToken, final String endpointURL) {
		// A plain POST without an Authorization header; the token is not sent.
		final HttpPost httpRequest = new HttpPost(endpointURL);
		String responseString = null;
		try {
			final CloseableHttpClient httpClient = HttpClients.custom().build();
			final HttpResponse response = httpClient.execute(httpRequest);
			// The body is read as UTF-8. Any exception, including a connection failure, is logged
			// and yields null.
			responseString = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Failed to logout user session at Accounts side", e);
		}
		return responseString;
	}

	@Override
	public String getAccountsLoginURL(String accountsAuthUrl) {
		return null;
	}

	@Override
	public String getWebAppsAPI(String accountsBaseUrl, String envGuid) {
		// The default environment has no WebApps API
		return null;
	}

}
