/*
 * Base for application health checks. Each probe (cache round trip, JNDI data source, storage
 * database) appends an AppHealthCheckBean with a message and status to one shared list, and
 * adminHealthCheck folds such a list into a single pass/fail answer. getAppHealthCheckBeanList
 * clears that list, runs the subclass's getHealthCheckStatus, which calls the probes, and returns
 * the same list, so two runs on one instance share and clear the same object. Separately, it polls
 * each deployed app's healthcheck URL over HTTP and reads the last schema-version info of each
 * storage service's database.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.environment.HttpMethodUtils;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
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

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class implementation of AppHealthCheck
 */
abstract class AbstractAppHealthCheck implements AppHealthCheck {

    private static final Logger LOGGER = LogManager.getLogger(AbstractAppHealthCheck.class);

    // Constants
    protected static final String DEVICE_DB_CHK_MSG = "Access to Device DB";
    protected static final String REPORTS_DB_CHK_MSG = "Access to Reports DB";
    protected static final String ADMIN_DB_CHK_MSG = "Access to Admin DB";
    protected static final String STORAGE_DB_CHK_MSG = "Access to Storage DB";
    protected static final String QUEUE_CHK_MSG = "Access to Reporting Queue";
    /**
     * Appended after baseURL, "/" and the app id; for example, base B and app A give
     * B/A/healthcheck?output=json.
     */
    private static final String  HEALTHCHECK = "/healthcheck?output=json";
    private static final String CACHE_CHK_MSG = "Access to Cache";
    private static final String ERROR_INFO = "ERROR_INFO";
    private static final String ERROR_MSG = "Please check app environment";
    /**
     * Status returned by validateDSConnection on failure; adminHealthCheck counts it as failed
     * because it is none of PASSED, DISABLED or NOT SUPPORTED.
     */
    private static final String DB_CHECK_FAILED = "FAILED : Unable to connect to the Database. Please check the log file for more details.";
    /**
     * These three constants are the keys and value of the no-op message built by testMsgForQueue.
     */
    private static final String MSG_TYPE = "msgtype";
    private static final String MSG_TEXT = "No-Op";
    private static final String SRC = "source";
    private static final String SERVER_HC_STR = "konyserver-healthcheck";
    /**
     * Expiry value handed to insertIntoCache for the cache probe's test entry.
     */
    private static final int CACHE_TIMEOUT = 300; 
    
    // member variables
    private List<AppHealthCheckBean> healthCheckBeanList = new ArrayList<AppHealthCheckBean>();

    /**
     * Get the HealthCheckList from the specific implementation 
     */
    public List<AppHealthCheckBean> getHealthCheckBeanList() {
        // Returns the live list, not a copy, so a caller holding it sees it cleared by the next
        // getAppHealthCheckBeanList.
        return healthCheckBeanList;
    }
    /**
     * Set the HealthCheckList from the specific implementation 
     */
    public void setHealthCheckBeanList(final List<AppHealthCheckBean> healthCheckBeanList) {
        // Replaces the list that every probe and getAppHealthCheckBeanList work on.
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
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.solvavo.middleware.healthcheck.AppHealthCheck#getAppHealthCheckBeanList(
     * boolean, boolean, com.solvavo.middleware.tenant.TenantBean,
     * com.wellato.mobilefabric.cache.director.CacheDirector)
     */
    @Override
    public List<AppHealthCheckBean> getAppHealthCheckBeanList(final boolean isAdmin,
            final boolean ignoreQueue, final TenantBean<AppCache> tenantBean,
            final CacheDirector cacheDirector) {
        // Clearing first keeps results of an earlier run out of this one; the list returned is the
        // same object the probes filled.
        getHealthCheckBeanList().clear();
        getHealthCheckStatus(isAdmin, ignoreQueue, tenantBean, cacheDirector);
        return getHealthCheckBeanList();
    }

    /**
     * Method used to check the HealthCheck Status
     */
    public abstract void getHealthCheckStatus(final boolean isAdmin, final boolean ignoreQueue,
            final TenantBean<AppCache> tenantBean, final CacheDirector cacheDirector);

    /**
     * @see
     * com.solvavo.middleware.healthcheck.AppHealthCheck#getAllServicesSAASHealthCheck
     * (com.solvavo.middleware.tenant.TenantBean)
     */
    @Override
    public List<Map<String, Object>> getAllServicesSAASHealthCheck(
            final TenantBean<AppCache> tenantBean) {
        // Returns one map per storage service whose version info could be read, with service_name
        // and schema_name added. Services without info are skipped, no storage services gives an
        // empty list, and any exception gives null instead of a list.
        try {
            String envGuid = tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
            ArrayList<Map<String, Object>> flywaySchemaColumnsList = new ArrayList<>();
            Set<AppVersion> storageServices = getStorageServices();
            if (storageServices != null && storageServices.size() > 0) {
                // One helper and one StorageDatabaseDetails object serve all services; only the
                // JDBC URL is swapped before each read, pointing it at that service's schema.
                DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
                StorageDatabaseDetails storageDatabaseDetails = databaseHelper
                        .getStorageDatabaseDetails();
                for (AppVersion appVersion : storageServices) {
                    String storageSchemaName = databaseHelper
                            .getStorageDatabaseName(appVersion.getAppId(), envGuid);
                    storageDatabaseDetails
                            .setJdbcURL(databaseHelper.getJdbcUrlWithDatabaseName(storageSchemaName));
                    // Map key is FlywayColumn Label and value is respective value of the column.
                    Map<String, Object> storageHealthForGivenService = StorageConnectorUtils
                            .readLastVersionInfoFromSchemaVersion(storageDatabaseDetails,
                                    storageSchemaName);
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

    /**
     * Reads Storage rows from app_info over the admin data source; when no admin data source is
     * configured, the empty set is returned without querying.
     */
    private Set<AppVersion> getStorageServices() {
        LOGGER.debug("Fetching the storage services from Database");
        Connection conn = null;
        ResultSet rs = null;
        Statement statement = null;
        Set<AppVersion> appVersions = new HashSet<>();

        try {

            if (MiddlewareDbManager.getAdminDataSource() != null) {
                conn = MiddlewareDbManager.getConnection(MiddlewareDbManager.getAdminDataSource());
                statement = conn.createStatement();
                rs = statement.executeQuery("select * from app_info where service_type = 'Storage' ");
                while (rs.next()) {
                    String appID = rs.getString("application_id");
                    String version = rs.getString("app_version");
                    // A null or blank version defaults to "1.0", so a row with no version yields
                    // AppVersion(appId, "1.0").
                    if (!StringUtils.isNotBlank(version)) {
                        version = "1.0";
                    }
                    appVersions.add(new AppVersion(appID, version));
                }
            }
        } catch (Exception e) {
            // On failure, the rows gathered so far are returned, so callers can receive a partial
            // set rather than an error.
            LOGGER.error("Error while fetching service definition files from Database", e);
            return appVersions;
        } finally {
            // Runs on both the normal and the failure path, closing the result set, statement and
            // connection.
            Closer.closeAllQuietly(rs, statement, conn);
        }
        return appVersions;
    }

    /**
     * Copies every bean's message and status into healthcheck and returns false if any status is
     * other than PASSED, DISABLED or NOT SUPPORTED. For example, one "FAILED While retrieving
     * value from cache" makes the result false, while an empty list gives true. Repeated messages
     * overwrite earlier map entries but still count toward the result.
     */
    @Override
    public boolean adminHealthCheck(final Map<String, String> healthcheck,
            final List<AppHealthCheckBean> messageList) {
        LOGGER.debug("Finding the health check of the app");
        boolean healthDetail = true;
        for (AppHealthCheckBean hBean : messageList) {
            healthcheck.put(hBean.getHealthMessage(), hBean.getHealthStatus());
            if (!("PASSED".equals(hBean.getHealthStatus()))
                    && !("DISABLED".equals(hBean.getHealthStatus()))
                    && !("NOT SUPPORTED".equals(hBean.getHealthStatus()))) {
                healthDetail = false;
            }
        }
        return healthDetail;
    }
    
    /**
     * Adds exactly one cache bean per call: the early failure paths add it before returning, and
     * every other path reaches the add at the end.
     */
    protected void validateCache(final boolean isAdmin, final TenantBean<AppCache> tenantBean,
			final CacheDirector cacheDirector) {
        LOGGER.debug("Validating the Memcache Clusters");
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(CACHE_CHK_MSG);
        String errorMsg = null;
        try {
            // On S3-backed setups, a blank memcache cluster setting fails the check before the
            // cache is touched.
            if (MiddlewareUtils.isAmazonS3Support()) {

                String memCache = getEnvironment().getMemcacheCluster();
                if (StringUtils.isBlank(memCache)) {
                    errorMsg = "FATAL ERROR : Memcache Cluster is NULL. Please provide -D parameter as "
                            + S3Config.MEMCACHE_CLUSTER.name();
                    LOGGER.error(errorMsg);
                    healthCheckObj.setHealthStatus("FAILED");
                    getHealthCheckBeanList().add(healthCheckObj);
                    return;
                }
            }
            if (cacheDirector == null) {
                errorMsg = "FATAL ERROR : Cache director is empty";
                LOGGER.error(errorMsg);
                healthCheckObj.setHealthStatus("FAILED");
                getHealthCheckBeanList().add(healthCheckObj);
                return;
            } else {
                boolean success = false;
                String value = null;
                String testVal = "testing to insert/retrive and delete message";
				// Round trip: write a known string under key "test", read it back and compare,
				// passing only on an exact match. The result of the delete is only logged, so a
				// failed removal still passes.
				cacheDirector.getCache().insertIntoCache("test", testVal,
						CACHE_TIMEOUT);
                value = (String) cacheDirector.getCache().retrieveFromCache("test");
                if (StringUtils.isNotBlank(value) && testVal.equals(value)) {
                    LOGGER.debug("{} Successfully retrived value from memcache client.", value);
                    boolean flag = cacheDirector.getCache().removeFromCache("test");
                    if (flag) {
                        LOGGER.debug("{} Successfully deleted value from memcache client.", value);
                    }
                    success = true;
                }
                if (success) {
                    healthCheckObj.setHealthStatus("PASSED");
                } else {
                    healthCheckObj.setHealthStatus("FAILED While retrieving value from cache");
                    LOGGER.error("Error while validating cache connection ");
                }
            }

        } catch (Exception e) {
            // Any exception from the cache calls lands here, and the bean is still added below
            // with this status.
            healthCheckObj.setHealthStatus("FAILED While inserting or retriving value from cache");
            LOGGER.error("ERROR while validating cache ", e);
        }

        getHealthCheckBeanList().add(healthCheckObj);

    }

    /**
     * {@link Environment}
     * 
     * @return {@link Environment}
     */
    protected Environment getEnvironment() {
        return EnvironmentFactory.getEnvironment();
    }

    /**
     * msg is not used; the result is always either "PASSED" or DB_CHECK_FAILED, never exception
     * text.
     */
    protected String validateDSConnection(String DS, String msg) {
        LOGGER.debug("Validating the Data Source:{}", DS);
        return validateDBConnection(DS) 
				? "PASSED"
				: DB_CHECK_FAILED;

    }

    /**
     * Validation for DataSource connection
     * 
     * @return true or false depending upon successful or failure.
     */
    protected boolean validateDBConnection(String DS) {
        return MiddlewareDbManager.validateDBConnection(DS);
    }

    /**
     * Builds the fallback entry for an app whose health call returned nothing. App A gives appID A
     * plus ERROR_INFO "Please check app environment", and a blank id leaves out appID.
     */
    private String validErrorJson(String appId) {
        String str = "";
        if (StringUtils.isNotBlank(appId)) {
            str = "{\"appID\":\"" + appId + "\",\"" + ERROR_INFO + "\" : \"" + ERROR_MSG + "\" }";

        } else {
            str = "{\"" + ERROR_INFO + "\" : \"" + ERROR_MSG + "\" }";
        }
        return str;

    }

    /**
     * Supplies the apps that getAppHealthCheckJSON polls; a null or empty set yields an empty
     * result list.
     */
    protected abstract Set<AppVersion> getDeployedApps(final TenantBean<AppCache> tenantBean);

    @Override
    public List<JSONObject> getAppHealthCheckJSON(final boolean force, final String baseURL,
            final TenantBean<AppCache> tenantBean) throws JSONException {
        List<JSONObject> results = new ArrayList<JSONObject>();
        Set<AppVersion> appList = getDeployedApps(tenantBean);
        LOGGER.debug("Deployed apps {}", appList);
        if (appList != null && appList.size() > 0) {
            for (AppVersion appVersion : appList) {
                // With force set, "&force=true" is appended after output=json.
                String appUrl = baseURL + "/" + appVersion.getAppId() + HEALTHCHECK;
                if (force) {
                    appUrl = appUrl + "&force=true";
                }
                String jsonStr = null;
                // HTTP failures are only logged at warn level; jsonStr stays null and the app gets
                // the validErrorJson entry below, so it still appears in the results.
                try {
                    HttpGet get = new HttpGet(appUrl);
                    jsonStr = executeHttpClient(appVersion, get);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Healthcheck response from appid {} = {}", appVersion,
                                jsonStr);
                    }
                } catch (Exception ex) {
                    LOGGER.warn("Exception occurred while check healthcheck for {}",
                            appVersion.getAppId());
                }
                JSONObject jsonObject = null;
                if (StringUtils.isNotBlank(jsonStr)) {
                    try {
                        jsonObject = new JSONObject(jsonStr);
                    } catch (JSONException joex) {
                        LOGGER.warn("Exception occurred while {} healthcheck to json format",
                                appVersion);
                        // This entry uses the string form of the whole AppVersion as appID, not
                        // just getAppId.
                        final String str = "{\"appID\":\"" + appVersion
                                + "\",\"errmsg\":\"Json String Syntax Error\"}";
                        jsonObject = new JSONObject(str);
                    }
                } else {
                	jsonStr=validErrorJson(appVersion.getAppId());
                    jsonObject = new JSONObject(jsonStr);
                }
                results.add(jsonObject);
            }
        }
        return results;
    }

    /**
     * Overridable hook for the HTTP call; MiddlewareUtils-free tests or subclasses can replace it,
     * and it passes only the app id along.
     */
    protected String executeHttpClient(final AppVersion appVersion, final HttpGet get){
        return HttpMethodUtils.executeHttpClient(get, appVersion.getAppId());
    }

    /**
     * Builds the no-op message with a UTC timestamp under "ts"; a JSONException is logged, and the
     * message is returned with whatever keys were already set.
     */
    protected JSONObject testMsgForQueue() {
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
     * DS is the data source name. A blank name fails at once with a status naming dataSourceType,
     * for example "FAILED : Reports CONNECTION STRING Missed". Otherwise the status comes from
     * validateDSConnection. Each call adds exactly one bean.
     */
    void validateAccessToJNDIDataSource(final String DS, final String msg, final String dataSourceType) {
		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        String jdbcDeviceDBConnectionString = DS;
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(msg);
        try {
            if (StringUtils.isBlank(jdbcDeviceDBConnectionString)) {
                LOGGER.error(
                        "FATAL ERROR : JDBC DeviceDB Connection String is not specified. Please provide konycentral.datasource property in middleware.properties");
                healthCheckObj.setHealthStatus("FAILED : " + dataSourceType + " CONNECTION STRING Missed");
                getHealthCheckBeanList().add(healthCheckObj);
                return;
            } else {
                LOGGER.debug("SUCCESSFUL : JDBC {} Connection String is : {}",dataSourceType,
                        jdbcDeviceDBConnectionString);
            }
            String status = validateDSConnection(jdbcDeviceDBConnectionString, msg);
            healthCheckObj.setHealthStatus(status);
        } catch (Exception e) {
            healthCheckObj.setHealthStatus("FAILED While validating DB connection");
            LOGGER.error("Error while validating middleware.properties", e);
        }

        getHealthCheckBeanList().add(healthCheckObj);

    }
    /**
     * A DB2 storage type is reported as NOT SUPPORTED, which adminHealthCheck does not count as a
     * failure. Otherwise PASSED means only that a connection could be opened. Only SQLException
     * and IllegalArgumentException become FAILED; any other exception propagates without a bean
     * being added.
     */
    void validateAccessToStorageDataSource(final String storageDbChkMsg, final String description) {
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(storageDbChkMsg);
        DatabaseHelper databaseHelper = null;
        Connection conn = null;
        try {
            StorageDatabaseDetails storageDatabaseDetails = DatabaseHelperFactory
                    .populateStorageDatabaseDetails();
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
            // Runs on every path, including the DB2 one where conn is still null.
            Closer.closeQuietly(conn);
        }

        getHealthCheckBeanList().add(healthCheckObj);

    }
}
