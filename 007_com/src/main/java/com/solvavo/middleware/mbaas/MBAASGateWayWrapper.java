/*
 * Wraps a gateway client built from an auth token and turns a service request into a resource-path
 * permission check; it also exposes the token holder's claims and profile fields, plus an HTTP
 * login handshake. The three-argument constructor takes the gateway config from the environment
 * and then creates the Gateway. The no-argument constructor leaves gateway, config and token null
 * until the setters are called, and until then isAuthorized returns false for any non-public
 * level. The profile getters delegate straight to the gateway, so the gateway must be set before
 * they are called.
 */
package com.solvavo.middleware.mbaas;

import com.wellato.api.common.IToken;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.registry.vo.SecurityTypeEnum;
import com.solvavo.middleware.request.parser.RequestData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MBAASGateWayWrapper class will use to check authorization.
 * 
 */
public class MBAASGateWayWrapper {
	private static final Logger LOGGER = Logger.getLogger(MBAASGateWayWrapper.class);

	private Gateway gateway;
	private GatewayConfig gatewayConfig;
	private String authToken;

	public MBAASGateWayWrapper() {
	    LOGGER.debug("Creating default MBAASGateWayWrapper instance.");
	}
	
	@Deprecated
	public MBAASGateWayWrapper(String authToken, String requestedUrl) throws GatewayException {
	    // Same as the three-argument form, with an empty request id.
	    this(authToken, requestedUrl, StringUtils.EMPTY);
	}
	
	public MBAASGateWayWrapper(String authToken, String requestedUrl, String requestId) throws GatewayException {
		LOGGER.debug("Creating MBAASGateWayWrapper using auth token, request URL and request Id.");
		this.authToken = authToken;
		// The config is stored first because the next line reads it back through getGatewayConfig
		// when it creates the gateway.
		setGatewayConfig(EnvironmentFactory.getEnvironment().getGatewayConfig(authToken, requestedUrl));
		gateway = GatewayHelper.createGateway(getGatewayConfig(), authToken, requestId);
	}

	public Map<String, Object> getBackendToken(String securityToken)throws GatewayException, URISyntaxException,JSONException {
		return gateway.getSecurityAttributes(securityToken, false);
	}
	
    /**
     * Returns the claims token which can be used for the user Info.
     * @return claims token
     */
	public IToken getClaimsToken() {
		return gateway.getClaimsToken();
	}
	
	/**
	 * Returns the email Id. 
	 * @return
	 */
	public String getEmailId(){
		return gateway.getEmailId();
	}
	
	/**
	 * Returns the first name. 
	 * @return
	 */
	public String getFirstName(){
		return gateway.getFirstName();
	}
	
	/**
	 * Returns the last name.
	 * @return
	 */
	public String getLastName(){
		return gateway.getLastName();
	}
	
	/**
	 * Returns the PUID. 
	 * @return
	 */
	public long getPUID(){
		return gateway.getPUID();
	}
	
	/**
	 * 
	 * Check authorization for the service
	 * @param logicalURL
	 * @param requestdata
	 * @param resourceName
	 * @return result
	 * @throws GatewayException
	 */
	public boolean isAuthorized(String logicalURL, RequestData requestdata, String securityLevel, String resourceName) throws GatewayException {
		// A public security level returns true before the gateway or token is looked at, so the
		// check passes even with no token.
		if(StringUtils.isNotBlank(securityLevel) && SecurityTypeEnum.isSecurityPublicApp(securityLevel)) {
            LOGGER.debug("Service security level is public");
            return true;
		}
		
		// Gateway, token and logical URL must all be present; otherwise the result is false.
		if (gateway != null && !StringUtils.isBlank(authToken) && !StringUtils.isBlank(logicalURL)) {

			// The app id is appended with no separator, and the resource name only for the
			// authorized-app-user level. Example: logical URL "L", app "A1", resource "S1" gives
			// "LA1/S1"; at another level it gives "LA1"; with no app id it stays "L".
			StringBuilder resourcePath = new StringBuilder(logicalURL);
			if (requestdata != null) {
				if (StringUtils.isNotBlank(requestdata.getAppId())) {
					String appId = requestdata.getAppId();
					resourcePath.append(appId);
					
					if(StringUtils.isNotBlank(securityLevel) && SecurityTypeEnum.isSecurityAuthorizedAppUser(securityLevel)) {
				        LOGGER.debug("Service security level is authorized app user");
						resourcePath.append("/").append(resourceName);
					}
				}
			}
			LOGGER.debug("Resource path: "+ resourcePath.toString());
			
			// POST is used unless the request data names a non-blank method.
			String requestedMethod = MWConstants.HTTP_METHODS.POST.name();
			if (requestdata != null && StringUtils.isNotBlank(requestdata.getRequestedMethod())) {
				requestedMethod = requestdata.getRequestedMethod();
			}
			// IllegalStateException and JSONException are logged and the method falls through to
			// false; a GatewayException from the gateway propagates to the caller.
			try {
				return gateway.hasPermission(resourcePath.toString(), requestedMethod);
			} catch (IllegalStateException e) {
			    LOGGER.error("IllegalStateException exception occured while trying to authorize", e);
			} catch (JSONException e) {
			    LOGGER.error("JSONException exception occured while trying to authorize", e);
			}
		}
		return false;
	}

	/**
	 * Posts a JSON body with userid and whoami keys to the environment's accounts login URL. The
	 * body is read before the connection manager shuts down in the finally block, which also runs
	 * when the call fails. Whatever content comes back is handed to MBAASAuthUser.
	 */
	public static MBAASAuthUser handShakeOauth(String userId, String oAuthToken) throws JSONException, ClientProtocolException, IOException {
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = null;
		client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		HttpPost post = new HttpPost(EnvironmentFactory.getEnvironment().getAccountsLoginURL());
		post.setHeader("Content-Type", "application/json");
		JSONObject jsonOBj = new JSONObject();
		jsonOBj.accumulate(MBAASTokenEnum.userid.name(), userId);
		jsonOBj.accumulate(MBAASTokenEnum.whoami.name(), oAuthToken);
		HttpContext context = new BasicHttpContext();
		HttpEntity entity = new StringEntity(jsonOBj.toString());
		post.setEntity(entity);
		String content;
		try {
			response = client.execute(post, context);
			content = IOUtils.toString(response.getEntity().getContent());
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return new MBAASAuthUser(content);
	}

    public boolean hasPermission(String resourcePath, String requestedPerm) throws GatewayException, IllegalStateException,
			URISyntaxException, JSONException {
		// Unlike isAuthorized, this builds no path and catches nothing, so every listed exception
		// reaches the caller.
		return gateway.hasPermission(resourcePath, requestedPerm);
	}

	public Gateway getGateway() {
		return gateway;
	}

	public void setGateway(Gateway gateway) {
		this.gateway = gateway;
	}

	public GatewayConfig getGatewayConfig() {
		return gatewayConfig;
	}

	public void setGatewayConfig(GatewayConfig gatewayConfig) {
		this.gatewayConfig = gatewayConfig;
	}

	/**
	 * @return the authToken
	 */
	public String getAuthToken() {
		return authToken;
	}

	/**
	 * @param authToken
	 *            the authToken to set
	 */
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

}
