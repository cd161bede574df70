/*
 * Base for health checks that gather one result bean per check into a list held on the instance,
 * then summarize or expose those results. getAppHealthCheckBeanList clears the list, lets the
 * subclass's getHealthCheckStatus run its checks, and returns the same list. The checks call
 * helpers such as validateMemcacheCluster, validateAccessToJNDIDataSource and
 * validateAccessToStorageDataSource, which append their bean as they finish. adminHealthCheck
 * folds a bean list into a message-to-status map and an overall pass flag. Other entry points
 * probe each deployed app's healthcheck URL over HTTP, or read schema-version rows from each
 * storage service's database. Because the list is an instance field reused across runs, concurrent
 * runs on one instance share and clear the same list.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.MemCacheWrapper;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.environment.HttpMethodUtils;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.AbstractEnvironment;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import net.spy.memcached.MemcachedClient;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply getHealthCheckStatus and getDeployedApps. The protected one-line wrappers
 * around static memcache, environment, database and HTTP calls can be overridden to substitute
 * those dependencies.
 */
public abstract class AbstractAppHealthCheck implements AppHealthCheck {

    private static final Logger LOGGER = Logger.getLogger(AbstractAppHealthCheck.class);

    /**
     * Appended to baseURL plus "/" and the app id to form each app's healthcheck URL. The force
     * option adds its parameter with '&' because this already carries a query string.
     */
    protected static final String HEALTHCHECK = "/healthcheck?output=json";

    protected static final String CACHE_CHK_MSG = "Access to Cache";

    protected static final String DEVICE_DB_CHK_MSG = "Access to Device DB";

    protected static final String REPORTS_DB_CHK_MSG = "Access to Reports DB";
    protected static final String ADMIN_DB_CHK_MSG = "Access to Admin DB";
    protected static final String STORAGE_DB_CHK_MSG = "Access to Storage DB";

    protected static final String QUEUE_CHK_MSG = "Access to Reporting Queue";

    protected static final String DEVICE_DB_JNDI_NAME_DS = "konycentral.datasource";
    protected static final String ERROR_INFO = "ERROR_INFO";
    protected static final String ERROR_MSG = "Please check app environment";
    /**
     * Keys and values of the no-op message built by testMsgForQueue.
     */
    private static final String MSG_TYPE = "msgtype";
    private static final String MSG_TEXT = "No-Op";
    private static final String SRC = "source";
    private static final String SERVER_HC_STR = "konyserver-healthcheck";

    /**
     * Shared result list. The validate helpers append one bean each when they complete, and
     * getAppHealthCheckBeanList returns this same object rather than a copy.
     */
    private List<AppHealthCheckBean> healthCheckBeanList = new ArrayList<AppHealthCheckBean>();

    /**
     * @return the healthCheckBeanList
     */
    public List<AppHealthCheckBean> getHealthCheckBeanList() {
        return healthCheckBeanList;
    }

    /**
     * @param healthCheckBeanList the healthCheckBeanList to set
     */
    public void setHealthCheckBeanList(List<AppHealthCheckBean> healthCheckBeanList) {
        // Replaces the list reference; later runs clear and refill whatever list was supplied.
        this.healthCheckBeanList = healthCheckBeanList;
    }

    protected boolean isMemCacheEnabled() {
        return getEnvironment().isMemCacheEnabled();
    }

    protected String getAdminJNDIName() {
        return MiddlewareDbManager.getAdminJNDIName();
    }

    protected String getReportsJNDIName() {
        return MiddlewareDbManager.getReportsJNDIName();
    }

    @Override
    public List<AppHealthCheckBean> getAppHealthCheckBeanList(boolean isAdmin, boolean ignoreQueue,
            TenantBean<AppCache> tenantBean) {
        // Results are collected as a side effect of the subclass run, so the list is cleared
        // first. Without the clear, beans from a previous run on this instance would appear in the
        // result.
        getHealthCheckBeanList().clear();
        getHealthCheckStatus(isAdmin, ignoreQueue, tenantBean);
        return getHealthCheckBeanList();
    }

    /**
     * To get health check status
     *
     * @param tenantBean
     * @param isAdmin
     * @param ignoreQueue
     */
    public abstract void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue,
            TenantBean<AppCache> tenantBean);

    /**
     * To get SAAS health check status
     *
     * @param tenantBean
     * @return schema version details of each storage service
     */
    @Override
    public ArrayList<Map<String, Object>> getAllServicesSAASHealthCheck(TenantBean<AppCache> tenantBean) {
        try {
            // The environment id is combined with each app id to derive that service's storage
            // database name.
            String envGuid = tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
            ArrayList<Map<String, Object>> flywaySchemaColumnsList = new ArrayList<>();
            // getStorageServices returns an empty set when the admin data source is missing or the
            // query fails, so those cases give an empty list here rather than null.
            Set<AppVersion> storageServices = this.getStorageServices();
            if (storageServices != null && storageServices.size() > 0) {
                //for each storage service get Storage DB health check
                DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
                // One details object is reused for all services. Only its JDBC URL is rewritten
                // per service, so each schema-version read uses the URL of the current service's
                // database.
                StorageDatabaseDetails storageDatabaseDetails = databaseHelper.getStorageDatabaseDetails();
                for(AppVersion appVersion : storageServices) {
                    String storageSchemaName = databaseHelper.getStorageDatabaseName(appVersion.getAppId(), envGuid);
                    storageDatabaseDetails.setJdbcURL(databaseHelper.getJdbcUrlWithDatabaseName(storageSchemaName));
                    Map<String, Object> storageHealthForGivenService = StorageConnectorUtils
                            .readLastVersionInfoFromSchemaVersion(storageDatabaseDetails, storageSchemaName);
                    // Services with no schema-version info are skipped; each service that has it
                    // is tagged with its id and schema name.
                    if (storageHealthForGivenService != null) {
                        storageHealthForGivenService.put("service_name", appVersion.getAppId());
                        storageHealthForGivenService.put("schema_name", storageSchemaName);
                        flywaySchemaColumnsList.add(storageHealthForGivenService);
                    }
                }
            }
            return flywaySchemaColumnsList;
        }  catch (Exception e) {
            LOGGER.error(e, e);
        }
        return null;
    }

    /**
     * Reads every app-info row whose service_type is 'Storage' from the admin data source and
     * makes one AppVersion per row. It returns an empty set if the data source is absent or any
     * error occurs.
     */
    private Set<AppVersion> getStorageServices() {
        LOGGER.debug("Fetching the storage services from Database");
        Connection conn = null;
        ResultSet rs = null;
        Statement statement = null;
        Set<AppVersion> appVersions = new HashSet<AppVersion>();
        try {
            if (MiddlewareDbManager.getAdminDataSource() != null) {
                conn = MiddlewareDbManager.getConnection(MiddlewareDbManager.getAdminDataSource());
                statement = conn.createStatement();
                rs = statement
                        .executeQuery("select * from " + AbstractEnvironment.APP_INFO_TABLE + " where service_type = 'Storage' ");
                String appID = null;
                String version = null;

                while (rs.next()) {
                    appID = rs.getString(AbstractEnvironment.APP_ID);
                    version = rs.getString(AbstractEnvironment.APP_VERSION);
                    // A null, empty or whitespace version becomes "1.0". For example, a row with
                    // version "" yields AppVersion(appId, "1.0").
                    if (!StringUtils.isNotBlank(version)) {
                        version = "1.0"; // Default version value
                    }
                    appVersions.add(new AppVersion(appID, version));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error while fetching service definition files from Database", e);
        } finally {
            // Result set, statement and connection are closed in that order on both success and
            // failure.
            Closer.closeAllQuietly(rs, statement, conn);
        }
        return appVersions;
    }



    @Override
    public boolean adminHealthCheck(Map<String, String> healthcheck, List<AppHealthCheckBean> messageList) {
        LOGGER.debug("Finding the health check of the app");
        boolean healthDetail = true;
        for (AppHealthCheckBean hBean : messageList) {
            healthcheck.put(hBean.getHealthMessage(), hBean.getHealthStatus());
            if (!SUCCESS.equals(hBean.getHealthStatus()) && !DISABLED.equals(hBean.getHealthStatus())
                    && !NOT_SUPPORTED.equals(hBean.getHealthStatus())) {
                healthDetail = false;
            }
        }
        return healthDetail;
    }

    /**
     * 'validateMemcacheCluster' method is used for validate memcache cluster.
     */
    protected void validateMemcacheCluster(boolean isAdmin) {

        LOGGER.debug("Validating the Memcache Clusters");

        String errorMsg = null;

        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();

        // The cluster setting is only tested for blankness here; the actual connection goes
        // through MemCacheWrapper.
        String memCache = getEnvironment().getMemcacheCluster();

        healthCheckObj = new AppHealthCheckBean();

        MemCacheWrapper memCacheWrapper = null;
        MemcachedClient memCacheClient = null;

        healthCheckObj.setHealthMessage(AbstractAppHealthCheck.CACHE_CHK_MSG);

        try {

            // A blank cluster setting fails the check without contacting memcache. The error text
            // names the -D parameter when S3 support is on, and the property otherwise.
            if (StringUtils.isBlank(memCache)) {
                if (MiddlewareUtils.isAmazonS3Support()) {
                    errorMsg = "FATAL ERROR : Memcache Cluster is NULL. Please provide -D parameter as "
                            + S3Config.MEMCACHE_CLUSTER.name();
                } else {
                    errorMsg = "FATAL ERROR : Memcache Cluster is NULL. Please provide memcache.cluster property";
                }
                LOGGER.error(errorMsg);
                healthCheckObj.setHealthStatus(AppHealthCheck.ERROR);
            } else {

                boolean success = false;

                memCacheWrapper = this.getMemcacheWrapperInstance();

                String value = null;

                boolean insertFalg = false;

                if (memCacheWrapper != null) {

                    String testVal = "testing to insert/retrive and delete message";

                    // Admin runs use the raw client and block on its futures; non-admin runs use
                    // the wrapper's store, retrieve and delete calls.
                    if (isAdmin) {
                        memCacheClient = memCacheWrapper.getMemClient();
                        if (memCacheClient != null) {
                            Future<Boolean> fBool = setMaptoMemCacheClient(memCacheClient, "test", testVal);
                            if (fBool != null) {
                                // Blocks until the set completes. The value is then read back and
                                // must equal the string that was written exactly.
                                insertFalg = fBool.get();
                                if (insertFalg) {
                                    value = (String) getMapfromMemCahceClient("test", memCacheClient);

                                    if (StringUtils.isNotBlank(value) && testVal.equals(value)) {
                                        LOGGER.debug(value + " Successfully retrived value from memcache client.");

                                        Future<Boolean> deleteFalg = deleteMapFromMemcacheClient("test",
                                                memCacheClient);

                                        // On this admin path a failed delete is only logged,
                                        // because success is set once the value round-trips. The
                                        // non-admin path below also requires the delete to
                                        // succeed.
                                        if (deleteFalg.get()) {
                                            LOGGER.debug(value + " Successfully deleted value from memcache client.");
                                        }
                                        success = true;
                                    }
                                }
                            }
                        }
                    } else {
                        insertFalg = memCacheWrapper.store("test", testVal, 0);
                        if (insertFalg) {
                            value = (String) memCacheWrapper.retrieve("test");

                            if (StringUtils.isNotBlank(value) && testVal.equals(value)) {
                                LOGGER.debug(value + " Successfully retrived value from memcache client.");

                                boolean deleteFlag = memCacheWrapper.delete("test");

                                if (deleteFlag) {
                                    LOGGER.debug(value + " Successfully deleted value from memcache client.");
                                    success = true;
                                }
                            }
                        }
                    }

                    // success stays false if any step fails or the client is null, which gives a
                    // FAILED status with detail text.
                    if (success) {
                        healthCheckObj.setHealthStatus(AppHealthCheck.SUCCESS);
                    } else {
                        healthCheckObj.setHealthStatus(
                                AppHealthCheck.ERROR + " While getting the memcache client instance.");
                        LOGGER.error("Error while validating memCache connection ");
                    }
                }
            }

        } catch (IllegalStateException ise) {
            healthCheckObj
                    .setHealthStatus(AppHealthCheck.ERROR + " While inserting or retriving value from memcache client.");
            LOGGER.error("error while inserting or retriving valu from memcache client connection", ise);
        } catch (NullPointerException noe) {
            healthCheckObj.setHealthStatus(AppHealthCheck.ERROR + " While retriving value from memcache client.");
            LOGGER.error("error while inserting or retriving valu from memcache client connection", noe);
        } catch (Exception e) {
            String errorMessage = MWProperties.getInstance().getErrorMessage("health_check_failure");
            errorMessage = MessageFormat.format(errorMessage, "Memcached server");
            healthCheckObj.setHealthStatus(errorMessage);
            LOGGER.error("ERROR while validating " + S3Config.MEMCACHE_CLUSTER.name(), e);
        }

        // This is reached after success and after every caught exception, so the cache bean is
        // recorded in all those cases.
        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * Thin wrappers around the memcache client that the admin path uses, so subclasses can replace
     * them.
     */
    protected Future<Boolean> deleteMapFromMemcacheClient(String key, MemcachedClient memCacheClient) {
        return memCacheClient.delete(key);
    }

    protected Object getMapfromMemCahceClient(String key, MemcachedClient memCacheClient) {
        return memCacheClient.get(key);
    }

    protected Future<Boolean> setMaptoMemCacheClient(MemcachedClient memCacheClient, String key, String testVal) {
        // An expiry of 0 is passed, so the test key is not given a time limit.
        return memCacheClient.set(key, 0, testVal);
    }

    protected MemCacheWrapper getMemcacheWrapperInstance() {
        return MemCacheWrapper.getInstance();
    }

    protected Environment getEnvironment() {
        return EnvironmentFactory.getEnvironment();
    }

    /**
     * Returns PASSED when the data source validates; otherwise it returns the configured
     * health_check_failure message filled in through String.format with "Database".
     */
    protected String validateDSConnection(String DS, String msg) {
        LOGGER.debug("Validating the Data Source:" + DS);
        boolean valid = validateDBConnection(DS);
        if (valid) {
            return AppHealthCheck.SUCCESS;
        } else {
            String errorMessage = MWProperties.getInstance().getErrorMessage("health_check_failure");
            return String.format(errorMessage, "Database");
        }
    }

    protected boolean validateDBConnection(String DS) {
        return MiddlewareDbManager.validateDBConnection(DS);
    }

    /**
     * To build the error JSON for an app
     *
     * @param appId
     * @return
     */
    protected String validErrorJson(String appId) {
        // Builds the JSON by string concatenation. Example: appId "a1" gives
        // {"appID":"a1","ERROR_INFO" : "Please check app environment" }, and a blank id leaves out
        // appID.
        String str = "";
        if (StringUtils.isNotBlank(appId)) {
            str = "{\"appID\":\"" + appId + "\",\"" + ERROR_INFO + "\" : \"" + ERROR_MSG + "\" }";
        } else {
            str = "{\"" + ERROR_INFO + "\" : \"" + ERROR_MSG + "\" }";
        }
        return str;
    }

    /**
     * Get the list of all deployed AppID's
     *
     * @param tenantBean
     * @return
     */
    protected abstract Set<AppVersion> getDeployedApps(TenantBean<AppCache> tenantBean);

    /**
     * Calls each deployed app's healthcheck endpoint and returns one JSON object per app, in the
     * set's iteration order. HTTP errors and blank or unparsable responses become error objects
     * instead of dropping the app.
     */
    @Override
    public List<JSONObject> getAppHealthCheckJSON(boolean force, String baseURL, TenantBean<AppCache> tenantBean)
            throws JSONException {
        List<JSONObject> results = new ArrayList<JSONObject>();
        Set<AppVersion> appList = getDeployedApps(tenantBean);
        LOGGER.debug("Deployed apps " + appList);
        if (appList != null && appList.size() > 0) {
            for (AppVersion appVersion : appList) {
                // Example: baseURL B, app a1 and force true give
                // B/a1/healthcheck?output=json&force=true.
                String appUrl = baseURL + "/" + appVersion.getAppId() + HEALTHCHECK;
                if (force) {
                    appUrl += "&force=true";
                }
                LOGGER.debug("executing healthcheck for Appid " + appVersion.getAppId());
                String jsonStr = null;
                try {
                    HttpGet get = new HttpGet(appUrl);
                    jsonStr = executeHttpClient(appVersion, get);
                    LOGGER.debug("Healthcheck response from appid " + appVersion + " = " + jsonStr);
                } catch (Exception ex) {
                    LOGGER.warn("Exception occurred while check healthcheck for " + appVersion.getAppId());
                }

                JSONObject jsonObejct = null;
                if (StringUtils.isNotBlank(jsonStr)) {
                    try {
                        jsonObejct = new JSONObject(jsonStr);
                        LOGGER.debug("JSON result for " + appVersion + " = " + jsonObejct);
                    } catch (JSONException joex) {
                        LOGGER.warn("Exception occurred while " + appVersion + " healthcheck to json format ");

                        // This error object embeds the AppVersion's string form, whereas
                        // validErrorJson uses only the app id.
                        String str = "{\"appID\":\"" + appVersion + "\",\"errmsg\":\"Json String Syntax Error\"}";
                        jsonObejct = new JSONObject(str);
                    }

                } else {
                    jsonStr = validErrorJson(appVersion.getAppId());
                    jsonObejct = new JSONObject(jsonStr);
                }
                results.add(jsonObejct);
            }
        }
        return results;
    }

    /**
     * Overridable wrapper around the shared HTTP utility, which receives the app id along with the
     * request.
     */
    protected String executeHttpClient(AppVersion appVersion, HttpGet get) {
        return HttpMethodUtils.executeHttpClient(get, appVersion.getAppId());
    }

    /**
     * @return JSONObject
     */
    protected JSONObject testMsgForQueue() {
        // Builds a no-op message with a type, a source and a UTC timestamp. A JSONException is
        // logged, and whatever was already put is still returned.
        JSONObject json = new JSONObject();
        try {
            json.put(MSG_TYPE, MSG_TEXT);
            json.put(SRC, SERVER_HC_STR);
            json.put("ts", CloudUtils.getDateUTCString(null));
        } catch (JSONException e) {
            LOGGER.error("Error in testMsgForQueue", e);
        }
        return json;
    }

    /**
     * Adds one bean labelled msg. It is FAILED naming dataSourceType when DS is blank, otherwise
     * it takes the status from validateDSConnection; any exception also gives a FAILED status.
     */
    void validateAccessToJNDIDataSource(String DS, String msg, String dataSourceType) {
        String status;

        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();

        String jdbcDeviceDBConnectionString = DS;

        healthCheckObj = new AppHealthCheckBean();

        healthCheckObj.setHealthMessage(msg);

        try {
            if (StringUtils.isBlank(jdbcDeviceDBConnectionString)) {
                LOGGER.error(
                        "FATAL ERROR : JDBC DeviceDB Connection String is not specified. Please provide konycentral.datasource property in middleware.properties");
                healthCheckObj.setHealthStatus("FAILED : " + dataSourceType + " CONNECTION STRING Missed");
            } else {
                LOGGER.debug(
                        "SUCCESSFUL : JDBC " + dataSourceType + " Connection String is : " + jdbcDeviceDBConnectionString);
                status = validateDSConnection(jdbcDeviceDBConnectionString, msg);
                healthCheckObj.setHealthStatus(status);

            }
        } catch (Exception e) {
            healthCheckObj.setHealthStatus(AppHealthCheck.ERROR + " While validating DB connection");
            LOGGER.error("Error while validating middleware.properties", e);
        }

        getHealthCheckBeanList().add(healthCheckObj);

    }

    /**
     * Adds one bean for storage database access: NOT SUPPORTED for a db2 storage type, PASSED when
     * a connection is obtained, and FAILED when the connection is null or an SQL or
     * illegal-argument error occurs.
     */
    void validateAccessToStorageDataSource(String storageDbChkMsg, String description) {

        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(storageDbChkMsg);
        DatabaseHelper databaseHelper = null;
        Connection conn = null;
        try {
            StorageDatabaseDetails storageDatabaseDetails = DatabaseHelperFactory.populateStorageDatabaseDetails();
            // The comparison ignores case, so "DB2" in the details also counts as unsupported.
            if (StorageConnectorUtils.StorageDatabaseType.db2.toString()
                    .equalsIgnoreCase(storageDatabaseDetails.getDatabaseType())) {
                LOGGER.info("DB2 is not supported for storage services");
                healthCheckObj.setHealthStatus(AppHealthCheck.NOT_SUPPORTED);
            } else {
                databaseHelper = DatabaseHelperFactory.createDatabaseHelper(storageDatabaseDetails);
                conn = databaseHelper.getDatabaseConnection();
                if (conn != null) {
                    LOGGER.info("SUCCESSFUL : Access to Storage Database is validated ");
                    healthCheckObj.setHealthStatus(SUCCESS);
                } else {
                    LOGGER.error("FAILED : Unable to access Storage Database");
                    healthCheckObj.setHealthStatus(ERROR);
                }
            }
        } catch (SQLException e) {
            LOGGER.error(
                    "Error while access Storage Database, Missing Storage Details: " + databaseHelper.getMissingFields());
            healthCheckObj.setHealthStatus(ERROR);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e, e);
            healthCheckObj.setHealthStatus(ERROR);
        } finally {
            // The connection is opened only to prove access, and it is closed here whether or not
            // the check passed.
            Closer.closeQuietly(conn);
        }
        getHealthCheckBeanList().add(healthCheckObj);

    }
}
