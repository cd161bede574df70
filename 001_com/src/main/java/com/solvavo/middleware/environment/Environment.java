package com.solvavo.middleware.environment;

import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.registry.IRegistryManager;

import java.sql.Timestamp;
import java.util.Map;

import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public interface Environment {
    
    /**
     * This is the system property name of the temporary directory, not a path.
     */
    public static final String IO_TMP_DIR = "java.io.tmpdir";
    
    public static final String SYNC_PARAM_PREFIX = "SYNC_";

    /**
     * The %s placeholder takes the environment id, for example "e1" gives
     * "api/v1/environments/e1/applications".
     */
    public static final String WEB_APPS_ADMIN_API = "api/v1/environments/%s/applications";
        
    /**
     * This is the same format as the admin API path without the "api/v1/" prefix; the %s
     * placeholder takes the environment id.
     */
    public static final String WEB_APPS_ACCOUNTS_API = "environments/%s/applications";


    /**
     * flag to check if apigateway is enabled
     * @return
     */
    boolean isGatewayEnabled();
    
    AuthTypeEnum getAuthType();
    
    QueueService getQueueService();

    /**
     * Method to get the {@link IRegistryManager}
     * 
     * @return
     */
    IRegistryManager getRegistryManager();

    /**
     * Gets the {@link AppHealthCheck}
     * 
     * @return
     */
    AppHealthCheck getAppHealthCheck();
 
    
    /**
     * Method to get memcache cluster url
     * 
     * @return
     */
    String getMemcacheCluster();

    /**
     * Method to get kony central data source
     * 
     * @return
     */
    String getKonyCentralDataSource();

    /**
     * Static resources URL for given appid
     * 
     * @param appId
     * @return
     */
    String getStaticResourcesURL(String appId);

    /**
     * Returns the Accounts base url
     * 
     * @param appId
     * @return
     */
    String getAccountsBaseUrl(String appId);
    
    /**
     * Returns the Accounts OAuth url
     * @param appId
     * @return
     */
    String getAccountsOauthUrl(String appId);
    
    /**
     * Returns the Accounts login URL for the given app ID.
     */
    String getAccountsLoginURL(String appId);
    
    
    /**
     * do authorization based logout like sso logout.
     * @param mwservice
     * @param authCreds
     * @param authName
     * @return
     */
    String doLogoutProcess(OAuthService mwservice, Token authCreds, String authName);    

    /**
     * Method to check memcache status
     * 
     * @return
     */
    boolean isMemCacheEnabled();
    
    /**
     * Returns logout URL for give app-ID.
     * @param appId
     * @return
     */
    String getLogoutUrl(String appId);
    
    /**
     * Reports whether the given app ID is treated as an on-premise legacy app by this environment.
     */
    boolean isOnPremLegacyApp(String appId);
    
    /**
     * This method should return any configs that have been updated since 'lastUpdatedTime'.
     * @param lastUpdatedTime
     * @return
     */
    @Deprecated
    Map<String, Object> getUpdatedConfigProps(Timestamp lastUpdatedTime);

    /**
     * Method to get number of middleware nodes currently running in the server. 
     * @return
     */
    int getNumberOfNodes();
    
    /**
	 * Method to provide environment specific configuration values 
	 * @return environment specific configuration values
	 */
	EnvironmentConfigBean getEnvConfigBean();

	/**
	 * Method that provides the appropriate Url to hit when downloading web app
	 * @param environmentId
	 * @param appID
	 * @return
	 */
	String getWebAppsAPI(String environmentId, String appID);    
    
    
}
