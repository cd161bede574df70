/*
 * Supplies the configuration and service hooks for a plain middleware environment with no gateway
 * and default authentication. The constructor builds the config props from JVM system properties
 * and then adds fixed entries. The registry manager is created by loading a class by name, and the
 * queue service is the shared JMS log service. The method for the Accounts login URL returns null,
 * as do the base and OAuth URL methods and the gateway config. Logout is a bare POST to a given
 * endpoint, and config updates come from the inherited database lookup.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.api.gateway.config.GatewayConfig;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.logservice.JMSLogService;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.environment.AuthTypeEnum;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.OnPremMobileFabricHealthCheck;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class DefaultEnvironment extends AbstractEnvironment{

	private static Logger logger = Logger.getLogger(DefaultEnvironment.class);
	public DefaultEnvironment(){
		
	}
	
	/**
	 * Copies each non-blank JVM system property whose name equals an ENV_COFIG_PROPS constant into
	 * the config props. The four puts that follow run after the loop, so MIDDLEWARE_HOME,
	 * CORS_ENABLED, KONY_ACCOUNT_ID and ENVIRONMENT_ID always come from the listener or
	 * ConfigUtility and replace any system property of the same name.
	 */
	public DefaultEnvironment(EnvironmentConfigBean configBean){
		super(configBean);
		ENV_COFIG_PROPS[] values = Environment.ENV_COFIG_PROPS.values();
		for (ENV_COFIG_PROPS envConfig:values){
			String value = System.getProperty(envConfig.name());
			if(!StringUtils.isBlank(value)){
				getConfigProps().put(envConfig.name(), value);				
			}
		}
		getConfigProps().put(ENV_COFIG_PROPS.MIDDLEWARE_HOME.name(), MiddlewareValidationListener.MIDDLEWARE_HOME);
		// CORS_ENABLED falls back to "true" when ConfigUtility has no value for it.
		getConfigProps().put(ENV_COFIG_PROPS.CORS_ENABLED.name(), ConfigUtility.getProperty((ENV_COFIG_PROPS.CORS_ENABLED.name()), "true"));
		getConfigProps().put(ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name(), ConfigUtility.getProperty(ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name()));
		getConfigProps().put(ENV_COFIG_PROPS.ENVIRONMENT_ID.name(), ConfigUtility.getProperty(ENV_COFIG_PROPS.ENVIRONMENT_ID.name()));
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
	public Object getRegistryManager() {
		
		// Loads the registry manager class by name and calls its public no-argument constructor.
		// Any failure is logged and null is returned, so callers must handle a null result. Such
		// failures include a missing class, a missing constructor or an exception thrown by the
		// constructor.
		try{
			Class<?> cl = Class.forName("com.solvavo.middleware.registry.impl.KonyFileRegistryManager");
		    Constructor<?> cons = cl.getConstructor();
		    return cons.newInstance();
		}catch(Exception e){
			MiddlewareUtils.logError(logger, "Error Instantiating Registry Manager", e);
		}
		return null;
	}
	
	@Override
	public AppHealthCheck getAppHealthCheck() {
		return new OnPremMobileFabricHealthCheck();
	}

	@Override
	public String getStaticResourcesURL(String contextPath) {
		// No trailing slash here: a context path "/app" gives "/app/ui".
		return contextPath + "/ui";
	}
	
	@Override
	public GatewayConfig getGatewayConfig(String authToken, String requestUrl){
		return null;
	}

	@Override
	public String getAccountsBaseUrl() {
		return null;
	}

	@Override
	public QueueService getQueueService() {
		//This should be an interface/factory.
		return JMSLogService.getInstance();
	}

	@Override
	public String getAccountsOauthUrl() {
		return null;
	}

	@Override
	public String getLogoutUrl() {
		// SLO is disabled for regular administration console
		return "/j_spring_security_logout";
	}

	@Override
	public String doLogoutProcess(OAuthService service,
			Token accessToken, String endpointURL) {
		String responseString = null;
		// Sends an empty POST with no headers to endpointURL. It returns the response body decoded
		// as UTF-8, or null if the request or the read throws. The finally block releases the
		// connection in both cases.
		HttpPost httpRequest = new HttpPost(endpointURL);
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			logger.error("Failed to logout user session at Accounts side", e);
		} finally {
			httpRequest.releaseConnection();
		}
		return responseString;
	}

	@Override
	public boolean isOnPremLegacyApp(String appId) {
		// For regular middleware console, app is not a legacy app
		return false;
	}

	@Override
	public String getAccountsLoginURL() {
		return null;
	}
	
	@Override
	public Map<String, Object> getUpdatedConfigProps(Timestamp lastTimestamp){
		// Reads changed config values from the database through the inherited helper.
		return getUpdatedConfigPropsFromDatabase(lastTimestamp);
	}
	
}
