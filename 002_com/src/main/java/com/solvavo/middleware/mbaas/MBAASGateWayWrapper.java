/*
 * Wraps a gateway client for one auth token and answers identity and permission questions about
 * the caller. The constructor resolves a GatewayConfig from the environment for the token and
 * requested URL, then builds the Gateway from it. Most instance methods delegate straight to that
 * gateway. isAuthorized first builds a resource path and then asks for POST permission.
 * handShakeOauth stands apart as a static call: it posts a user id and OAuth token to the accounts
 * login URL and turns the response body into an MBAASAuthUser.
 */
package com.solvavo.middleware.mbaas;

import com.wellato.api.auth.jwt.common.IToken;
import com.wellato.api.gateway.config.GatewayConfig;
import com.wellato.api.gateway.core.Gateway;
import com.wellato.api.gateway.core.IGateway;
import com.wellato.api.gateway.exception.GatewayException;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class MBAASGateWayWrapper {
	private static final Logger logger= Logger.getLogger(MBAASGateWayWrapper.class);
	private IGateway gateway;
	private GatewayConfig gatewayConfig;
	/**
	 * Kept so that isAuthorized can refuse a blank token without asking the gateway.
	 */
	private String authToken;

	
	public MBAASGateWayWrapper(String authToken, String requestedUrl) throws GatewayException
	{
		this.authToken=authToken;
		// The config must be set before the next line, because the Gateway is built from
		// getGatewayConfig(); a GatewayException from either call aborts construction.
		setGatewayConfig(EnvironmentFactory.getEnvironment().getGatewayConfig(authToken, requestedUrl));
		gateway = new Gateway(getGatewayConfig(),authToken, MiddlewareUtils.getRequestId());
	}


	public String getAppKey()
	{
		return gateway.getAppKey();
	}
	
	public Map<String,Object> getBackendToken(String backendId) throws GatewayException, URISyntaxException, JSONException
	{
		return gateway.getBackendToken(backendId);
	}
	
	public IToken getClaimsToken()
	{
		return gateway.getClaimsToken();
	}

	public String getEmailId()
	{
		return gateway.getEmailId();
	}

	public String getFirstName()
	{
		return gateway.getFirstName();
	}

	public String getLastName()
	{
		return gateway.getLastName();
	}
	
	public long getPUID()
	{
		return gateway.getPUID();
	}
	
	public boolean isAuthorized(String logicalUrl,String appId,Service service) throws GatewayException
	{
		//public app services are not authorized through the gateway
		if( service != null && service.isSecurityPublicApp()) {
			logger.debug("service security level is public");
			return true;
		}		
		
		// A null gateway, a blank token or a blank logicalUrl skips the permission check and falls
		// through to false.
		if(gateway != null && !StringUtils.isBlank(authToken) && !StringUtils.isBlank(logicalUrl))
		{
			// appId is appended with no separator. The service id is appended after "/" only when
			// appId is non-null and the service is authorized-app-user. For example, logicalUrl
			// "/apps/", appId "A1" and service id "s1" give "/apps/A1/s1", while a null appId
			// gives just "/apps/".
			StringBuilder resourcePath = new StringBuilder(logicalUrl);
			if(appId != null)
			{
				resourcePath.append(appId);
				if(service != null && service.isSecurityAuthorizedAppUser()) {
					logger.debug("service security level is authorized app user");
					resourcePath.append("/").append(service.getId());
				}
			}
			logger.debug("resource path: "+ resourcePath.toString());
			try {
				// These three exceptions are logged and end in false; a GatewayException is not
				// caught and reaches the caller.
				return gateway.hasPermission(resourcePath.toString(),MWConstants.HTTP_METHODS.POST.name());	
			} catch (IllegalStateException e) {
				logger.error("IllegalStateException exception occured while trying to authorize",e);
			} catch (URISyntaxException e) {
				logger.error("URISyntaxException exception occured while trying to authorize",e);
			} catch (JSONException e) {
				logger.error("JSONException exception occured while trying to authorize",e);
			}		
		}		
		return false;
	}
	/**
	 * Each call builds its own HttpClient, and the finally block shuts its connection manager down
	 * whether the exchange succeeds or throws.
	 */
	public static MBAASAuthUser handShakeOauth(String userId,String oAuthToken) throws JSONException, ClientProtocolException, IOException{
		HttpClient client = new DefaultHttpClient();
		try {
		HttpResponse response=null;		
		client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);		
				// get saas/login call url from env confFile
		HttpPost post = new HttpPost(EnvironmentFactory.getEnvironment().getAccountsLoginURL());				
		post.setHeader("Content-Type", "application/json");
		// post parameter goes here
		JSONObject jsonOBj=new JSONObject();												
		// The JSON keys are the enum constant names, userid and whoami.
		jsonOBj.accumulate(MBAASTokenEnum.userid.name(), userId);
		jsonOBj.accumulate(MBAASTokenEnum.whoami.name(), oAuthToken);
		
		//Accounts LoginAPI call for validating/Authenticating	
		HttpContext context = new BasicHttpContext();
		HttpEntity entity = new StringEntity(jsonOBj.toString());
		post.setEntity(entity);		
		response = client.execute(post, context);		
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));		
		StringBuffer userDetails = new StringBuffer();
		String line = "";			
		// Lines are joined with no separator, so line breaks in the response body do not reach
		// MBAASAuthUser.
		while ((line = reader.readLine()) != null) {
			userDetails.append(line );
		}		
		return new MBAASAuthUser(userDetails.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Unlike isAuthorized, there is no public-app shortcut and no path building, and every
	 * exception propagates.
	 */
	public boolean hasPermission(String resourcePath,String requestedPerm) throws GatewayException, IllegalStateException, URISyntaxException, JSONException
	{
		return gateway.hasPermission(resourcePath,requestedPerm);
	}
	
	public IGateway getGateway()
	{
		return gateway;
	}


	/**
	 * Replaces the gateway that all delegating methods use; gatewayConfig keeps its old value.
	 */
	public void setGateway(IGateway gateway)
	{
		this.gateway = gateway;
	}
	public GatewayConfig getGatewayConfig() {
		return gatewayConfig;
	}
	public void setGatewayConfig(GatewayConfig gatewayConfig) {
		this.gatewayConfig = gatewayConfig;
	}
}
