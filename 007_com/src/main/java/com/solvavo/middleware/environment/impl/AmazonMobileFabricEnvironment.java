/*
 * Builds the cloud environment by copying system properties into the shared config map at
 * construction. Each property is looked up first under a service-type prefix (SERVER_ for
 * integration, SYNC_ for sync) and then under its bare name. Defaults are then filled in for
 * retries, timeouts, cache capacity, data source and CORS. Getters read that map and reshape the
 * accounts URL for logout, OAuth and login. The node count is loaded in the constructor unless a
 * load balancer is known to be absent, and reloadNumberOfNodes refreshes it on every 30th call, so
 * callers are expected to invoke it periodically.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.api.gateway.util.ServiceType;
import com.solvavo.middleware.cloud.CloudUtils;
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
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Environment Specific Information for Cloud Environment which provides information about Services declared in Amazon to use
 * AmazonMobileFabricEnvironment and information related to Registry and QueueService Implementations
 */
public class AmazonMobileFabricEnvironment extends AbstractEnvironment {

    /**
     * Number of reloadNumberOfNodes calls between two cloud instance-count queries.
     */
    private static final int CLOUD_INSTANCE_API_FREQUENCY = 30;
    private static final Logger LOGGER = Logger.getLogger(AmazonMobileFabricEnvironment.class);

    /**
     * Prefix tried before the bare property name; it is assigned only for the integration and sync
     * service types.
     */
    private String paramPrefix;
    /**
     * Stays 1 until CloudUtils returns a non-null instance count.
     */
    private int numberOfNodes = 1;
    /**
     * Three states: null means unknown and is queried again on reload, TRUE allows node lookups,
     * and FALSE stops them for good.
     */
    private Boolean isLoadBalancerExists = null;
    /**
     * Counts reloadNumberOfNodes calls since the last lookup and is reset to 0 after each one.
     */
    private int timerCounter = 0;

    /**
     * Environment Variables Names that are populated from system properties.
     */
    public enum S3_CONFIG_ENUM {
        AWS_ACCESS_KEY_ID, AWS_SECRET_KEY, SERVERAPPS_AMAZON_S3_CONFIG, C_ELASTIC_BEANSTALK_ID, CUSTOM_CODE_ENABLED, TIMEOUT_IPA, TIMEOUT_PLIST, TIMEOUT_APK, TIMEOUT_IMG, SQS_QUEUE_URL, S3_STATIC_RESOURCES_URL, JDBC_DEVICEDB_CONNECTION_STR, JDBC_DEVICEDB_USER, JDBC_DEVICEDB_PASSWORD, MEMCACHE_CLUSTER, AMAZON_EBS_ID, ENV_REGION, AMAZON_ACCOUNT_ID, SNS_TOPIC_ARN, MAX_RETRIES, READ_TIMEOUT, CONN_TIMEOUT, KONY_DEVICEDB_DS, EVENTS_MAXSIZE_BYTES, RDS_HOSTNAME, RDS_PORT, RDS_USERNAME, RDS_PASSWORD, MAX_ACTIVE_DBC, RDS_CONNECTION_TIMEOUT;

        /**
         * Reads through EnvironmentFactory, not through this instance's config map.
         */
        public String getConfigValue() {
            return EnvironmentFactory.getConfigPropValue(name());
        }
    };

    public AmazonMobileFabricEnvironment() {
    }

    public AmazonMobileFabricEnvironment(EnvironmentConfigBean configBean) {
        super(configBean);
        if (configBean.getServiceType() == ServiceType.INTEGRATION) {
            this.paramPrefix = "SERVER_";
        } else if (configBean.getServiceType() == ServiceType.SYNC) {
            this.paramPrefix = "SYNC_";
        }
        LOGGER.debug("Populating the Environment Variables..");
        // First pass stores every enum name, possibly as null; the puts below overwrite selected
        // keys with defaulted values.
        for (S3_CONFIG_ENUM config : S3_CONFIG_ENUM.values()) {
            getConfigProps().put(config.name(), getSystemProperty(config.name()));
        }

        for (Environment.ENV_COFIG_PROPS envConfig : Environment.ENV_COFIG_PROPS.values()) {
            getConfigProps().put(envConfig.name(), getSystemProperty(envConfig.name()));
        }

        String environmentURL = getConfigProps().get(Environment.ENV_COFIG_PROPS.ENVIRONMENT_URL.name());
        // Tenant id is derived from the ENVIRONMENT_URL value read just above, so that key must
        // already be loaded.
        getConfigProps().put(Environment.ENV_COFIG_PROPS.TENANT_ID.name(), MiddlewareUtils.getTenantIDFromURL(environmentURL));
        // Defaults apply only when neither the prefixed nor the bare property is set, e.g. with
        // MAX_RETRIES unset in both forms the map holds "3".
        getConfigProps().put(S3_CONFIG_ENUM.MAX_RETRIES.name(), getSystemProperty(S3_CONFIG_ENUM.MAX_RETRIES.name(), "3"));
        getConfigProps().put(S3_CONFIG_ENUM.READ_TIMEOUT.name(), getSystemProperty(S3_CONFIG_ENUM.READ_TIMEOUT.name(), "300000"));
        getConfigProps().put(S3_CONFIG_ENUM.CONN_TIMEOUT.name(), getSystemProperty(S3_CONFIG_ENUM.CONN_TIMEOUT.name(), "50000"));
        getConfigProps().put(Environment.ENV_COFIG_PROPS.HEALTH_CHECK_CACHE_DURATION.name(), getSystemProperty(HEALTH_CHECK_CACHE_DURATION));
        getConfigProps().put(Environment.ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.name(), getSystemProperty(Environment.ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.name(), "2000"));
        // Inner and outer lookups read the same property, so the result is that property or the
        // JNDI default name.
        getConfigProps().put(S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name(), getSystemProperty(S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name(), getSystemProperty(S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name(), "java:comp/env/jdbc/KDCDB")));
        getConfigProps().put(Environment.ENV_COFIG_PROPS.CORS_ENABLED.name(), getSystemProperty(Environment.ENV_COFIG_PROPS.CORS_ENABLED.name(), "true"));
        isLoadBalancerExists = CloudUtils.isLoadBalancerExists();
        // Identity comparison with Boolean.FALSE: both null (unknown) and TRUE load the node count
        // now.
        if (Boolean.FALSE != isLoadBalancerExists)
            loadNumberOfNodes();
    }

    /**
     * Falls back only on null; an empty property value is returned as is.
     */
    private String getSystemProperty(String paramName, String defaultValue) {
        String value = getSystemProperty(paramName);
        return value == null ? defaultValue : value;
    }

    /**
     * Prefixed name wins, e.g. with prefix SERVER_ the property SERVER_MAX_RETRIES overrides
     * MAX_RETRIES.
     */
    private String getSystemProperty(String paramName) {
        String paramValue = System.getProperty(this.paramPrefix + paramName);
        if (paramValue == null) {
            paramValue = System.getProperty(paramName);
        }
        return paramValue;
    }

    /*
     * (non-Javadoc)
     * @see com.solvavo.middleware.environment.Environment#getAuthType()
     */
    @Override
    public AuthTypeEnum getAuthType() {
        return AuthTypeEnum.OAUTH;
    }

    @Override
    public QueueService getQueueService() {
        return SQSLogService.getInstance();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.solvavo.middleware.environment.Environment#getRegistryManager()
     */
    @Override
    public IRegistryManager getRegistryManager() {
        return new KonyS3RegistryManager();
    }

    /*
     * (non-Javadoc)
     * @see com.solvavo.middleware.environment.Environment#getMemcacheCluster()
     */
    @Override
    public String getMemcacheCluster() {
        // Pipe separators become spaces, e.g. "a:11211|b:11211" becomes "a:11211 b:11211"; the
        // result is trimmed.
        String memCacheCluster = (String) getConfigProps().get(S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name());
        if (memCacheCluster != null) {
            memCacheCluster = StringUtils.replace(memCacheCluster, "|", " ").trim();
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
        // contextPath is ignored; the URL comes only from configuration.
        return getConfigProps().get(S3_CONFIG_ENUM.S3_STATIC_RESOURCES_URL.name());
    }

    @Override
    public String getAccountsBaseUrl() {
        String envUrl = getConfigProps().get(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_API_BASE_URL.name());
        if (envUrl != null && !envUrl.startsWith("http") && !envUrl.startsWith("https")) {
            envUrl = "https://" + envUrl;
        }
        return envUrl;
    }

    @Override
    public String getLogoutUrl() {
        String baseUrl = getAccountsBaseUrl();
        String logoutUrl = null;
        if (baseUrl != null && baseUrl.endsWith("/")) {
            logoutUrl = baseUrl + "logout";
        } else {
            logoutUrl = new StringBuilder().append(baseUrl).append("/").append("logout").toString();
        }
        return logoutUrl;
    }

    @Override
    public String doLogoutProcess(OAuthService service, Token accessToken, String endpointURL) {
        LOGGER.info("Calling URL: " + endpointURL);
        String result = null;
        // Any failure while signing or sending is logged, and null is returned instead of a body.
        try {
            OAuthRequest request = new OAuthRequest(Verb.GET, endpointURL);
            service.signRequest(accessToken, request);
            Response response = request.send();
            result = response.getBody();
        } catch (Exception e) {
            LOGGER.error("Failed to do logout", e);
        }

        return result;
    }

    @Override
    public boolean isGatewayEnabled() {
        return true;
    }

    @Override
    public String getAccountsOauthUrl() {
        String accountAPIURL = getConfigProps().get(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_API_BASE_URL.name());
        if (accountAPIURL != null) {
            int start = 0;

            if (accountAPIURL.startsWith("http://"))
                start = "http://".length();

            if (accountAPIURL.startsWith("https://"))
                start = "https://".length();

            // The search starts after the scheme so that the slashes of "://" are not taken as the
            // path start.
            int index = accountAPIURL.substring(start).indexOf("/");
            if (index != -1) {
                accountAPIURL = accountAPIURL.substring(0, (start + index));
            }

            if (!accountAPIURL.startsWith("http://") && !accountAPIURL.startsWith("https://")) {
                accountAPIURL = "https://" + accountAPIURL;
            }
        }
        return accountAPIURL + "/oauth/";
    }

    @Override
    public boolean isOnPremLegacyApp(String appId) {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.solvavo.middleware.environment.Environment#getAccountsLoginURL()
     */
    @Override
    public String getAccountsLoginURL() {
        // Requires AUTH_URL to be set; there is no null check before indexOf.
        String srcURL = getConfigProps().get(ENV_COFIG_PROPS.AUTH_URL.name());
        StringBuilder accountsLoginURL = new StringBuilder();
        int protocolIndex = srcURL.indexOf("//") + 2;
        String protocol = srcURL.substring(0, protocolIndex);
        String domain = srcURL.substring(protocolIndex);
        accountsLoginURL.append(protocol).append("accounts").append(".").append(domain).append("/").append("login");
        return accountsLoginURL.toString();
    }

    @Override
    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    @Override
    public String getTenantId(String requestUrl) {
        return MiddlewareUtils.getTenantIDFromURL(requestUrl);
    }

    public void reloadNumberOfNodes() {
        // Once a load balancer is known to be absent, reloads do nothing.
        if (Boolean.FALSE != isLoadBalancerExists) {
            timerCounter++;
            if (timerCounter % CLOUD_INSTANCE_API_FREQUENCY == 0) {
                // Only an unknown state is queried again; the node count loads in this pass even
                // if the answer is FALSE.
                if (isLoadBalancerExists == null)
                    isLoadBalancerExists = CloudUtils.isLoadBalancerExists();
                loadNumberOfNodes();
                timerCounter = 0;
            }
        }
    }

    /**
     * Load Number of Nodes
     */
    private void loadNumberOfNodes() {
        Integer numberOfNodesObj = CloudUtils.getNumberOfCloudInstances();
        // A null count from the cloud keeps the previous value.
        if (numberOfNodesObj != null)
            numberOfNodes = numberOfNodesObj;
    }
}
