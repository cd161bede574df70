/*
 * Cloud variant of the environment. It uses OAuth, the SQS queue service and the cloud health
 * check, and reports the gateway as enabled. The constructor reads ENV_REGION and AMAZON_EBS_ID
 * through ConfigUtility. When a region is set, it asks AWSUtils whether a load balancer exists and
 * loads the node count unless the answer is FALSE. reloadNumberOfNodes can be called repeatedly
 * but only refreshes the count on every thirtieth call. getNumberOfNodes keeps the NUMBER_OF_NODES
 * default until a non-null count arrives.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.environment.AuthTypeEnum;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.CloudAppHealthCheck;
import com.solvavo.middleware.metrics.QueueService;
import com.solvavo.middleware.metrics.impl.SQSLogService;
import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.commons.lang3.StringUtils;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class AmazonMobileFabricEnvironment extends AbstractEnvironment {

	private static final Logger LOGGER = Logger.getLogger(AmazonMobileFabricEnvironment.class);

	/**
	 * %s takes the environment GUID, and the result is appended to the accounts base URL.
	 */
	private static final String WEB_APPS_ACCOUNTS_API = "environments/%s/applications";

	/**
	 * Number of reloadNumberOfNodes calls per actual node-count refresh.
	 */
	private static final int CLOUD_INSTANCE_API_FREQUENCY = 30;

	/**
	 * Starts at the server default, and the cast requires that default to be an Integer.
	 */
	private int numberOfNodes = (Integer) ServerProperties.NUMBER_OF_NODES.getDefaultValue();

	/**
	 * Three states: null means unknown (no region, or the lookup returned null) and is retried in
	 * reloadNumberOfNodes. FALSE stops all node-count lookups, and TRUE allows them.
	 */
	private Boolean isLoadBalancerExists;

	/**
	 * Calls counted since the last refresh; reset to 0 after each refresh.
	 */
	private int timerCounter;

	public AmazonMobileFabricEnvironment() {
		super();
	}

	public AmazonMobileFabricEnvironment(EnvironmentConfigBean configBean) {
		super(configBean);
		String region = ConfigUtility.getProperty(S3Config.ENV_REGION.name());
		LOGGER.I().infoLog(Logger.T, "ENV_REGION value : {}", region);
		String awsEBSId = ConfigUtility.getProperty(S3Config.AMAZON_EBS_ID.name());
		if (StringUtils.isNotBlank(region)) {
			isLoadBalancerExists = AWSUtils.isLoadBalancerExists(awsEBSId);
			// Both TRUE and null proceed, so an unknown answer still attempts a node count.
			if (Boolean.FALSE != isLoadBalancerExists) {
				loadNumberOfNodes();
			}
		} else {
			// With no region, isLoadBalancerExists stays null and numberOfNodes keeps its default.
			// Later reloads still retry.
			LOGGER.E().errorLog(Logger.T, "ENV_REGION is not set in this environment");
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
	public String getMemcacheCluster() {
		String memCacheCluster = ConfigUtility.getProperty(S3Config.MEMCACHE_CLUSTER.name());
		if (memCacheCluster != null) {
			// Converts a pipe-separated list into a space-separated one. For example,
			// "a:11211|b:11211" becomes "a:11211 b:11211", and trim drops spaces left by leading
			// or trailing pipes.
			memCacheCluster = StringUtils.replace(memCacheCluster, "|", " ").trim();
		}
		return memCacheCluster;
	}

	@Override
	public AppHealthCheck getAppHealthCheck() {
		return new CloudAppHealthCheck();
	}

	@Override
	public String getAccountsBaseUrl(String envUrl) {
		if (envUrl != null && !envUrl.startsWith("http") && !envUrl.startsWith("https"))
			envUrl = "https://" + envUrl;

		return envUrl;
	}

	@Override
	public String getLogoutUrl(String envUrl) {

		String baseUrl = getAccountsBaseUrl(envUrl);
		// Adds a slash only when the base lacks one, so exactly one separator precedes "logout".
		return baseUrl != null && baseUrl.endsWith("/") ? (baseUrl + "logout") : (baseUrl + "/" + "logout");
	}

	@Override
	public String doLogoutProcess(OAuthService service, Token accessToken, String endpointURL) {
		LOGGER.I().infoLog(Logger.T, "Calling URL: {}", endpointURL);

		String result = null;
		try {
			// A GET request signed with the access token by the Scribe service. The response body
			// is returned, and any failure is logged and yields null.
			final OAuthRequest request = new OAuthRequest(Verb.GET, endpointURL);
			service.signRequest(accessToken, request);

			final Response response = request.send();
			result = response.getBody();
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Failed to do logout", e);
		}
		return result;
	}

	@Override
	public boolean isGatewayEnabled() {
		return true;
	}

	@Override
	public int getNumberOfNodes() {
		return numberOfNodes;
	}

	public void reloadNumberOfNodes() {
		// No counting or lookups happen once the load balancer is known to be absent.
		if (Boolean.FALSE != isLoadBalancerExists) {
			timerCounter = timerCounter + 1;
			// Starting from 0, calls 1 to 29 only increment the counter, and the 30th refreshes
			// the count and resets the counter.
			if (timerCounter % CLOUD_INSTANCE_API_FREQUENCY == 0) {
				// Retries the existence check while it is unknown. Even if this returns FALSE, the
				// node count below is still loaded this one time.
				if (isLoadBalancerExists == null) {
					isLoadBalancerExists = AWSUtils.isLoadBalancerExists(ConfigUtility.getProperty(S3Config.AMAZON_EBS_ID.name()));
				}
				loadNumberOfNodes();
				timerCounter = 0;
			}
		}
	}

	private void loadNumberOfNodes() {
		Integer numberOfNodesObj = AWSUtils.getNumberOfCloudInstances(ConfigUtility.getProperty(S3Config.AMAZON_EBS_ID.name()));
		// A null result keeps the previous count.
		if (numberOfNodesObj != null) {
			numberOfNodes = numberOfNodesObj;
		}
	}

	@Override
	public String getWebAppsAPI(String accountsBaseUrl, String envGuid) {
		// No slash is inserted, so the base must end with one. A base ending in "/" plus GUID
		// "abc" gives base + "environments/abc/applications".
		return accountsBaseUrl.concat(String.format(WEB_APPS_ACCOUNTS_API, envGuid));
	}

	@Override
	public String getInstanceId() {
		return AWSUtils.getInstanceId();
	}

}
