/*
 * Supplies the on-premise environment, with OAuth authentication and the gateway enabled. The
 * constructor fills the config props in three steps: first the given parameter map, then the
 * consumer key and secret read from the config table, then fixed defaults that replace any
 * same-named entries. Applications are merged from the file registry and from deployed blobs in
 * the app_info table. Whether an app counts as legacy is decided by checking app_info first and
 * then the registry. Several URLs are derived from the config props, namely the Accounts base,
 * logout, OAuth and login URLs. The gateway config is built from a mix of instance props and
 * values read through EnvironmentFactory.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.api.gateway.config.GatewayConfig;
import com.wellato.api.gateway.exception.GatewayException;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.logservice.JMSLogService;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.environment.AuthTypeEnum;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.OnPremMobileFabricHealthCheck;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.registry.impl.KonyFileRegistryManager;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * 
 * On premise mobile fabric implementation for the environment. 
 * We can expect every on premise mobile fabric environment to be using this class. 
 *
 */
public class OnPremiseMobileFabricEnvironment extends AbstractEnvironment{

	private static Logger logger = Logger.getLogger(AmazonMobileFabricEnvironment.class);
	
	public static String ACCOUNT_ID = "account_id";
	public static String ACCOUNT_GUID = "account_guid";
	public static String ACCOUNT_API_BASE_URL = "account_api_base_url";
	public static String ACCOUNT_AUTH_URL = "account_auth_url";
	public static String ACCOUNT_UI_BASE_URL = "account_ui_base_url";
	public static String ENVIRONMENT_AUTH_URL = "environment_auth_url";
	public static String ENVIRONMENT_GUID = "environment_guid";
	public static String ENVIRONMENT_NAME = "environment_name";
	public static String ENVIRONMENT_SERVICE_URL = "environment_service_url";
	public static String MOBILE_FABRIC_VERSION = "mobile_fabric_version";
	/**
	 * APP_ID and APP_CONTENT are the app_info column names read by the queries below, and
	 * APP_INFO_TABLE is that table.
	 */
	public static String APP_ID = "application_id";
	public static String APP_CONTENT = "app_content";
	public static String JAR_ID = "jar_id";
	public static String JAR_CONTENT = "jar_content";
	public static String JAR_NAME = "jar_name";
	
	public static String APP_INFO_TABLE = "app_info";
	public static String JAR_INFO_TABLE = "jar_info";

	
	public static final String MOBFAB_ENV_TABLE = "mobilefabric_environment";
	/**
	 * MOBFAB_CONSUMER_KEY and MOBFAB_CONSUMER_SECRET are matched case-insensitively against the
	 * property names in CONFIG_TABLE by populateConfigParamsFromDB.
	 */
	public static final String MOBFAB_CONSUMER_KEY = "consumer_key";
	public static final String MOBFAB_CONSUMER_SECRET = "consumer_secret";
	

	public static enum MOBFAB_CONFIG_ENUM {ENVIRONMENT_NAME, ENVIRONMENT_SERVICE_URL, MOBILE_FABRIC_VERSION};
	
	public OnPremiseMobileFabricEnvironment(){
		
	}
	/**
	 * The order matters here. The database read runs after putAll, so consumer keys from the table
	 * replace any in envConfigParams. The four puts after it replace any same-named values from
	 * either source. For example, GATEWAY_CACHE_CAPACITY always ends up as "2000".
	 */
	public OnPremiseMobileFabricEnvironment(EnvironmentConfigBean configBean, Map<String, String> envConfigParams){
		super(configBean);
		getConfigProps().putAll(envConfigParams);
		populateConfigParamsFromDB();
		getConfigProps().put(ENV_COFIG_PROPS.CORS_ENABLED.name(), ConfigUtility.getProperty((ENV_COFIG_PROPS.CORS_ENABLED.name()), "true"));
		getConfigProps().put(ENV_COFIG_PROPS.HEALTH_CHECK_CACHE_DURATION.name(), "2000");
		getConfigProps().put(ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.name(), "2000");
		getConfigProps().put(ENV_COFIG_PROPS.MIDDLEWARE_HOME.name(), MiddlewareValidationListener.MIDDLEWARE_HOME);
	}
	
	
	@Override
	public AuthTypeEnum getAuthType() {
		return AuthTypeEnum.OAUTH;
	}

	@Override
	public IRegistryManager getRegistryManager() {
		// Each call returns a new registry manager instance, so the registry read and each
		// buildApplication call below use separate objects.
		return new KonyFileRegistryManager();
	}


	/**
	 * Scans every row of CONFIG_TABLE and keeps only the consumer key and secret. It stores them
	 * under CONSUMER_API_KEY and CONSUMER_API_SECRET, and all other rows are ignored. If a name
	 * appears twice, the later row wins. A SQLException logs only its message, so the constructor
	 * goes on without those keys. The result set, statement and connection are closed in finally.
	 */
	private void populateConfigParamsFromDB() {
		MiddlewareUtils.logDebug(logger, "Fetching the Configuaration Details from Database");
		Connection conn = null;
		ResultSet rs = null;
		Statement statement = null;
		try {
			conn = MiddlewareDbManager.getConnection(getEnvConfigBean().getDataSource());
			statement = conn.createStatement();
			rs = statement.executeQuery("select * from " + CONFIG_TABLE);	
			while (rs.next()) {
				String configPropName = rs.getString(CONFIG_PROP_NAME);
				String configPropValue = rs.getString(CONFIG_PROP_VALUE);
				if(configPropName.equalsIgnoreCase(MOBFAB_CONSUMER_KEY)) {
					getConfigProps().put(ENV_COFIG_PROPS.CONSUMER_API_KEY.name(), configPropValue);
				} else if(configPropName.equalsIgnoreCase(MOBFAB_CONSUMER_SECRET)) {
					getConfigProps().put(ENV_COFIG_PROPS.CONSUMER_API_SECRET.name(), configPropValue);
				}

			}
		} catch (SQLException e) {
			MiddlewareUtils.logError(logger, "Error Fetching the Configuration Details from Database:"+ e.getMessage());
		}finally{
			MiddlewareDbManager.close(rs, statement, conn);
		}
	} 
	
	@Override
	public AppHealthCheck getAppHealthCheck() {
		return new OnPremMobileFabricHealthCheck();
	}
	
	/**
	 * On premise mobile fabric applications are identified from database rather than file system. The file system contains only the management console applicaton info.
	 */
	@Override
	public Map<String, Application> getAllApplicationsFromRegistry() {
		// Starts from the file registry's map and adds the database apps into that same map, keyed
		// by application_id. A database app therefore replaces a registry entry with the same key.
		// Every exception is logged as error code 14022. If the registry read fails, null is
		// returned. If a later step fails, the map as filled so far is returned.
		Map<String, Application> allApps = null;
		try{
			allApps = getRegistryManager().getApplicationsFromRegistry();
			//Get all the mobile fabric apps
			fetchAppsFromDB(allApps);
		} catch (AppRegistryException e) {
			String errorCode = "14022";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			MiddlewareUtils.logError(logger, errorMessage);
		}catch(Exception e){
			String errorCode = "14022";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			MiddlewareUtils.logError(logger, errorMessage);
		}
		return allApps;
	}
	
	private void fetchAppsFromDB(Map<String, Application> allAppsFromDB) throws AppRegistryException{
		MiddlewareUtils.logDebug(logger, "Fetching the service definition files from Database");
		Connection conn = null;
		ResultSet rs = null;
		Statement statement = null;
		try {
			conn = MiddlewareDbManager.getConnection(getEnvConfigBean().getDataSource());
			statement = conn.createStatement();
			// Only rows whose app_status is 'deployed' or null are loaded, and any other status is
			// skipped.
			rs = statement.executeQuery("select * from " + APP_INFO_TABLE + " where app_status ='deployed' or app_status is null ");
			while (rs.next()) {
				String appID = rs.getString(APP_ID);
				//Reading the blob
				Blob blob = rs.getBlob(APP_CONTENT);
				InputStream inputStream = null;
				// Each blob is streamed into buildApplication, and the stream is closed per row
				// even when building throws. An AppRegistryException from the build leaves through
				// the outer finally, which closes the database resources, and reaches the caller.
				// A SQLException is logged here and ends the scan.
				try{
					inputStream = blob.getBinaryStream();
					allAppsFromDB.put(appID, getRegistryManager().buildApplication(inputStream));
				}finally{
					MiddlewareUtils.closeStreams(inputStream);
				}
			}
		} catch (SQLException e) {
			MiddlewareUtils.logError(logger, "Error Fetching service definition files from Database", e);
		}finally{
			MiddlewareDbManager.close(rs, statement, conn);
		}
	}

	@Override
	public String getStaticResourcesURL(String contextPath) {
		// Unlike the default environment, this keeps a trailing slash, so "/app" gives "/app/ui/".
		return contextPath + "/ui/";
	}

	@Override
	public String getAccountsBaseUrl() {
		String envUrl = (String)getConfigProps().get(ENV_COFIG_PROPS.KONY_ACCOUNT_API_BASE_URL.name());
		if (envUrl != null && !envUrl.startsWith("http://") && !envUrl.startsWith("https://")) {
			envUrl = "https://" + envUrl;
		}
		envUrl += "/api/v1_0/";
		return envUrl;
	}

	@Override
	public String getLogoutUrl() {
		// SLO is enabled, so logout goes through the Accounts service
		return getAccountsBaseUrl() + "logout?slo=true";
	}

	@Override
	public String doLogoutProcess(OAuthService service,
			Token accessToken, String endpointURL) {
		String responseString = null;
		HttpPost httpRequest = new HttpPost(endpointURL);
		// The token value is sent as the whole Authorization header with no scheme prefix.
		// accessToken must be non-null, because it is read before the try block.
		httpRequest.addHeader("Authorization", accessToken.getToken());
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			// The status code is only logged, and the body is returned whatever the status,
			// including error responses.
			int status = response.getStatusLine().getStatusCode();
			responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
			logger.info("Response Status : "+status);
			logger.info("Response: " + responseString);
		} catch (Exception e) {
			logger.error("Failed to logout user session at Accounts side", e);
		} finally {
			httpRequest.releaseConnection();
		}
		return responseString;
	}

	@Override
	public boolean isGatewayEnabled() {
		return true;
	}
	
	@Override
	public GatewayConfig getGatewayConfig(String authToken, String requestUrl){
			// The tenant id and both auth URLs come through EnvironmentFactory. The account id,
			// account GUID and cache capacity come from this instance's config props.
			String tenantId = EnvironmentFactory.getConfigPropValue(ENV_COFIG_PROPS.TENANT_ID.name()); 
			GatewayConfig gatewayConfig = null;
			
			Map<String,String> configParams = new HashMap<String, String>();
			configParams.put("ACCOUNT_ID_KEY" , getConfigProps().get(ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name()));
			configParams.put("ACCOUNT_GUID_KEY" , getConfigProps().get(ENV_COFIG_PROPS.KONY_ACCOUNT_GUID.name()));
			//Get the Cache Capacity from the config props
			int cacheCapacity = Integer.valueOf(getConfigProps().get(ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.name()));
			// A positive capacity is passed through as it is, so "2000" gives "2000". Zero or a
			// negative value is sent as "-1".
			if(cacheCapacity > 0 ){
				configParams.put("CACHE_CAPACITY" , String.valueOf(cacheCapacity));
			}else{
				configParams.put("CACHE_CAPACITY" , "-1");
			}
			String trustUrl = EnvironmentFactory.getConfigPropValue(ENV_COFIG_PROPS.AUTH_URL.name());
			configParams.put("TRUST_AUTH_URL", trustUrl);
			String aoccountAuthUrl = EnvironmentFactory.getConfigPropValue(ENV_COFIG_PROPS.ACCOUNTS_AUTH_URL.name());
			configParams.put("ACCOUNTS_AUTH_URL", aoccountAuthUrl);
				
			try {
				// If GatewayConfig construction throws a GatewayException, it is logged and null
				// is returned.
				gatewayConfig = new GatewayConfig(getEnvConfigBean().getServiceType(), tenantId, configParams);
			} catch (GatewayException e) {
				logger.error("gateway exception occured while creating IGatway",e);				
			}
		return gatewayConfig;
	}

	@Override
	public QueueService getQueueService() {
		return JMSLogService.getInstance();
	}

	@Override
	public String getAccountsOauthUrl() {
		return (String)getConfigProps().get(ENV_COFIG_PROPS.KONY_ACCOUNT_UI_BASE_URL.name()) + "/oauth/";
	}

	@Override
	public boolean isOnPremLegacyApp(String appId) {
		// An app found in app_info is never legacy. Otherwise the app is legacy only when the file
		// registry can build it. Any exception is logged as code 14022 and the result stays false.
		boolean isLegacyApp = false;
		try{
			//Check if the app is a mobilefabric published application
			if (isMobFabPublishedApp(appId)) {
				return isLegacyApp;
			}
			//Check the registry for non mobile fabric apps
			// When building a legacy applicaiton, build application will not be null
			if (getRegistryManager().buildApplication(appId) != null)
				isLegacyApp = true;
		} catch (AppRegistryException e) {
			String errorCode = "14022";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			MiddlewareUtils.logError(logger, errorMessage);
		}catch(Exception e){
			String errorCode = "14022";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			MiddlewareUtils.logError(logger, errorMessage);
		}
		return isLegacyApp;
	}

	/**
	 * Runs a parameterized lookup on application_id and returns true if at least one row exists. A
	 * SQLException is logged and gives false.
	 */
	private boolean isMobFabPublishedApp(String appId) throws AppRegistryException{
		MiddlewareUtils.logDebug(logger, "Fetching the application from Database with the given appID");
		Connection conn = null;
		ResultSet rs = null;
		Statement statement = null;
		try {
			conn = MiddlewareDbManager.getConnection(getEnvConfigBean().getDataSource());
			StringBuilder queryStr = new StringBuilder();
			queryStr.append("select * from ").append(APP_INFO_TABLE).append(" where ").append(APP_ID).append("=?");
			PreparedStatement preparedStatement = conn.prepareStatement(queryStr.toString());
			// The prepared statement is stored in statement so that the finally block closes it
			// along with the result set and connection.
			statement = preparedStatement;
			preparedStatement.setString(1, appId);
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (SQLException e) {
			MiddlewareUtils.logError(logger, "Error Fetching service definition files from Database", e);
		}finally{
			MiddlewareDbManager.close(rs, statement, conn);
		}
		return false;
	}
	
	@Override
	public String getAccountsLoginURL(){
		String srcURL = (String)getConfigProps().get(ENV_COFIG_PROPS.ACCOUNTS_AUTH_URL.name());
		StringBuilder accountsLoginURL = new StringBuilder();
		Character separator = '/';
		
		int protocolIndex = srcURL.indexOf("//")+2;
		String protocol = srcURL.substring(0, protocolIndex);
		String domain = srcURL.substring(protocolIndex);
		accountsLoginURL.append(protocol).append(domain).append(separator).append("login");
		return accountsLoginURL.toString();
	}
	
	@Override
	public Map<String, Object> getUpdatedConfigProps(Timestamp lastTimestamp) {
		// Reads changed config values from the database through the inherited helper, the same way
		// the default environment does.
		return  getUpdatedConfigPropsFromDatabase(lastTimestamp);
	}
	
}
