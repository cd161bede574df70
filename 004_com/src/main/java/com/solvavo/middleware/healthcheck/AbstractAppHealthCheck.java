/*
 * Base for app health checks. A subclass supplies getHealthCheckStatus and getDeployedApps, and
 * calls the validator helpers; each helper appends one AppHealthCheckBean with a message and a
 * status string to a list shared by the instance. getAppHealthCheckBeanList clears that list, runs
 * the subclass check and returns the list. adminHealthCheck then folds the beans into a map and a
 * single pass or fail flag. Separately, the class polls each deployed app's health endpoint over
 * HTTP and collects the JSON replies. It also reads schema version rows for every storage service
 * listed in the admin database.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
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
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
abstract class AbstractAppHealthCheck implements AppHealthCheck {

	private static final Logger LOGGER = Logger.getLogger(AbstractAppHealthCheck.class);
	protected static final String DEVICE_DB_CHK_MSG = "Access to Device DB";
	protected static final String REPORTS_DB_CHK_MSG = "Access to Reports DB";
	protected static final String ADMIN_DB_CHK_MSG = "Access to Admin DB";
	protected static final String STORAGE_DB_CHK_MSG = "Access to Storage DB";
	protected static final String QUEUE_CHK_MSG = "Access to Reporting Queue";
	/**
	 * Appended after baseURL plus "/" plus the app id when each app's health endpoint is polled.
	 */
	private static final String HEALTH_CHECK = "/healthcheck?output=json";
	private static final String CACHE_CHK_MSG = "Access to Cache";
	private static final String ERROR_INFO = "ERROR_INFO";
	private static final String ERROR_MSG = "Please check app environment";
	private static final String DB_CHECK_FAILED = "FAILED : Unable to connect to the Database. Please check the log file for more details.";
	private static final String MSG_TYPE = "msgtype";
	private static final String MSG_TEXT = "No-Op";
	private static final String SRC = "source";
	private static final String SERVER_HC_STR = "konyserver-healthcheck";
	/**
	 * Passed as the expiry argument when the test entry is put into the cache.
	 */
	private static final int CACHE_TIMEOUT = 300;

	/**
	 * One list instance is reused across runs, so a list returned earlier is emptied and refilled
	 * by the next call to getAppHealthCheckBeanList.
	 */
	private List<AppHealthCheckBean> healthCheckBeanList = new ArrayList<AppHealthCheckBean>();

	public List<AppHealthCheckBean> getHealthCheckBeanList() {
		return healthCheckBeanList;
	}

	public void setHealthCheckBeanList(List<AppHealthCheckBean> healthCheckBeanList) {
		this.healthCheckBeanList = healthCheckBeanList;
	}

	/**
	 *
	 * @return admin dataSourceName
	 */
	protected String getAdminJNDIName() {
		return DatabaseManagerFactory.getDatabaseManager().getAdminJndiName();
	}

	/**
	 * @return Reports Datasource Name
	 */
	protected String getReportsJNDIName() {
		return DatabaseManagerFactory.getDatabaseManager().getReportsJndiName();
	}

	@Override
	public List<AppHealthCheckBean> getAppHealthCheckBeanList(boolean isAdmin, boolean ignoreQueue,
			TenantBean<AppCache> tenantBean, CacheDirector cacheDirector) {
		// Clearing first means the returned list holds only the beans the subclass appends during
		// this run.
		getHealthCheckBeanList().clear();
		getHealthCheckStatus(isAdmin, ignoreQueue, tenantBean, cacheDirector);
		return getHealthCheckBeanList();
	}

	/**
	 * Get the Health check status
	 *
	 */
	public abstract void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue, TenantBean<AppCache> tenantBean,
			CacheDirector cacheDirector);

	@Override
	public List<Map<String, Object>> getAllServicesSAASHealthCheck(TenantBean<AppCache> tenantBean) { // /*NOSONAR*/
		try {
			// The environment id is combined with each service's app id to derive its storage
			// schema name.
			String envGuid = tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
			ArrayList<Map<String, Object>> flywaySchemaColumnsList = new ArrayList<Map<String, Object>>();
			Set<AppVersion> storageServices = getStorageServices();
			if (storageServices != null && storageServices.size() > 0) {
				DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
				// One details object is shared by all services and its JDBC URL is overwritten on
				// each pass, so every read targets the current service's schema.
				StorageDatabaseDetails storageDatabaseDetails = databaseHelper.getStorageDatabaseDetails();
				for (AppVersion appVersion : storageServices) {
					String storageSchemaName = databaseHelper.getStorageDatabaseName(appVersion.getAppId(), envGuid);
					storageDatabaseDetails.setJdbcURL(databaseHelper.getJdbcUrlWithDatabaseName(storageSchemaName));
					Map<String, Object> storageHealthForGivenService = StorageConnectorUtils
						.readLastVersionInfoFromSchemaVersion(storageDatabaseDetails, storageSchemaName);
					// Services whose version info comes back null are left out of the result
					// instead of being added as empty entries.
					if (storageHealthForGivenService != null) {
						storageHealthForGivenService.put("service_name", appVersion.getAppId());
						storageHealthForGivenService.put("schema_name", storageSchemaName);
						flywaySchemaColumnsList.add(storageHealthForGivenService);
					}
				}
			}
			// Returns an empty list when there are no storage services. Any exception below
			// discards the rows collected so far and returns null.
			return flywaySchemaColumnsList;
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
		}
		return null; // /*NOSONAR*/
	}

	@Override
	public boolean adminHealthCheck(Map<String, String> healthcheck, List<AppHealthCheckBean> messageList) {
		LOGGER.D().debugLog(Logger.T, "Finding the health check of the app");
		// Starts healthy. A single bean whose status is not "PASSED", "DISABLED" or "NOT
		// SUPPORTED" (a null status included) flips the flag, so [PASSED, NOT SUPPORTED] gives
		// true and [PASSED, FAILED] gives false.
		boolean healthDetail = true;
		for (AppHealthCheckBean hBean : messageList) {
			// Beans are keyed by message, so a repeated message keeps only its last status in the
			// map, while the flag still counts every bean.
			healthcheck.put(hBean.getHealthMessage(), hBean.getHealthStatus());
			if (!"PASSED".equals(hBean.getHealthStatus()) && !"DISABLED".equals(hBean.getHealthStatus()) && !"NOT SUPPORTED".equals(hBean.getHealthStatus())) {
				healthDetail = false;
			}
		}
		return healthDetail;
	}

	/**
	 * This method validates the Cache by using the cache director.
	 *
	 */
	protected void validateCache(boolean isAdmin, CacheDirector cacheDirector) {
		LOGGER.D().debugLog(Logger.T, "Validating the Memcache Clusters");
		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(CACHE_CHK_MSG);
		try {
			// The checks run in order and stop at the first one that fails; that check has already
			// set its own status. A null director is caught before validateCache dereferences it.
			if (validateMemcache(healthCheckObj)) {
				if (validateCacheDirector(healthCheckObj, cacheDirector)) {
					if (validateCache(healthCheckObj, cacheDirector)) {
						healthCheckObj.setHealthStatus("PASSED");
					}
				}
			}
		} catch (Exception e) {
			// An exception from any cache call overrides the status, and the bean is still added
			// below.
			healthCheckObj.setHealthStatus("FAILED While inserting or retrieving value from cache");
			LOGGER.E().errorLog(Logger.T, "ERROR while validating cache ", e);
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}

	/**
	 * This method returns the Environment instance.
	 *
	 * @return Environment instance
	 */
	protected Environment getEnvironment() {
		return EnvironmentFactory.getEnvironment();
	}

	/**
	 * This method handles the logging of Opstatus for DB connections available in
	 * middleware.properties
	 *
	 * @param dataSourceName
	 * @param msg
	 * @return
	 */
	protected String validateDSConnection(String dataSourceName, String msg) {
		LOGGER.D().debugLog(Logger.T, "Validating the Data Source:{}", dataSourceName);
		// Reduces the boolean result to "PASSED" or the fixed failure text.
		return validateDBConnection(dataSourceName) ? "PASSED" : DB_CHECK_FAILED;
	}

	protected boolean validateDBConnection(String dataSourceName) {
		return DatabaseManagerFactory.getDatabaseManager().validateDatabaseConnection(dataSourceName);
	}

	/**
	 *
	 * @param appId
	 * @param error
	 * @return error json
	 */
	private JSONObject validErrorJson(String appId, String error) {
		JSONObject errorJson = new JSONObject();
		// A blank app id is left out, so the error object may hold only ERROR_INFO.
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

		LOGGER.D().debugLog(Logger.T, "Deployed apps {}", appList);
		if (appList != null && appList.size() > 0) {
			for (AppVersion appVersion : appList) {
				// For app "a1" with force set, the URL becomes base +
				// "/a1/healthcheck?output=json&force=true".
				String appUrl = baseURL + "/" + appVersion.getAppId() + HEALTH_CHECK;
				if (force) {
					appUrl += "&force=true";
				}
				String jsonStr = null;
				try {
					HttpGet get = new HttpGet(appUrl);
					// A failed call leaves jsonStr null, which leads to the error entry below, so
					// every deployed app gets exactly one result entry.
					jsonStr = executeHttpClient(appVersion, get);
					LOGGER.D().debugLog(Logger.T, "Healthcheck response from appid {} = {}", appVersion, jsonStr);
				} catch (Exception ex) {
					LOGGER.W().warnLog(Logger.T, "Exception occurred while check healthcheck for {}",
							appVersion.getAppId());
				}
				if (StringUtils.isNotBlank(jsonStr)) {
					try {
						results.add(new JSONObject(jsonStr));
					} catch (JSONException joex) {
						LOGGER.W().warnLog(Logger.T, "Exception occurred while {} healthcheck to json format",
								appVersion);
						// A reply that does not parse as JSON is replaced with an error object for
						// that app instead of being dropped.
						results.add(validErrorJson(appVersion.getAppId(), "Json String Syntax Error"));
					}
				} else {
					results.add(validErrorJson(appVersion.getAppId(), ERROR_MSG));
				}
			}
		}
		return results;
	}

	/**
	 * Protected so a subclass can replace how the GET request is sent.
	 */
	protected String executeHttpClient(AppVersion appVersion, HttpGet get) {
		return HttpMethodUtils.executeHttpClient(get, appVersion.getAppId());
	}

	/**
	 * Builds a no-op test message with a type, a source and a UTC timestamp. A JSONException is
	 * logged and the partly filled object is still returned.
	 */
	protected JSONObject testMsgForQueue() {
		JSONObject json = new JSONObject();
		try {
			json.put(MSG_TYPE, MSG_TEXT);
			json.put(SRC, SERVER_HC_STR);
			json.put("ts", DateUtils.getDateUTCString());
		} catch (JSONException e) {
			LOGGER.E().errorLog(Logger.T, "Error in testMsgForQueue", e);
		}
		return json;
	}

	/**
	 * Package-private helper for subclasses. It adds one bean for the given data source.
	 */
	void validateAccessToJNDIDataSource(String dataSourceName, String msg, String dataSourceType) {
		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(msg);
		try {
			// A blank name is reported as a missing connection string, using dataSourceType in the
			// text. The early return happens after the bean is added, so it is not added twice.
			if (StringUtils.isBlank(dataSourceName)) {
				LOGGER.E().errorLog(Logger.T, "Datasource name missing.");
				healthCheckObj.setHealthStatus("FAILED : " + dataSourceType + " CONNECTION STRING Missed");
				getHealthCheckBeanList().add(healthCheckObj);
				return;
			}

			LOGGER.D().debugLog(Logger.T, "SUCCESSFUL : JDBC {} Connection String is : {}", dataSourceType,
					dataSourceName);

			String status = validateDSConnection(dataSourceName, msg);
			healthCheckObj.setHealthStatus(status);
		} catch (Exception e) {
			healthCheckObj.setHealthStatus("FAILED While validating DB connection");
			LOGGER.E().errorLog(Logger.T, "Error while validating middleware.properties", e);
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}

	void validateAccessToStorageDataSource(String storageDbChkMsg, String description) {
		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(storageDbChkMsg);
		DatabaseHelper databaseHelper = null;
		Connection conn = null;
		try {
			StorageDatabaseDetails storageDatabaseDetails = DatabaseHelperFactory.populateStorageDatabaseDetails();
			// DB2 storage is reported as "NOT SUPPORTED", which adminHealthCheck does not count as
			// a failure.
			if (StorageConnectorUtils.StorageDatabaseType.db2.toString().equalsIgnoreCase(storageDatabaseDetails.getDatabaseType())) {
				LOGGER.I().infoLog(Logger.T, "DB2 is not supported for storage services");
				healthCheckObj.setHealthStatus("NOT SUPPORTED");
			} else {
				databaseHelper = DatabaseHelperFactory.createDatabaseHelper(storageDatabaseDetails);
				conn = databaseHelper.getDatabaseConnection();
				// Getting no connection and getting no exception is still a failure.
				if (conn != null) {
					LOGGER.I().infoLog(Logger.T, "SUCCESSFUL : Access to Storage Database is validated ");
					healthCheckObj.setHealthStatus("PASSED");
				} else {
					LOGGER.E().errorLog(Logger.T, "FAILED : Unable to access Storage Database");
					healthCheckObj.setHealthStatus("FAILED");
				}
			}
		} catch (SQLException e) {
			LOGGER.E().errorLog(Logger.T, "Error while access Storage Database, Missing Storage Details: {}",
					databaseHelper.getMissingFields(), e);
			healthCheckObj.setHealthStatus("FAILED");
		} catch (IllegalArgumentException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			healthCheckObj.setHealthStatus("FAILED");
		} finally {
			// The connection is released on every path, including early failures.
			Closer.closeQuietly(conn);
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}

	private boolean validateMemcache(AppHealthCheckBean healthCheckObj) {
		// Fails only when S3 support is on and no cache cluster is configured; without S3 support
		// this step always passes.
		if (MiddlewareUtils.isAmazonS3Support() && StringUtils.isBlank(getEnvironment().getMemcacheCluster())) {
			LOGGER.E().errorLog(Logger.T, "FATAL ERROR: Memcache Cluster is NULL. Please provide -D parameter as {}",
					S3Config.MEMCACHE_CLUSTER.name());
			healthCheckObj.setHealthStatus("FAILED");
			return false;
		}

		return true;
	}

	private boolean validateCache(AppHealthCheckBean healthCheckObj, CacheDirector cacheDirector) {
		// A random key keeps the probe from colliding with real entries or with another check
		// running at the same time.
		String testKey = "test" + UUID.randomUUID();
		String testValue = "testing to insert/retrieve and delete message";
		cacheDirector.getCache().insertIntoCache(testKey, testValue, CACHE_TIMEOUT);

		String value = (String) cacheDirector.getCache().retrieveFromCache(testKey);
		// A cache miss returns null, which fails this comparison the same way a wrong value does.
		if (testValue.equals(value)) {
			LOGGER.D().debugLog(Logger.T, "{} Successfully retrieved value from memcache client.", value);
			// The delete result is only logged, so a failed delete still passes, and the entry is
			// left to expire by the timeout given at insert.
			boolean deleteFlag = cacheDirector.getCache().removeFromCache(testKey);
			if (deleteFlag) {
				LOGGER.D().debugLog(Logger.T, "{} Successfully deleted value from memcache client.", value);
			}
		} else {
			healthCheckObj.setHealthStatus("FAILED while retrieving value from cache");
			LOGGER.E().errorLog(Logger.T, "Error while validating cache connection ");
			return false;
		}
		return true;
	}

	private boolean validateCacheDirector(AppHealthCheckBean healthCheckObj, CacheDirector cacheDirector) {
		if (cacheDirector == null) {
			LOGGER.E().errorLog(Logger.T, "FATAL ERROR: Cache director is empty");
			healthCheckObj.setHealthStatus("FAILED");
			return false;
		}

		return true;
	}

	private Set<AppVersion> getStorageServices() {
		LOGGER.D().debugLog(Logger.T, "Fetching the storage services from Database");
		Set<AppVersion> appVersions = new HashSet<AppVersion>();
		// With no admin data source there is nothing to query, so an empty set is returned.
		if (DatabaseManagerFactory.getDatabaseManager().getAdminDataSource() == null) {
			return appVersions;
		}
		try (Connection conn = DatabaseManagerFactory.getDatabaseManager()
				.getConnection(DatabaseManagerFactory.getDatabaseManager().getAdminDataSource());
				Statement statement = conn.createStatement();
				ResultSet rs = statement.executeQuery("select * from app_info where service_type = 'Storage' ");) {
			while (rs.next()) { // /*NOSONAR*/
				{
					final String appID = rs.getString("application_id");
					String version = rs.getString("app_version");
					// A blank version is treated as "1.0" so every entry has a version.
					if (StringUtils.isBlank(version)) {
						version = "1.0";
					}
					appVersions.add(new AppVersion(appID, version));
				}
			}
		} catch (Exception e) {
			// The error is logged and whatever rows were read before it are still returned.
			LOGGER.E().errorLog(Logger.T, "Error while fetching service definition files from Database", e);
		}
		return appVersions;
	}
}
