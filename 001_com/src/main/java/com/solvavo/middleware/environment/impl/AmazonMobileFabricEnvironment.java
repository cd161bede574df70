/*
 * Environment for the cloud deployment. Settings come from S3Config-named properties, logging goes
 * through the SQS queue service, and the registry manager is S3-backed. The node count is cached
 * in a field: the constructor fills it once when a region is configured and the load-balancer
 * lookup did not report false, and reloadNumberOfNodes refreshes it on every 30th call. Accounts
 * URLs get an https prefix when the given value lacks one, and logout sends a GET request signed
 * with the OAuth token through the scribe service.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.connectors.logservice.SQSLogService;
import com.solvavo.middleware.environment.AuthTypeEnum;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.CloudAppHealthCheck;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.registry.impl.KonyS3RegistryManager;
import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class AmazonMobileFabricEnvironment extends AbstractEnvironment {

    // number of reload calls between cloud instance lookups
    private static final int CLOUD_INSTANCE_API_FREQUENCY = 30;
    private static final Logger LOGGER = Logger.getLogger(AmazonMobileFabricEnvironment.class);
    /**
     * Starts at 1 and changes only when a cloud-instance lookup returns a non-null count.
     */
    private int numberOfNodes = 1;
    /**
     * Three states: null means not yet known, either because no region was set or the lookup gave
     * no answer; FALSE stops all later node lookups; TRUE allows them.
     */
    private Boolean isLoadBalancerExists = null;
    /**
     * Counts reloadNumberOfNodes calls since the last lookup and is reset to 0 after each lookup.
     */
    private int timerCounter = 0;
    
    public AmazonMobileFabricEnvironment(){
    }
    
    public AmazonMobileFabricEnvironment(EnvironmentConfigBean configBean){
        super(configBean);
        String region = ConfigUtility.getProperty(S3Config.ENV_REGION.name());
        LOGGER.info("ENV_REGION value : "+region);
        String awsEBSId = ConfigUtility.getProperty(S3Config.AMAZON_EBS_ID.name());
        // Without a region no AWS call is made, so isLoadBalancerExists stays null and the node
        // count stays 1 until a reload succeeds.
        if(StringUtils.isNotBlank(region)){
            isLoadBalancerExists = AWSUtils.isLoadBalancerExists(awsEBSId);
            if(Boolean.FALSE != isLoadBalancerExists){
                loadNumberOfNodes();
            }
        }else{
            LOGGER.error("ENV_REGION is not set in this environment");
        }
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
        String memCacheCluster = ConfigUtility.getProperty(S3Config.MEMCACHE_CLUSTER.name());
        if(memCacheCluster!=null){
            memCacheCluster = StringUtils.replace(memCacheCluster, "|", " ").trim();
        }
        return memCacheCluster;
    }

    @Override
    public AppHealthCheck getAppHealthCheck(){
        return new CloudAppHealthCheck();
    }

    @Override
    public String getKonyCentralDataSource() {
        return ConfigUtility.getProperty(S3Config.KONY_DEVICEDB_DS.name());
    }

    @Override
    public String getStaticResourcesURL(String contextPath) {
        return ConfigUtility.getProperty(S3Config.S3_STATIC_RESOURCES_URL.name());
    }

    @Override
    public String getAccountsBaseUrl(String envUrl) {
        if ((null != envUrl) && !(envUrl.startsWith("http") || envUrl.startsWith("https"))) {
        	envUrl = "https://" + envUrl;
        }
    	return envUrl;
    }

    @Override
    public String getLogoutUrl(String envUrl){
        String baseUrl = getAccountsBaseUrl(envUrl);
        String logoutUrl = null;
        // The trailing-slash check avoids a double slash: a base ending in "/" gets "logout", and
        // any other base gets "/logout".
        if(baseUrl != null && baseUrl.endsWith("/")){
            logoutUrl = baseUrl + "logout";
        }else{
            logoutUrl = new StringBuilder().append(baseUrl).append("/").append("logout").toString();
        }
        return logoutUrl;
    }

    @Override
    public String doLogoutProcess(OAuthService service, Token accessToken, String endpointURL) {
        LOGGER.info("Calling URL: "+endpointURL);
        OAuthRequest request;
        String result =  null;
        try {
            request = new OAuthRequest(Verb.GET, endpointURL);
            service.signRequest(accessToken, request);
            Response response = request.send();
            result = response.getBody();
        }catch(Exception e){
            LOGGER.error("Failed to do logout", e);
        }
        return result;
    }

    @Override
    public boolean isGatewayEnabled(){
        return true;
    }

    @Override
    public boolean isOnPremLegacyApp(String appId) {
        return false;
    }

    @Override
    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    /**
     * Called repeatedly. Calls 1 to 29 only increment the counter, and call 30 gives 30 % 30 == 0,
     * which triggers the lookup and resets the counter. An unknown load-balancer state is resolved
     * first, but loadNumberOfNodes runs even if that check now returns FALSE.
     */
    public void reloadNumberOfNodes() {
        if(Boolean.FALSE != isLoadBalancerExists){
            timerCounter++;
            if(timerCounter%CLOUD_INSTANCE_API_FREQUENCY == 0){
                if(isLoadBalancerExists == null){
                    isLoadBalancerExists = AWSUtils.isLoadBalancerExists(ConfigUtility.getProperty(S3Config.AMAZON_EBS_ID.name()));
                }
                loadNumberOfNodes();
                timerCounter = 0;
            }
        }
    }

    private void loadNumberOfNodes(){
        // A null count from AWS keeps the previous value, so a failed lookup never drops the count
        // below what it was.
        Integer numberOfNodesObj = AWSUtils.getNumberOfCloudInstances(ConfigUtility.getProperty(S3Config.AMAZON_EBS_ID.name()));
        if (numberOfNodesObj != null) {
            numberOfNodes = numberOfNodesObj;
        }
    }

    @Override
    public String getWebAppsAPI(String accountsBaseUrl, String envGuid) {
        // The path has no leading slash, so accountsBaseUrl must end with "/" for the result to be
        // well formed. A guid G gives base + "environments/G/applications".
        String accountsUrl = String.format("environments/%s/applications", envGuid);
        return accountsBaseUrl.concat(accountsUrl);
    }
}
