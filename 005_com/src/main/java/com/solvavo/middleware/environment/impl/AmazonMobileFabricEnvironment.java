/*
 * Builds a cloud-hosted middleware environment whose settings come from JVM system properties. The
 * constructor picks a prefix by service type. It then copies every S3_CONFIG_ENUM and
 * ENV_COFIG_PROPS name into the shared config-props map, trying the prefixed property first and
 * the bare one second, and then overwrites a few keys with defaults. Later accessors read that map
 * to build account, login, logout and OAuth URLs, the data source name, the memcache list and a
 * GatewayConfig. The gateway config also uses auth URLs from EnvironmentFactory and a tenant id
 * taken from the request URL.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.api.gateway.config.GatewayConfig;
import com.wellato.api.gateway.exception.GatewayException;
import com.wellato.api.gateway.util.GatewayUtil;
import com.wellato.api.gateway.util.ServiceType;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.connectors.logservice.SQSLogService;
import com.solvavo.middleware.environment.AuthTypeEnum;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.CloudAppHealthCheck;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.registry.impl.KonyS3RegistryManager;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Amazon Implementation for MF environment.
 *
 */
public class AmazonMobileFabricEnvironment extends AbstractEnvironment {
	/**
	 * Prefix used for lookups when the service type is SYNC.
	 */
	private static final String SYNC_PARAM_PREFIX = "SYNC_";
	/**
	 * Prefix used for lookups when the service type is INTEGRATION.
	 */
	private static final String SERVER_PARAM_PREFIX = "SERVER_";
	private static Logger logger = Logger.getLogger(AmazonMobileFabricEnvironment.class);
	/**
	 * Set only by the configuration constructor. For any other service type it stays null, and
	 * string concatenation then puts the text "null" before the name in the prefixed lookup.
	 */
	private String paramPrefix;

	/**
	 * Names of the system properties copied into the config-props map; each constant's name() is
	 * used as both the property name and the map key.
	 */
	public enum S3_CONFIG_ENUM {
		AWS_ACCESS_KEY_ID, AWS_SECRET_KEY, SERVERAPPS_AMAZON_S3_CONFIG, C_ELASTIC_BEANSTALK_ID, CUSTOMECODE_ENABLED,
		TIMEOUT_IPA, TIMEOUT_PLIST, TIMEOUT_APK, TIMEOUT_IMG, SQS_QUEUE_URL, S3_STATIC_RESOURCES_URL,
		JDBC_DEVICEDB_CONNECTION_STR, JDBC_DEVICEDB_USER, JDBC_DEVICEDB_PASSWORD, MEMCACHE_CLUSTER, AMAZON_EBS_ID,
		ENV_REGION, AMAZON_ACCOUNT_ID, SNS_TOPIC_ARN, MAX_RETRIES, READ_TIMEOUT, CONN_TIMEOUT, KONY_DEVICEDB_DS, EVENTS_MAXSIZE_BYTES
	};

	/**
	 * Leaves paramPrefix null and loads nothing into the config-props map.
	 */
	public AmazonMobileFabricEnvironment() {
	}

	public AmazonMobileFabricEnvironment(EnvironmentConfigBean configBean) {

		super(configBean);


		if (configBean.getServiceType() == ServiceType.INTEGRATION) {
			paramPrefix = SERVER_PARAM_PREFIX;
		} else if (configBean.getServiceType() == ServiceType.SYNC) {
			paramPrefix = SYNC_PARAM_PREFIX;
		}

		// Prefixed system properties take precedence, unprefixed ones are the fallback
		MiddlewareUtils.logDebug(logger,"Populating the Environment Variables..");
		// A property missing under both the prefixed and the bare name is stored as a null value.
		for (S3_CONFIG_ENUM config : S3_CONFIG_ENUM.values()) {
			getConfigProps().put(config.name(), getSystemProperty(config.name()));
		}
		
		for(Environment.ENV_COFIG_PROPS envConfig : Environment.ENV_COFIG_PROPS.values()) {
			getConfigProps().put(envConfig.name(), getSystemProperty(envConfig.name()));
		}

		// These run after the loops so that defaults replace the nulls stored there; e.g. with no
		// READ_TIMEOUT property set, the key ends up as "300000".
		getConfigProps().put(S3_CONFIG_ENUM.MAX_RETRIES.name(), getSystemProperty(S3_CONFIG_ENUM.MAX_RETRIES.name(), "3"));
		getConfigProps().put(S3_CONFIG_ENUM.READ_TIMEOUT.name(), getSystemProperty(S3_CONFIG_ENUM.READ_TIMEOUT.name(), "300000"));
		getConfigProps().put(S3_CONFIG_ENUM.CONN_TIMEOUT.name(), getSystemProperty(S3_CONFIG_ENUM.CONN_TIMEOUT.name(), "50000"));
		// Unlike its neighbours this key gets no default, so it stays null when unset.
		getConfigProps().put(ENV_COFIG_PROPS.HEALTH_CHECK_CACHE_DURATION.name(), getSystemProperty(HEALTH_CHECK_CACHE_DURATION));
		getConfigProps().put(ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.name(), getSystemProperty(ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.name(), "2000"));
		getConfigProps().put(S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name(), getSystemProperty(S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name(),"java:comp/env/jdbc/KDCDB"));
		// CORS_ENABLED comes from ConfigUtility instead of system properties, with "true" as the
		// fallback.
		getConfigProps().put(ENV_COFIG_PROPS.CORS_ENABLED.name(), ConfigUtility.getProperty(ENV_COFIG_PROPS.CORS_ENABLED.name(), "true"));
		
	}

	/**
	 * Same lookup as the one-argument form, returning defaultValue only when both the prefixed and
	 * the bare property are absent.
	 */
	private String getSystemProperty(String paramName, String defaultValue){
		String value = getSystemProperty(paramName);
		return value == null ? defaultValue : value;
	}

	/**
	 * For INTEGRATION, SERVER_MAX_RETRIES wins over MAX_RETRIES; the bare name is read only when
	 * the prefixed one is null.
	 */
	private String getSystemProperty(String paramName){
		String paramValue = System.getProperty(paramPrefix + paramName);
		if(paramValue == null)
			paramValue = System.getProperty(paramName);
		return paramValue;
	}


	@Override
	public AuthTypeEnum getAuthType() {
		return AuthTypeEnum.OAUTH;
	}

	@Override
	public QueueService getQueueService() {
		return SQSLogService.getInstance();
	}
	
	@Override
	public IRegistryManager getRegistryManager() {
		return new KonyS3RegistryManager();
	}

   @Override
	public String getMemcacheCluster() {
		// Turns a pipe-separated list into a space-separated one, e.g. "a:11211|b:11211" becomes
		// "a:11211 b:11211"; trim drops spaces left by leading or trailing pipes.
		String memCacheCluster = getConfigProps().get(S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name());
		if(memCacheCluster!=null) {
			memCacheCluster = StringUtils.replace(memCacheCluster,"|"," ").trim();			
		}
		return memCacheCluster;
	}


	@Override
	public AppHealthCheck getAppHealthCheck() {
		return new CloudAppHealthCheck();
	}

	@Override
	public String getKonyCentralDataSource() {
		return getConfigProps().get(S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name());
	}

	@Override
	public String getStaticResourcesURL(String contextPath) {
		return getConfigProps().get(S3_CONFIG_ENUM.S3_STATIC_RESOURCES_URL.name());
	}

	@Override
	public String getAccountsBaseUrl() {
		String envUrl = getConfigProps().get(ENV_COFIG_PROPS.KONY_ACCOUNT_API_BASE_URL.name());
		if(envUrl!= null && !(envUrl.startsWith("http") || envUrl.startsWith("https"))){
			envUrl = "https://"+envUrl;
		}
		return envUrl;
	}

	@Override
	public String getLogoutUrl() {
		String baseUrl =getAccountsBaseUrl();
		String logoutUrl=null;
		// Avoids a double slash when the base URL ends with "/". A null base URL falls to the else
		// branch and yields "null/logout".
		if(baseUrl!=null&&baseUrl.endsWith("/")){
			logoutUrl=baseUrl+"logout";
		}else{
			logoutUrl=baseUrl+"/"+"logout";
		}
		return logoutUrl;
	}

	@Override
	public String doLogoutProcess(OAuthService service, Token accessToken, String endpointURL) {
		logger.info("Calling URL: " + endpointURL);
		OAuthRequest request = new OAuthRequest(Verb.GET,endpointURL);
		service.signRequest(accessToken, request);
		Response response = request.send();
		String result = response.getBody();
		return result;
	}

	@Override
	public boolean isGatewayEnabled() {
		return true;
	}


	@Override
	public GatewayConfig getGatewayConfig(String authToken, String requestUrl) {
		GatewayConfig gatewayConfig = null;
		Map<String, String> configParams = new HashMap<String, String>();
		String konyAccountId = getConfigProps().get(ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name());
		String konyAccountGuid = getConfigProps().get(ENV_COFIG_PROPS.KONY_ACCOUNT_GUID.name());
		configParams.put("ACCOUNT_ID_KEY", konyAccountId);
		configParams.put("ACCOUNT_GUID_KEY", konyAccountGuid);
		// Keeps the default when the property is missing or not a valid integer, because the
		// NumberFormatException is swallowed.
		int cacheCapacityInt = GATEWAY_CACHE_CAPACITY_DEFAULT_VALUE;
		try {
			/*
			 * Fetching the GATEWAY_CACHE_CAPACITY from the config props.
			 */
			String cacheCapacity = getConfigProps().get(ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.name());

			if (cacheCapacity != null)
				cacheCapacityInt = Integer.parseInt(cacheCapacity);
		} catch (NumberFormatException e) {
		}
		// A capacity of zero or below, whether parsed or default, is sent to the gateway as "-1".
		if (cacheCapacityInt > 0)
			configParams.put("CACHE_CAPACITY", String.valueOf(cacheCapacityInt));
		else {
			// Non-positive capacities are passed on as -1.
			configParams.put("CACHE_CAPACITY", "-1");
		}
		try {
			String accountsAuthUrl = EnvironmentFactory.getConfigPropValue(ENV_COFIG_PROPS.ACCOUNTS_AUTH_URL.name());
			String trustAuthUrl = EnvironmentFactory.getConfigPropValue(ENV_COFIG_PROPS.TRUST_AUTH_URL.name()); 
			String authURL = EnvironmentFactory.getConfigPropValue(ENV_COFIG_PROPS.AUTH_URL.name());
			


			logger.info("Gateway version : "+GatewayUtil.getVersion());
			logger.info("GATEWAY_CACHE_CAPACITY : " + cacheCapacityInt);
			logger.info("AUTH_URL : " + authURL);
			logger.info("ACCOUNTS_AUTH_URL : "+accountsAuthUrl);
			logger.info("TRUST_AUTH_URL : "+trustAuthUrl);
		

			// Stays empty when no request URL is given; a malformed URL throws URISyntaxException
			// and no config is built.
			String tenantId="";
			if(requestUrl!=null) { 
				tenantId=GatewayUtil.getTenantId(new URI(requestUrl));
			}
			// Without both ACCOUNTS_AUTH_URL and TRUST_AUTH_URL the legacy AUTH_URL constructor is used
			if(StringUtils.isNotBlank(accountsAuthUrl) && StringUtils.isNotBlank(trustAuthUrl))
			{	
				logger.debug("Found ACCOUNTS_AUTH_URL, using new version of Gateway constructor");
				configParams.put("ACCOUNTS_AUTH_URL", accountsAuthUrl);
				configParams.put("TRUST_AUTH_URL", trustAuthUrl);
				gatewayConfig = new GatewayConfig(getEnvConfigBean().getServiceType(),tenantId,configParams);
			}
			else
			{
				logger.debug("Using legacy version of Gateway constructor with AUTH_URL");
				gatewayConfig = new GatewayConfig(authURL,getEnvConfigBean().getServiceType(),tenantId,configParams);	
			}
		} catch (GatewayException e) {
			logger.error("gateway exception occured while creating IGatway", e);
		} catch (URISyntaxException e) {
			logger.error("Uri syntax exception while creating IGatway", e);
		} 
		return gatewayConfig;
	}
	


	@Override
	public String getAccountsOauthUrl() {
		String accountAPIURL=getConfigProps().get(ENV_COFIG_PROPS.KONY_ACCOUNT_API_BASE_URL.name());
		if(accountAPIURL!=null){
		      int start=0;
		      if(accountAPIURL.startsWith("http://")){
		           start="http://".length();
		      }
		      if(accountAPIURL.startsWith("https://")){
		    	  start="https://".length();
		      } 
		      int index=accountAPIURL.substring(start).indexOf("/");
		      if(index!=-1){
		    	   accountAPIURL=accountAPIURL.substring(0,start+index);
		      }
		      if((!(accountAPIURL.startsWith("http://")))
		    			&&(!(accountAPIURL.startsWith("https://")))){
		    	  accountAPIURL="http://"+ accountAPIURL;
		      }
		}
		return accountAPIURL+ "/oauth/";
	}

	@Override
	public boolean isOnPremLegacyApp(String appId) {
		return false;
	}

	@Override
	public String getAccountsLoginURL() {
		String srcURL = getConfigProps().get(ENV_COFIG_PROPS.AUTH_URL.name());
		if (srcURL == null) {
			return null;
		}
		StringBuilder accountsLoginURL = new StringBuilder();	
		int protocolIndex = srcURL.indexOf("//") + 2 ;
		String protocol = srcURL.substring(0, protocolIndex);
		String domain = srcURL.substring(protocolIndex); 
		
		accountsLoginURL.append(protocol).append("accounts").append(".").append(domain).append("/").append("login");
		return accountsLoginURL.toString();
	}
	
	@Override
	public Map<String,Object> getUpdatedConfigProps(Timestamp lastTimestamp) {
		// Always returns the two payload-logging flags from the config-props map plus the caller's
		// timestamp under "lastTimeStamp"; lastTimestamp itself does not affect which values are
		// returned.
		Map<String,Object> propMap=new HashMap<String, Object>();
			propMap.put(ENV_COFIG_PROPS.LOG_DATASOURCE_PAYLOAD.name(),getConfigProps().get(ENV_COFIG_PROPS.LOG_DATASOURCE_PAYLOAD.name()));
			propMap.put(ENV_COFIG_PROPS.LOG_DEVICE_PAYLOAD.name(),getConfigProps().get(ENV_COFIG_PROPS.LOG_DEVICE_PAYLOAD.name()));
			propMap.put("lastTimeStamp", lastTimestamp);
			return propMap;
		}
	
	}
