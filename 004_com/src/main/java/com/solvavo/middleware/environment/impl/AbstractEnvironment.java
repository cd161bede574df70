package com.solvavo.middleware.environment.impl;

import com.wellato.mobilefabric.util.NetworkUtils;
import com.solvavo.middleware.cache.MemcacheProperties;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Base environment with shared defaults; subclasses override the auth, registry, URL and logout
 * behaviour per deployment type.
 */
public abstract class AbstractEnvironment implements Environment {

    /**
     * The kony central data source key
     */
    private static final String KONYCENTRAL_DS = "konycentral.datasource";

    /**
     * The environment properties.
     */
    private static EnvironmentConfigBean envConfigBean;
    /**
     * Table and column names shared with subclasses for SQL built against the middleware database.
     */
    public static final String APP_INFO_TABLE = "app_info";
    public static final String APP_DIFF_INFO_TABLE = "server_app_diff_info";
    public static final String APP_ID = "application_id";
    public static final String APP_VERSION = "app_version";
    public static final String APP_DIFF_OBJECT = "app_diff_object";
    public static final String SERVER_APP_CONFIG = "server_app_config";
    public static final String CONFIGURATION = "configuration";
    public static final String CREATED_DATE = "created_date";
    public static final String UPDATED_DATE = "updated_date";
    public static String CONFIG_TABLE = "server_configuration";

    /**
     * Default Constructor
     */
    public AbstractEnvironment() {
    }

    /**
     * Parameterized Constructor for storing the environment.
     *
     * @param configBean The environment object.
     */
    public AbstractEnvironment(EnvironmentConfigBean configBean) {
        setEnvConfigBean(configBean);
    }

    /**
     * This method returns the memcache cluster.
     *
     * @return The memcache cluster from the configuration
     */
    @Override
    public String getMemcacheCluster() {
        return MemcacheProperties.CLUSTER.getFromConfig();
    }

    /**
     * This method returns the name of the Kony Central data source.
     *
     * @return The name of the kony central data source to be used
     */
    @Override
    public String getKonyCentralDataSource() {
        return ConfigUtility.getProperty(KONYCENTRAL_DS);
    }

    /**
     * This method returns environment config
     *
     * @return The environment config instance.
     */
    @Override
    public EnvironmentConfigBean getEnvConfigBean() {
        return envConfigBean;
    }

    /**
     * This method sets the environment configuration.
     *
     * @param envConfigBean The {@code EnvironmentConfigBean} instance.
     */
    public void setEnvConfigBean(EnvironmentConfigBean envConfigBean) {
        // envConfigBean is static, so this assignment through "this" replaces the bean for every
        // environment instance, and the last constructed environment wins.
        this.envConfigBean = envConfigBean;
    }

    @Override
    public boolean isMemCacheEnabled() {
        // Memcache is enabled only when a subclass or the configuration yields a non-blank cluster
        // string.
        String memcacheCluster = getMemcacheCluster();
        return memcacheCluster != null && !memcacheCluster.trim().isEmpty();
    }

    /**
     * Returns the updated configuration properties; this implementation returns null.
     *
     * @param lastTimestamp updatedTimeStamp in the in-memory server app config object
     * @return map containing the property and the value that are to be updated
     */
    @Override
    public Map<String, Object> getUpdatedConfigProps(Timestamp lastTimestamp) {
        // Callers must handle null, which means no updated properties in this base implementation.
        return null;
    }

    @Override
    public int getNumberOfNodes() {
        // Falls back to "1" when the property is absent; a non-numeric value also yields 1.
        String totalNodes = ConfigUtility.getProperty("KONY_SERVER_NUMBER_OF_NODES", "1");
        // isNumber accepts forms such as "2.5" or "1e3" that Integer.parseInt rejects, so such
        // values throw NumberFormatException here.
        if (NumberUtils.isNumber(totalNodes)) {
            return Integer.parseInt(totalNodes);
        } else {
            return 1;
        }
    }

    /**
     * Gets the accounts login url.
     *
     * @param accountsAuthUrl The authentication URL.
     * @return The accounts login url.
     */
    @Override
    public String getAccountsLoginURL(String accountsAuthUrl) {
        // A null accountsAuthUrl is appended as the text "null", giving "null/login".
        return new StringBuilder().append(accountsAuthUrl).
                append("/").
                append("login").toString();
    }

    /**
     * Returns the oAuth URL by env
     *
     * @param accountsBaseUrl Accounts base URL
     * @return oAuth URL
     */
    @Override
    public String getAccountsOauthUrl(String accountsBaseUrl) {
        return accountsBaseUrl + "/oauth/";
    }

    /**
     * Returns the Instance Id
     *
     * @return Instance Id
     */
    @Override
    public String getInstanceId() {
        return NetworkUtils.getMacAddress();
    }

}
