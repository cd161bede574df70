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

public class OnPremiseMobileFabricEnvironment extends AbstractEnvironment {

	private static final Logger LOGGER = Logger.getLogger(OnPremiseMobileFabricEnvironment.class);

	/**
	 * A relative path with no leading slash; %s takes the environment GUID.
	 */
	private static final String WEB_APPS_ADMIN_API = "api/v1/environments/%s/applications";

	public OnPremiseMobileFabricEnvironment() {
		super();
	}

	public OnPremiseMobileFabricEnvironment(EnvironmentConfigBean configBean) {
		super(configBean);
	}

	@Override
	public AuthTypeEnum getAuthType() {
		return AuthTypeEnum.OAUTH;
	}

	@Override
	public AppHealthCheck getAppHealthCheck() {
		return new OnPremMobileFabricHealthCheck();
	}

	@Override
	public String getAccountsBaseUrl(String envUrl) {
		if (envUrl != null && !envUrl.startsWith("http://") && !envUrl.startsWith("https://"))
			envUrl = "https://" + envUrl;

		envUrl = envUrl + "/api/v1_0/";
		return envUrl;
	}

	@Override
	public String getLogoutUrl(String envUrl) {
		return getAccountsBaseUrl(envUrl) + "logout?slo=true";
	}

	@Override
	public String doLogoutProcess(OAuthService service, Token accessToken, final String endpointURL) {
		final HttpPost httpRequest = new HttpPost(endpointURL);
		String responseString = null;
		int status;
		// The token string is sent as-is, with no scheme prefix such as "Bearer".
		httpRequest.addHeader("Authorization", accessToken.getToken());
		httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
			final CloseableHttpClient httpClient = HttpClients.custom().build();
			final HttpResponse response = httpClient.execute(httpRequest);
			// The status is only logged, so a non-success response still returns its body.
			status = response.getStatusLine().getStatusCode();
			responseString = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			LOGGER.I().infoLog(Logger.T, "Response Status : {}", status);
			LOGGER.I().infoLog(Logger.T, "Response: {}", responseString);
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Failed to logout user session at Accounts side", e);
		}
		return responseString;
	}

	@Override
	public boolean isGatewayEnabled() {
		return true;
	}

	@Override
	public QueueService getQueueService() {
		return InMemoryQueueLogService.getInstance();
	}

	@Override
	public String getWebAppsAPI(String accountsBaseUrl, String envGuid) {
		// accountsBaseUrl is ignored. GUID "abc" gives "api/v1/environments/abc/applications".
		return String.format(WEB_APPS_ADMIN_API, envGuid);
	}

}
