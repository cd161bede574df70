/*
 * Cloud environment backed by AWS. Settings come from configuration keys named by S3Config, logs
 * go to an SQS-backed queue service, the registry is S3-based, and logout sends a GET signed with
 * the caller's OAuth token. The node count is cached in a field. The constructor loads it once
 * when a region is configured and the load balancer lookup did not return false.
 * reloadNumberOfNodes refreshes it on every thirtieth call, so something must call that method
 * periodically to keep getNumberOfNodes current. The load balancer flag is state shared by the
 * constructor and these two methods.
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class AmazonMobileFabricEnvironment extends AbstractEnvironment {

	public enum S3_CONFIG_ENUM {
		AWS_ACCESS_KEY_ID, AWS_SECRET_KEY, SERVERAPPS_AMAZON_S3_CONFIG, C_ELASTIC_BEANSTALK_ID, CUSTOMECODE_ENABLED,
		TIMEOUT_IPA, TIMEOUT_PLIST, TIMEOUT_APK, TIMEOUT_IMG, SQS_QUEUE_URL, S3_STATIC_RESOURCES_URL,
		JDBC_DEVICEDB_CONNECTION_STR, JDBC_DEVICEDB_USER, JDBC_DEVICEDB_PASSWORD, MEMCACHE_CLUSTER, AMAZON_EBS_ID,
		ENV_REGION, AMAZON_ACCOUNT_ID, SNS_TOPIC_ARN, MAX_RETRIES, READ_TIMEOUT, CONN_TIMEOUT, KONY_DEVICEDB_DS, EVENTS_MAXSIZE_BYTES
	};
    private static final Logger LOGGER = LogManager.getLogger(AmazonMobileFabricEnvironment.class);
    private static final int CLOUD_INSTANCE_API_FREQUENCY = 30;
    /**
     * Starts at 1 and keeps its last value whenever a lookup returns null.
     */
    private int numberOfNodes = 1;
    /**
     * Three states: null means the lookup was skipped or gave no answer, and TRUE or FALSE is its
     * result; only FALSE stops node counting.
     */
    private Boolean isLoadBalancerExists;
    /**
     * Counts calls to reloadNumberOfNodes since the last refresh and is reset to 0 after each
     * refresh.
     */
    private int timerCounter;

    public AmazonMobileFabricEnvironment() {
	}

	public AmazonMobileFabricEnvironment(EnvironmentConfigBean configBean) {
		super(configBean);
		String region = ConfigUtility.getProperty(S3Config.ENV_REGION.name());
        LOGGER.info("ENV_REGION value : {}", region);
        String awsEBSId = ConfigUtility.getProperty(S3Config.AMAZON_EBS_ID.name());

        // Without a region no AWS lookup is made and the flag stays null, so reloadNumberOfNodes
        // retries the lookup later.
        if (StringUtils.isNotBlank(region)) {
            isLoadBalancerExists = AWSUtils.isLoadBalancerExists(awsEBSId);
            // Both TRUE and null go on to load the count; only FALSE skips it.
            if (Boolean.FALSE != isLoadBalancerExists) {
                loadNumberOfNodes();
            }
        } else {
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
		if (memCacheCluster != null) {
			// Pipe-separated server lists become space-separated, e.g. "a:11211|b:11211" becomes
			// "a:11211 b:11211"; trimming also lets the inherited isMemCacheEnabled treat an
			// all-pipe value as blank.
			memCacheCluster = StringUtils.replace(memCacheCluster, "|", " ");
			memCacheCluster = memCacheCluster.trim();
		}
		return memCacheCluster;

	}

	@Override
	public AppHealthCheck getAppHealthCheck() {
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
	public boolean isGatewayEnabled() {
		return true;
	}

	@Override
	public String getAccountsBaseUrl(String envUrl) {
		if (envUrl != null && !envUrl.startsWith("http") && !envUrl.startsWith("https")) {
			envUrl = "https://" + envUrl;
		}
		return envUrl;
	}

	@Override
	public String getLogoutUrl(String envUrl) {
		String baseUrl = getAccountsBaseUrl(envUrl);
		if (baseUrl != null && baseUrl.endsWith("/")) {
			return baseUrl + "logout";
		}

		return baseUrl + "/" + "logout";
	}

	@Override
	public String doLogoutProcess(OAuthService service, Token accessToken, String endpointURL) {
		LOGGER.info("Calling URL: {}", endpointURL);
		OAuthRequest request;
		String result = null;
		try {
			request = new OAuthRequest(Verb.GET, endpointURL);
			service.signRequest(accessToken, request);
			Response response = request.send();
			result = response.getBody();
		} catch (Exception e) {
			LOGGER.error("Failed to do logout", e);
		}
		return result;
	}

	@Override
	public boolean isOnPremLegacyApp(String appId) {
		return false;
	}

    @Override
    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    public void reloadNumberOfNodes() {
        if (Boolean.FALSE != isLoadBalancerExists) {
            timerCounter++;
            // With a frequency of 30, calls 1 to 29 only increment the counter and the 30th
            // refreshes, so the AWS APIs are queried at most once per 30 calls.
            if (timerCounter % CLOUD_INSTANCE_API_FREQUENCY == 0) {
                // A lookup that was skipped or returned null is retried here; once it yields
                // FALSE, the outer check stops all further work.
                if (isLoadBalancerExists == null) {
                    isLoadBalancerExists = AWSUtils.isLoadBalancerExists(ConfigUtility.getProperty(S3Config.AMAZON_EBS_ID
                            .name()));
                }
                loadNumberOfNodes();
                timerCounter = 0;
            }
        }
    }

    private void loadNumberOfNodes() {
        Integer numberOfNodesObj = AWSUtils.getNumberOfCloudInstances(ConfigUtility.getProperty(S3Config.AMAZON_EBS_ID
                .name()));
        if (numberOfNodesObj != null) {
            // A null result leaves the previous count in place rather than resetting it.
            numberOfNodes = numberOfNodesObj;
        }
    }

    @Override
    public String getWebAppsAPI(String accountsBaseUrl, String envGuid) {
        String accountsUrl = String.format("environments/%s/applications", envGuid);
        return accountsBaseUrl.concat(accountsUrl);
    }

	@Override
	public String getInstanceId() {
		
		// Takes the instance identity from AWS instead of the MAC address used by the superclass.
		return AWSUtils.getInstanceId();
	}

}
