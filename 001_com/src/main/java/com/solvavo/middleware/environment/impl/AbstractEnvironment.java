/*
 * Shared base for the environment variants. It holds an optional EnvironmentConfigBean, the
 * database table and column names, and default answers read from ConfigUtility properties.
 * isMemCacheEnabled calls the overridable getMemcacheCluster, so a subclass that reads the cluster
 * from another property changes the result without overriding the check. getNumberOfNodes falls
 * back to 1, and the accounts URL helpers build their results by plain string joining.
 */
package com.solvavo.middleware.environment.impl;

import com.solvavo.middleware.cache.MemcacheProperties;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

public abstract class AbstractEnvironment implements Environment {

    protected static final String MIDDLEWARE_HOME = "middleware.home";

    /**
     * Property key that getKonyCentralDataSource looks up; it is an instance field, so subclasses
     * may replace it.
     */
    protected String KONYCENTRAL_DS = "konycentral.datasource";
    protected String HEALTH_CHECK_CACHE_DURATION = "HEALTHCHECK.CACHE.DURATION";


    /**
     * Set only through the one-argument constructor or setEnvConfigBean; with the no-argument
     * constructor it stays null until set.
     */
    private EnvironmentConfigBean envConfigBean;

    /**
     * Table and column names used to build SQL text; they are public and not final.
     */
    public static String CONFIG_TABLE = "server_configuration";
    public static String CONFIG_PROP_NAME = "prop_name";
    public static String CONFIG_PROP_VALUE = "prop_value";
    public static String CONFIG_PROP_TYPE = "prop_type";

    public static String APP_INFO_TABLE = "app_info";
    public static String APP_DIFF_INFO_TABLE = "server_app_diff_info";
    public static String APP_ID = "application_id";

    /**
     * Built once when the class initializes, from the values APP_INFO_TABLE and APP_ID hold then,
     * so later changes to those fields do not reach this string.
     */
    public static final String selectAppInfoWithAppIdsql = " select * from " + AbstractEnvironment.APP_INFO_TABLE + " where " + AbstractEnvironment.APP_ID + " = ? ";

    public static String APP_VERSION = "app_version";
    public static String APP_CONTENT = "app_content";
    public static String APP_DIFF_OBJECT = "app_diff_object";
    public static String APP_CONTENT_TYPE = "col1";

    public static String SERVER_APP_CONFIG = "server_app_config";
    public static String CONFIGURATION = "configuration";
    public static String APP_CONFIG_ID = "app_config_id";
    public static String CREATED_DATE = "created_date";
    public static String UPDATED_DATE = "updated_date";

    public AbstractEnvironment(){
    }

    public AbstractEnvironment(EnvironmentConfigBean configBean){
        this();
        setEnvConfigBean(configBean);
    }

    /**
     * The base cluster value comes from the MemcacheProperties CLUSTER config entry; subclasses
     * may read it from elsewhere.
     */
    public String getMemcacheCluster(){
        return (String) MemcacheProperties.CLUSTER.getFromConfig();
    }

    @Override
    public String getKonyCentralDataSource() {
        return ConfigUtility.getProperty(KONYCENTRAL_DS);
    }

    public EnvironmentConfigBean getEnvConfigBean() {
        return envConfigBean;
    }

    public void setEnvConfigBean(EnvironmentConfigBean envConfigBean) {
        this.envConfigBean = envConfigBean;
    }

    /**
     * A null, empty or whitespace-only cluster string means memcache is off. Because
     * getMemcacheCluster is overridable, a subclass's version decides the result.
     */
    @Override
    public boolean isMemCacheEnabled(){
        String memcacheCluster = getMemcacheCluster();
        return (memcacheCluster != null && !memcacheCluster.trim().isEmpty());
    }

    /**
     * The base version reports no updated properties by returning null.
     */
    public Map<String, Object> getUpdatedConfigProps(Timestamp lastTimestamp) {
        return null;
    };

    /**
     * A missing property yields the default "1". A value such as "4" returns 4, and a non-numeric
     * value such as "abc" returns 1.
     */
    @Override
    public int getNumberOfNodes(){
        String totalNodes = ConfigUtility.getProperty("KONY_SERVER_NUMBER_OF_NODES","1");
        if(NumberUtils.isNumber(totalNodes)){
            return Integer.parseInt(totalNodes);
        }else{
            return 1;
        }
    }

    /**
     * Joins the base with a slash, so a base of X gives X/login, and a null base gives the text
     * null/login.
     */
    @Override
    public String getAccountsLoginURL(String accountsAuthUrl) {
        return new StringBuilder().append(accountsAuthUrl).append("/").append("login").toString();
    }

    /**
     * Appends "/oauth/" to the given base with no trailing-slash check.
     */
    @Override
    public String getAccountsOauthUrl(String accountsBaseUrl) {
        return new StringBuilder()
                .append(accountsBaseUrl)
                .append("/oauth/")
                .toString();
    }
}
