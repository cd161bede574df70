/*
 * Provides the shared base for the runtime environments: a string map of configuration properties
 * that subclass constructors fill, lookups of memcache and central datasource settings through
 * ConfigUtility, and the path that loads applications into the cache. loadAllApplicationsToCache
 * asks getAllApplicationsFromRegistry for every app. That method takes the subclass registry
 * manager's result and then merges in the deployed app definitions read from the app_info table of
 * the configured data source. Each app is then marked as updated in KonyAppCache and put into the
 * shared cache. Errors on this path are logged rather than thrown, so callers see false, a null
 * map or a partial map. getGatewayConfig joins the gateway parameters, the subclass's tenant id
 * and the bean's service type.
 */
package com.solvavo.middleware.environment.impl;

import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.DBUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public abstract class AbstractEnvironment implements Environment {

    private static final Logger LOGGER = Logger.getLogger(AbstractEnvironment.class);

    /**
     * Property name to value map shared with subclasses; getConfigProps hands out this same
     * instance, so subclass constructors fill it in place, while setConfigProps swaps the whole
     * map.
     */
    private Map<String, String> configProps = new HashMap<String, String>();

    protected static final String MIDDLEWARE_HOME = "middleware.home";

    /**
     * Key read through ConfigUtility by getMemcacheCluster and isMemCacheEnabled; the cloud
     * subclass overrides only getMemcacheCluster, reading its own config map entry instead.
     */
    protected String MEMCACHE_CLUSTER = "memcache.cluster";

    protected String KONYCENTRAL_DS = "konycentral.datasource";

    /**
     * Dotted property key; the cloud subclass reads system properties under this name to fill the
     * HEALTH_CHECK_CACHE_DURATION config entry.
     */
    protected String HEALTH_CHECK_CACHE_DURATION = "HEALTHCHECK.CACHE.DURATION";

    private EnvironmentConfigBean envConfigBean;

    public static String CONFIG_TABLE = "server_configuration";

    public static String CONFIG_PROP_NAME = "prop_name";

    public static String CONFIG_PROP_VALUE = "prop_value";

    public static String CONFIG_PROP_TYPE = "prop_type";

    public static String APP_INFO_TABLE = "app_info";

    public static String APP_ID = "application_id";

    /**
     * One-placeholder query for the app_info rows of a single application_id, built once at class
     * initialization from the two static names above, so reassigning those non-final fields later
     * leaves this text unchanged.
     */
    public static final String selectAppInfoWithAppIdsql = " select * from " + APP_INFO_TABLE + " where " + APP_ID + " = ? ";

    public static String APP_VERSION = "app_version";

    public static String APP_CONTENT = "app_content";

    /**
     * Column holding the content type that DBUtils.decompress receives along with the app_content
     * blob.
     */
    public static String APP_CONTENT_TYPE = "col1";

    public static String SERVER_APP_CONFIG = "server_app_config";

    public static String CONFIGURATION = "configuration";

    public static String APP_CONFIG_ID = "app_config_id";

    public static String UPDATED_DATE = "updated_date";

    public AbstractEnvironment() {
    }

    public AbstractEnvironment(EnvironmentConfigBean configBean) {
        this();
        setEnvConfigBean(configBean);
    }

    /*
     * (non-Javadoc)
     * @see com.solvavo.middleware.environment.Environment#getConfigProps()
     */
    @Override
    public Map<String, String> getConfigProps() {
        return configProps;
    }

    public void setConfigProps(Map<String, String> configProps) {
        this.configProps = configProps;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.solvavo.middleware.environment.Environment#loadAllApplicationsToCache
     * ()
     */
    @Override
    public boolean loadAllApplicationsToCache() {
        LOGGER.debug("Fetching the Apps from Registry and loading to cache");
        Map<AppVersion, Application> allApps = null;
        IKonyCache cache = KonyAppFactory.getKonyCacheInstance();
        try {
            allApps = this.getAllApplicationsFromRegistry();
            // Each app is first recorded in the data adapter cache's updated-or-created set and
            // then stored in the shared cache under its AppVersion; a null map from
            // getAllApplicationsFromRegistry makes keySet() throw, which the catch below turns
            // into false.
            for (AppVersion appName : allApps.keySet()) {
                KonyAppCache.getInstance().getDataAdapterCache().getUpdatedOrCreatedServices().add(appName);
                cache.put(appName, allApps.get(appName));
            }
            return true;

        } catch (Exception e) {
            // Same error code as getAllApplicationsFromRegistry uses; the message text comes from
            // AppRegistryException.
            String errorCode = "14022";
            String errorMessage = AppRegistryException.getErrorMessage(errorCode);
            LOGGER.error(errorMessage, e);
            return false;
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * com.solvavo.middleware.environment.Environment#getAllApplicationsFromRegistry
     * ()
     */
    @Override
    public Map<AppVersion, Application> getAllApplicationsFromRegistry() {
        Map<AppVersion, Application> allApps = null;
        try {
            // Registry apps come first and DB rows are then put into the same map, so a DB entry
            // with an equal AppVersion replaces the registry one; any exception leaves allApps as
            // it stood, null if the registry call itself failed, and is only logged.
            allApps = getRegistryManager().getApplicationsFromRegistry();
            fetchAppsFromDB(allApps);
        } catch (AppRegistryException e) {
            String errorCode = "14022";
            String errorMessage = AppRegistryException.getErrorMessage(errorCode);
            LOGGER.error(errorMessage, e);
        } catch (Exception e) {
            String errorCode = "14022";
            String errorMessage = AppRegistryException.getErrorMessage(errorCode);
            LOGGER.error(errorMessage, e);
        }
        return allApps;
    }

    /**
     * Adds the deployed Apps stored in the Database to the given map
     *
     * @throws AppRegistryException
     */
    private void fetchAppsFromDB(Map<AppVersion, Application> allAppsFromDB) throws AppRegistryException {
        LOGGER.debug("Fetching the service definition files from Database");
        Connection conn = null;
        ResultSet rs = null;
        Statement statement = null;
        try {
            // Without a configured data source the DB step is skipped and the map is left as the
            // registry returned it.
            if (getEnvConfigBean().getDataSource() != null) {
                conn = MiddlewareDbManager.getConnection(getEnvConfigBean().getDataSource());
                statement = conn.createStatement();
                // Rows whose app_status is 'deployed' or null both count as deployed.
                rs = statement.executeQuery("select * from " + APP_INFO_TABLE + " where app_status ='deployed' or app_status is null ");

                while (rs.next()) {
                    String appID = rs.getString(APP_ID);
                    String version = rs.getString(APP_VERSION);
                    // A blank or null version defaults to "1.0", so a row without a version is
                    // keyed as (appID, "1.0").
                    if(!StringUtils.isNotBlank(version)){
                        version = "1.0";
                    }
                    AppVersion appVersion = new AppVersion(appID, version);
                    Blob compressedBlob = rs.getBlob(APP_CONTENT);
                    String appContentType = rs.getString(APP_CONTENT_TYPE);
                    // A null result means the blob could not be read; that row is skipped and
                    // logged at debug level only.
                    byte[] decompress = DBUtils.decompress(compressedBlob, appContentType);
                    if (decompress == null) {
                        LOGGER.debug("unable read data for app: " + appID);
                        continue;
                    }
                    InputStream inputStream = new ByteArrayInputStream(decompress);
                    // The stream is closed whether or not buildApplication succeeds.
                    try {
                        allAppsFromDB.put(appVersion, getRegistryManager().buildApplication(inputStream));
                    } finally {
                        Closer.closeQuietly(inputStream);
                    }
                }
            }
        } catch (SQLException e) {
            // A SQL error ends the loop early; apps already added stay in the map and the error is
            // not rethrown.
            LOGGER.error("Error Fetching service definition files from Database", e);
        } finally {
            // Closes the result set, statement and connection in that order.
            Closer.closeAllQuietly(rs, statement, conn);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.solvavo.middleware.environment.Environment#getMemcacheCluster()
     */
    @Override
    public String getMemcacheCluster() {
        String memCacheCluster = ConfigUtility.getProperty(MEMCACHE_CLUSTER);
        return memCacheCluster;
    }

    /*
     * (non-Javadoc)
     * @see com.solvavo.middleware.environment.Environment#
     * getKonyCentralDataSource()
     */
    @Override
    public String getKonyCentralDataSource() {
        String datasource = ConfigUtility.getProperty(KONYCENTRAL_DS);
        return datasource;
    }

    /**
     * @return the envConfigBean
     */
    public EnvironmentConfigBean getEnvConfigBean() {
        return envConfigBean;
    }

    /**
     * @param envConfigBean
     *            the envConfigBean to set
     */
    public void setEnvConfigBean(EnvironmentConfigBean envConfigBean) {
        this.envConfigBean = envConfigBean;
    }

    @Override
    public boolean isMemCacheEnabled() {
        String memcacheCluster = ConfigUtility.getProperty(MEMCACHE_CLUSTER);
        // True only when the property is set and not blank after trimming; for example "  " gives
        // false.
        return (memcacheCluster != null && !memcacheCluster.trim().isEmpty());
    }

    @Override
    public Map<String, Object> getUpdatedConfigProps(Timestamp lastTimestamp) {
        // No timestamp-based lookup is done at this level; the result is always null.
        return null;
    }

    /**
     * Gets the Total Number of Nodes that participated in Cluster. In Local Environment It Returns 1 or Configured Value in
     * System Property
     *
     * In Cloud, Number of Nodes decided based on Current Running Instances in Cloud.
     *
     *
     * @return Total Number of Nodes that participated in Cluster
     */
    @Override
    public int getNumberOfNodes() {
        // Defaults to "1" when the property is missing; "4" gives 4, and a non-numeric value such
        // as "abc" falls back to 1.
        String totalNodes = ConfigUtility.getProperty("KONY_SERVER_NUMBER_OF_NODES", "1");
        if (NumberUtils.isNumber(totalNodes)) {
            return Integer.parseInt(totalNodes);
        }
        return 1;
    }

    @Override
    public GatewayConfig getGatewayConfig(String authToken, String requestUrl) {
        GatewayConfig gatewayConfig = null;
        try {
            Map<String, String> configParams = MiddlewareMBaasUtils.getGatewayConfigParams();
            // getTenantId comes from the subclass; the cloud one parses it from the request URL.
            String tenantId = getTenantId(requestUrl);
            LOGGER.info("TenantId : " + tenantId);
            // Uses the service type from the config bean set at construction; a GatewayException
            // is logged and null is returned.
            gatewayConfig = GatewayHelper.createGatewayConfig(getEnvConfigBean().getServiceType(), tenantId, configParams);
        } catch (GatewayException e) {
            LOGGER.error("gateway exception occured while creating GatewayConfig", e);
        }
        return gatewayConfig;
    }
}
