/*
 * Base class for app health checks. Each check records its result as an AppHealthCheckBean
 * (message plus status) and appends it to an instance list. getAppHealthCheckBeanList clears that
 * list, lets the subclass's getHealthCheckStatus run the validate helpers, then returns the same
 * list object. adminHealthCheck folds such a list into a message-to-status map and one overall
 * pass flag. Separately, the class polls each deployed app's healthcheck URL over HTTP and
 * collects schema version rows for every storage service registered in the admin database.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.connectors.utility.HttpMethodUtils;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.DateUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

abstract class AbstractAppHealthCheck implements AppHealthCheck {
    private static final Logger LOGGER = LogManager.getLogger(AbstractAppHealthCheck.class);

    protected static final String DEVICE_DB_CHK_MSG = "Access to Device DB";
    protected static final String REPORTS_DB_CHK_MSG = "Access to Reports DB";
    protected static final String ADMIN_DB_CHK_MSG = "Access to Admin DB";
    protected static final String STORAGE_DB_CHK_MSG = "Access to Storage DB";
    protected static final String QUEUE_CHK_MSG = "Access to Reporting Queue";
    /**
     * Appended after the app id when building each app's URL, so any extra query parameter must
     * start with '&'.
     */
    private static final String HEALTH_CHECK = "/healthcheck?output=json";
    private static final String CACHE_CHK_MSG = "Access to Cache";
    private static final String ERROR_INFO = "ERROR_INFO";
    private static final String ERROR_MSG = "Please check app environment";
    private static final String DB_CHECK_FAILED = "FAILED : Unable to connect to the Database. Please"
            + " check the log file for more details.";
    private static final String MSG_TYPE = "msgtype";
    private static final String MSG_TEXT = "No-Op";
    private static final String SRC = "source";
    private static final String SERVER_HC_STR = "konyserver-healthcheck";
    /**
     * Evaluates to 300. It is passed as the expiry of the temporary entry written during the cache
     * round-trip check.
     */
    private static final int CACHE_TIMEOUT = 5 * 60;

    /**
     * Shared by every validate helper. The list returned to callers is this same object, so the
     * next getAppHealthCheckBeanList call empties it.
     */
    private List<AppHealthCheckBean> healthCheckBeanList = new ArrayList<>();

    public List<AppHealthCheckBean> getHealthCheckBeanList() {
        return healthCheckBeanList;
    }

    public void setHealthCheckBeanList(List<AppHealthCheckBean> healthCheckBeanList) {
        this.healthCheckBeanList = healthCheckBeanList;
    }

    protected String getAdminJNDIName() {
        return DatabaseManagerFactory.getDatabaseManager().getAdminJndiName();
    }

    protected String getReportsJNDIName() {
        return DatabaseManagerFactory.getDatabaseManager().getReportsJndiName();
    }

    @Override
    public List<AppHealthCheckBean> getAppHealthCheckBeanList(boolean isAdmin, boolean ignoreQueue,
            TenantBean<AppCache> tenantBean, CacheDirector cacheDirector) {
        // Clearing first keeps results from an earlier run out of this one, because the helpers
        // only ever append.
        getHealthCheckBeanList().clear();
        getHealthCheckStatus(isAdmin, ignoreQueue, tenantBean, cacheDirector);
        return getHealthCheckBeanList();
    }

    public abstract void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue, TenantBean<AppCache> tenantBean,
            CacheDirector cacheDirector);

    @Override
    public List<Map<String, Object>> getAllServicesSAASHealthCheck(TenantBean<AppCache> tenantBean) {
        try {
            // The environment id is combined with each service's app id to resolve that service's
            // schema name.
            String envGuid = tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
            ArrayList<Map<String, Object>> flywaySchemaColumnsList = new ArrayList<Map<String, Object>>();
            Set<AppVersion> storageServices = getStorageServices();
            if (storageServices != null && storageServices.size() > 0) {
                DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
                // One details object is reused for every service; its JDBC URL is overwritten on
                // each pass before the schema is read.
                StorageDatabaseDetails storageDatabaseDetails = databaseHelper.getStorageDatabaseDetails();
                for (AppVersion appVersion : storageServices) {
                    String storageSchemaName = databaseHelper.getStorageDatabaseName(appVersion.getAppId(), envGuid);
                    storageDatabaseDetails.setJdbcURL(databaseHelper.getJdbcUrlWithDatabaseName(storageSchemaName));
                    Map<String, Object> storageHealthForGivenService = StorageConnectorUtils
                            .readLastVersionInfoFromSchemaVersion(storageDatabaseDetails, storageSchemaName);
                    // Services with no version info are left out, so the list can be shorter than
                    // the set of storage services.
                    if (storageHealthForGivenService != null) {
                        storageHealthForGivenService.put("service_name", appVersion.getAppId());
                        storageHealthForGivenService.put("schema_name", storageSchemaName);
                        flywaySchemaColumnsList.add(storageHealthForGivenService);
                    }
                }
            }
            return flywaySchemaColumnsList;
        } catch (Exception e) {
            LOGGER.error(e, e);
            return null;
        }
    }

    @Override
    public boolean adminHealthCheck(Map<String, String> healthcheck, List<AppHealthCheckBean> messageList) {
        LOGGER.debug("Finding the health check of the app");
        boolean healthDetail = true;
        for (AppHealthCheckBean hBean : messageList) {
            healthcheck.put(hBean.getHealthMessage(), hBean.getHealthStatus());
            if (!"PASSED".equals(hBean.getHealthStatus()) && !"DISABLED".equals(hBean.getHealthStatus())
                    && !"NOT SUPPORTED".equals(hBean.getHealthStatus())) {
                healthDetail = false;
            }
        }
        return healthDetail;
    }

    /**
     * Three checks run in order, and each stops the chain on failure after writing its own FAILED
     * status. PASSED is set only when the memcache setting, the director and the cache round-trip
     * all succeed. An exception replaces the status with a generic cache failure. Exactly one bean
     * is added on every path.
     */
    protected void validateCache(boolean isAdmin, CacheDirector cacheDirector) {
        LOGGER.debug("Validating the Memcache Clusters");
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(CACHE_CHK_MSG);

        try {
            if (validateMemcache(healthCheckObj)) {
                if (validateCacheDirector(healthCheckObj, cacheDirector)) {
                    if (validateCache(healthCheckObj, cacheDirector)) {
                        healthCheckObj.setHealthStatus("PASSED");
                    }
                }
            }
        } catch (Exception e) {
            healthCheckObj.setHealthStatus("FAILED While inserting or retrieving value from cache");
            LOGGER.error("ERROR while validating cache ", e);
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    protected Environment getEnvironment() {
        return EnvironmentFactory.getEnvironment();
    }

    /**
     * Maps the boolean connection check to either PASSED or the fixed database-failure text.
     */
    protected String validateDSConnection(final String dataSourceName, final String msg) {
        LOGGER.debug("Validating the Data Source:{}", dataSourceName);
        return validateDBConnection(dataSourceName) ? "PASSED" : DB_CHECK_FAILED;
    }

    protected boolean validateDBConnection(String dataSourceName) {
        return DatabaseManagerFactory.getDatabaseManager().validateDatabaseConnection(dataSourceName);
    }

    /**
     * The appID key is written only when the id is non-blank. ERROR_INFO is always present.
     */
    private JSONObject validErrorJson(String appId, String error) {
        JSONObject errorJson = new JSONObject();
        if (StringUtils.isNotBlank(appId)) {
            errorJson.put("appID", appId);
        }
        errorJson.put(ERROR_INFO, error);
        return errorJson;
    }

    protected abstract Set<AppVersion> getDeployedApps(TenantBean<AppCache> tenantBean);

    @Override
    public List<JSONObject> getAppHealthCheckJSON(boolean force, String baseURL, TenantBean<AppCache> tenantBean)
            throws JSONException {
        List<JSONObject> results = new ArrayList<JSONObject>();
        Set<AppVersion> appList = getDeployedApps(tenantBean);
        LOGGER.debug("Deployed apps {}", appList);
        if (appList != null && appList.size() > 0) {
            for (AppVersion appVersion : appList) {
                String appUrl = baseURL + '/' + appVersion.getAppId() + HEALTH_CHECK;
                if (force) {
                    appUrl += "&force=true";
                }
                // Stays null when the request throws, which routes that app to the ERROR_MSG
                // branch below.
                String jsonStr = null;
                try {
                    jsonStr = executeHttpClient(appVersion, new HttpGet(appUrl));
                    LOGGER.debug("Healthcheck response from appid {} = {}", appVersion, jsonStr);
                } catch (Exception ex) {
                    LOGGER.warn("Exception occurred while check healthcheck for {}", appVersion.getAppId());
                }
                if (StringUtils.isNotBlank(jsonStr)) {
                    try {
                        results.add(new JSONObject(jsonStr));
                    } catch (JSONException joex) {
                        LOGGER.warn("Exception occurred while {} healthcheck to json format", appVersion);
                        results.add(validErrorJson(appVersion.getAppId(), "Json String Syntax Error"));
                    }
                } else {
                    results.add(validErrorJson(appVersion.getAppId(), ERROR_MSG));
                }
            }
        }
        return results;
    }

    protected String executeHttpClient(AppVersion appVersion, HttpGet get) {
        return HttpMethodUtils.executeHttpClient(get, appVersion.getAppId());
    }

    /**
     * Builds a no-op message tagged with a source and a UTC timestamp. If a put throws, the error
     * is logged and the partly filled object is still returned.
     */
    protected JSONObject testMsgForQueue() {
        JSONObject json = new JSONObject();
        try {
            json.put(MSG_TYPE, MSG_TEXT);
            json.put(SRC, SERVER_HC_STR);
            json.put("ts", DateUtils.getDateUTCString());
        } catch (JSONException e) {
            LOGGER.error("Error in testMsgForQueue", e);
        }
        return json;
    }

    /**
     * A blank data source name records a FAILED status that names the data source type, adds the
     * bean and returns early. Otherwise the status comes from the connection check. Every path
     * adds exactly one bean.
     */
    void validateAccessToJNDIDataSource(String dataSourceName, String msg, String dataSourceType) {
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(msg);
        try {
            if (StringUtils.isBlank(dataSourceName)) {
                LOGGER.error("Datasource name missing.");
                healthCheckObj.setHealthStatus("FAILED : " + dataSourceType + " CONNECTION STRING Missed");
                getHealthCheckBeanList().add(healthCheckObj);
                return;
            }
            LOGGER.debug("SUCCESSFUL : JDBC {} Connection String is : {}", dataSourceType, dataSourceName);
            String status = validateDSConnection(dataSourceName, msg);
            healthCheckObj.setHealthStatus(status);
        } catch (Exception e) {
            healthCheckObj.setHealthStatus("FAILED While validating DB connection");
            LOGGER.error("Error while validating middleware.properties", e);
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * A DB2 storage database is reported as NOT SUPPORTED, which adminHealthCheck does not count
     * as a failure. Otherwise the check passes only if a connection is obtained. SQLException and
     * IllegalArgumentException are recorded as FAILED; any other exception propagates before the
     * bean is added.
     */
    void validateAccessToStorageDataSource(String storageDbChkMsg, String description) {
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(storageDbChkMsg);
        DatabaseHelper databaseHelper = null;
        Connection conn = null;
        try {
            StorageDatabaseDetails storageDatabaseDetails = DatabaseHelperFactory.populateStorageDatabaseDetails();
            if (StorageConnectorUtils.StorageDatabaseType.db2.toString()
                    .equalsIgnoreCase(storageDatabaseDetails.getDatabaseType())) {
                LOGGER.info("DB2 is not supported for storage services");
                healthCheckObj.setHealthStatus("NOT SUPPORTED");
            } else {
                databaseHelper = DatabaseHelperFactory.createDatabaseHelper(storageDatabaseDetails);
                conn = databaseHelper.getDatabaseConnection();
                if (conn != null) {
                    LOGGER.info("SUCCESSFUL : Access to Storage Database is validated ");
                    healthCheckObj.setHealthStatus("PASSED");
                } else {
                    LOGGER.error("FAILED : Unable to access Storage Database");
                    healthCheckObj.setHealthStatus("FAILED");
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error while access Storage Database, Missing Storage Details: {}",
                    databaseHelper.getMissingFields(), e);
            healthCheckObj.setHealthStatus("FAILED");
        } catch (IllegalArgumentException e) {
            LOGGER.error(e, e);
            healthCheckObj.setHealthStatus("FAILED");
        } finally {
            // Runs whether or not a connection was obtained, so a connection opened by the check
            // is always released.
            Closer.closeQuietly(conn);
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * This check fails only when S3 support is on and no memcache cluster is configured. In every
     * other case it passes without touching the bean.
     */
    private boolean validateMemcache(AppHealthCheckBean healthCheckObj) {
        if (MiddlewareUtils.isAmazonS3Support() && StringUtils.isBlank(getEnvironment().getMemcacheCluster())) {
            LOGGER.error("FATAL ERROR: Memcache Cluster is NULL. Please provide -D parameter as {}",
                    S3Config.MEMCACHE_CLUSTER.name());
            healthCheckObj.setHealthStatus("FAILED");
            return false;
        }
        return true;
    }

    private boolean validateCache(AppHealthCheckBean healthCheckObj, CacheDirector cacheDirector) {
        // A random key keeps concurrent checks from reading each other's test entry.
        String testKey = "test" + UUID.randomUUID();
        String testValue = "testing to insert/retrieve and delete message";
        cacheDirector.getCache().insertIntoCache(testKey, testValue, CACHE_TIMEOUT);
        String value = (String) cacheDirector.getCache().retrieveFromCache(testKey);
        // A mismatch, including a null from the retrieve call, marks the cache as failed. The
        // result of removeFromCache is only logged and does not affect success.
        if (testValue.equals(value)) {
            LOGGER.debug("{} Successfully retrieved value from memcache client.", value);
            boolean deleteFlag = cacheDirector.getCache().removeFromCache(testKey);
            if (deleteFlag) {
                LOGGER.debug("{} Successfully deleted value from memcache client.", value);
            }
            return true;
        } else {
            healthCheckObj.setHealthStatus("FAILED while retrieving value from cache");
            LOGGER.error("Error while validating cache connection ");
            return false;
        }
    }

    /**
     * A null director fails the check before the round-trip test runs, so that test is never
     * reached with a null director.
     */
    private boolean validateCacheDirector(AppHealthCheckBean healthCheckObj, CacheDirector cacheDirector) {
        if (cacheDirector == null) {
            LOGGER.error("FATAL ERROR: Cache director is empty");
            healthCheckObj.setHealthStatus("FAILED");
            return false;
        }
        return true;
    }

    /**
     * Reads Storage-type rows from app_info through the admin data source. With no admin data
     * source, the set is empty. A blank version defaults to "1.0". On error, the failure is logged
     * and the apps read so far are returned.
     */
    private Set<AppVersion> getStorageServices() {
        LOGGER.debug("Fetching the storage services from Database");
        Set<AppVersion> appVersions = new HashSet<>();
        if (DatabaseManagerFactory.getDatabaseManager().getAdminDataSource() == null) {
            return appVersions;
        }
        // Try-with-resources closes the result set, statement and connection in reverse order,
        // even when reading a row throws.
        try (Connection conn = DatabaseManagerFactory.getDatabaseManager()
                .getConnection(DatabaseManagerFactory.getDatabaseManager().getAdminDataSource());
                Statement statement = conn.createStatement();
                ResultSet rs = statement.executeQuery("select * from app_info where service_type = 'Storage' ");) {
            while (rs.next()) {
                String appID = rs.getString("application_id");
                String version = rs.getString("app_version");
                if (StringUtils.isBlank(version)) {
                    version = "1.0";
                }
                appVersions.add(new AppVersion(appID, version));
            }
        } catch (Exception e) {
            LOGGER.error("Error while fetching service definition files from Database", e);
        }
        return appVersions;
    }

}
