/*
 * Wraps a gateway built from an auth token, a request id and a config, and answers authorization
 * questions with it. Both isAuthorized variants return false without asking the gateway when the
 * gateway or token is missing, and otherwise pass a path and method to hasPermission. The app id
 * comes from the claims token that the gateway holds. A static helper posts a user id and OAuth
 * token as JSON to the tenant's accounts login URL and turns the reply into an MBAASAuthUser. The
 * no-arg constructor leaves both fields null until the setters fill them.
 */
package com.solvavo.middleware.mbaas;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.IToken;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.solvavo.middleware.api.OperationSecurityLevel;
import com.solvavo.middleware.http.HttpMethods;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class MBAASGateWayWrapper {

	private static final Logger LOGGER = LogManager.getLogger(MBAASGateWayWrapper.class);
	/**
	 * Null after the no-arg constructor until setGateway is called; getClaimsToken and
	 * getFabricAppId use it without a null check, so it must be set before either is called.
	 */
	private Gateway gateway;
	private String authToken;

	public MBAASGateWayWrapper() {
		super();
		LOGGER.debug("Creating default MBAASGateWayWrapper instance.");
	}

	public MBAASGateWayWrapper(String authToken, String requestId, GatewayConfig gateWayConfig)
			throws GatewayException {
		LOGGER.debug("Creating MBAASGateWayWrapper using auth token, request id and config.");
		this.authToken = authToken;
		// The same token goes into the gateway and into the field that isAuthorized checks, while
		// the request id is only handed to the gateway and not kept.
		this.gateway = GatewayHelper.createGateway(gateWayConfig, authToken, requestId);
	}

	public IToken getClaimsToken() {
		return this.gateway.getClaimsToken();
	}

	public Gateway getGateway() {
		return gateway;
	}

	public void setGateway(Gateway gateway) {
		this.gateway = gateway;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getFabricAppId() {
		IToken token = getClaimsToken();
		// A null token or an absent "_app" claim both give null, and a non-string claim is
		// returned through its toString.
		Object appId = token != null ? token.getClaimsSet().getClaim("_app") : null;
		return appId != null ? appId.toString() : null;
	}

	public boolean isAuthorized(String logicalUrl, String method) throws GatewayException {
		if (gateway == null || StringUtils.isBlank(authToken) || StringUtils.isBlank(logicalUrl)) {
			return false;
		}
		LOGGER.debug("Resource path to check authorization: {}", logicalUrl);
		// Anything that does not match GET is checked as POST, so "DELETE" or "PUT" is authorized
		// as "POST".
		String requestedMethod = HttpMethods.GET.nameEquals(method) ? HttpMethods.GET.name() : HttpMethods.POST.name();
		try {
			return gateway.hasPermission(logicalUrl, requestedMethod);

		} catch (IllegalStateException e) {
			LOGGER.error("IllegalStateException exception occurred while trying to authorize", e);
		} catch (JSONException e) {
			LOGGER.error("JSONException exception occurred while trying to authorize", e);
		}
		return false;

	}
	
	
	public boolean isAuthorized(String securityLevel, String resourceUrl,
			String requestedMethod, String resourceName) throws GatewayException {
		
		if (gateway == null || StringUtils.isBlank(authToken)) {
			return false;
		}
		// resourceUrl must be non-null, because StringBuilder rejects a null start value.
		StringBuilder resourcePath = new StringBuilder(resourceUrl);
		// Only for the authenticated-app-user level is the resource name appended, so "/svc" and
		// "op" become "/svc/op"; other levels check the URL alone.
		if (OperationSecurityLevel.isAuthenticatedAppUser(securityLevel)) {
			LOGGER.debug("Service security level is authorized app user");
			resourcePath.append("/").append(resourceName);
		}
		LOGGER.debug("Resource path to check authorization: {}", resourceName);

		gateway.isIntegrityCheckOrEncryptionRequired();

		
		// Unlike the two-argument variant, the method is passed on as given and is not mapped to
		// GET or POST.
		return gateway.hasPermission(resourcePath.toString(), requestedMethod);

	}
	
	public static MBAASAuthUser handShakeOauth(String userId, String oAuthToken, TenantBean<AppCache> tenantBean,
			CloseableHttpClient httpClient) throws GatewayException, JSONException, ClientProtocolException, IOException {
		HttpPost post = new HttpPost(tenantBean.getAccountsLoginURL());
		post.setProtocolVersion(HttpVersion.HTTP_1_1);
		post.setHeader("Content-Type", "application/json");
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(MBAASTokenEnum.userid.name(), userId);
		jsonObject.put(MBAASTokenEnum.whoami.name(), oAuthToken);
		post.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
		// The whole reply body is read into a string, and the HTTP status of the reply is not
		// checked.
		HttpResponse response = httpClient.execute(post, new BasicHttpContext());
		MBAASAuthUser mbaasAuthUser = new MBAASAuthUser(IOUtils.toString(response.getEntity().getContent()));
		// Only the error field decides failure: a non-blank error becomes a session-invalid
		// GatewayException that carries status 200.
		if (StringUtils.isNotBlank(mbaasAuthUser.getError())) {
			throw new GatewayException(com.wellato.api.gateway.Error.create(ResultCode.FAILURE_SESSION_INVALID.getMessage(),
					ResultCode.FAILURE_SESSION_INVALID, null, HttpStatus.SC_OK, null, null));
		}
		return mbaasAuthUser;
	}
}
