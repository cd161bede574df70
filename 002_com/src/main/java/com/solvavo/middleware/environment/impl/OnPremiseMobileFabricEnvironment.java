/*
 * Supplies on-premise environment settings: OAuth auth, gateway enabled, a file-based registry
 * manager and the shared in-memory queue. Accounts URLs are built from an environment host by
 * adding a scheme and a versioned API path, and logout reuses that base URL. Deciding whether an
 * app is legacy takes two steps: first the app_info table is queried through the configured data
 * source, and only when no row is found is the registry asked to build the app.
 */
package com.solvavo.middleware.environment.impl;

import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.connectors.logservice.inmemory.InMemoryQueueLogService;
import com.solvavo.middleware.environment.AuthTypeEnum;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.OnPremMobileFabricHealthCheck;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.registry.impl.KonyFileRegistryManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class OnPremiseMobileFabricEnvironment extends AbstractEnvironment {
	private static final Logger LOGGER = LogManager.getLogger(OnPremiseMobileFabricEnvironment.class);
	/**
	 * The single parameter is bound to the app id, and any matching row marks the app as
	 * published.
	 */
	private static final String APP_INFO_WITH_ID_SQL = " select * from app_info where application_id = ? ";

	public OnPremiseMobileFabricEnvironment() {
	}

	public OnPremiseMobileFabricEnvironment(EnvironmentConfigBean configBean) {
		super(configBean);
	}

	@Override
	public AuthTypeEnum getAuthType() {
		return AuthTypeEnum.OAUTH;
	}

	@Override
	public IRegistryManager getRegistryManager() {
		// A new manager is created on each call, so every legacy-app check builds a fresh one.
		return new KonyFileRegistryManager();
	}

	@Override
	public AppHealthCheck getAppHealthCheck() {
		return new OnPremMobileFabricHealthCheck();
	}

	@Override
	public String getStaticResourcesURL(String contextPath) {
		return contextPath + "/ui/";
	}

	@Override
	public String getAccountsBaseUrl(String envUrl) {
		if (envUrl != null && !envUrl.startsWith("http://") && !envUrl.startsWith("https://")) {
			envUrl = "https://" + envUrl;
		}
		// The result always ends with a slash, so callers can append relative paths such as
		// "logout" directly.
		envUrl += "/" + "api" + "/" + "v1_0" + "/";
		return envUrl;
	}

	@Override
	public String getLogoutUrl(String envUrl) {
		return getAccountsBaseUrl(envUrl) + "logout?slo=true";
	}

	@Override
	public String doLogoutProcess(OAuthService service, Token accessToken, String endpointURL) {
		HttpPost httpRequest = new HttpPost(endpointURL);
		HttpResponse response = null;
		String responseString = null;
		// The raw token string is the whole header value, with no scheme prefix. A null token
		// throws here, outside the try block, so the exception reaches the caller.
		httpRequest.addHeader("Authorization", accessToken.getToken());
		httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
		// A new client is built on every call and closed after use.
		try (CloseableHttpClient resClient = HttpClients.custom().build();
				CloseableHttpResponse closeableResponse = resClient.execute(httpRequest)) {
			response = closeableResponse;
			// The status is only logged and never checked, so an error response body is returned
			// like a successful one.
			int status = response.getStatusLine().getStatusCode();
			responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
			LOGGER.info("Response Status : {}", status);
			LOGGER.info("Response: {}", responseString);
		} catch (Exception e) {
			// Any failure from executing the request or reading the body is logged, and null is
			// returned.
			LOGGER.error("Failed to logout user session at Accounts side", e);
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
	public boolean isOnPremLegacyApp(String appId) {
		boolean isLegacyApp = false;
		try {

			// The database check runs first, so a published app is never treated as legacy even
			// when the registry could build it.
			if (isMobFabPublishedApp(appId)) {
				return isLegacyApp;
			}

			// The registry is consulted only for ids that are not published, and any non-null
			// build result marks the app as legacy.
			if (getRegistryManager().buildApplication(appId) != null) {
				isLegacyApp = true;
			}

		} catch (Exception e) {
			// Registry failures are logged and the method answers false.
			LOGGER.error(Opstatus.APP_REG_ERROR_FETCHING_ALL_SERVICE_DEF.getMessage(), e);
		}

		return isLegacyApp;
	}

	private boolean isMobFabPublishedApp(String appId) {
		LOGGER.debug("Fetching the application from Database with the given appID");
		try {
			Connection conn = MiddlewareDbManager.getConnection(getEnvConfigBean().getDataSource());
			// The row mapper returns true as soon as the query yields at least one row.
			return (Boolean) MiddlewareDbManager.executeQueryAndCloseConnection(conn, (ResultSet rs) -> {
				try {
					return rs.next();
				} catch (SQLException e) {
					// SQLException is checked, and the lambda cannot declare it, so it is rethrown
					// unchecked.
					throw sneakyThrow(e);
				}
			}, null, APP_INFO_WITH_ID_SQL, new Object[] { appId });
		} catch (SQLException | MiddlewareDbException e) {
			// A database error counts as not published, so the caller goes on to the registry
			// check.
			LOGGER.error("Error Fetching service definition files from Database", e);
		}
		return false;

	}

	@Override
	public String getWebAppsAPI(String accountsBaseUrl, String envGuid) {
		// The accounts base URL is ignored and the path is relative: "abc" gives
		// "api/v1/environments/abc/applications", and null gives "null" in place of the id.
		return String.format("api/v1/environments/%s/applications", envGuid);
	}

	// Rethrows a checked exception from inside a lambda without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure removes the cast at runtime, so the original checked exception is thrown
		// unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(e)" to
		// satisfy the compiler.
		throw (T) thrown;
	}
}
