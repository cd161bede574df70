/*
 * Runs middleware health checks and collects their results. Subclasses implement
 * getHealthCheckStatus, which calls the protected validate methods here; each of those appends one
 * AppHealthCheckBean to the shared healthCheckBeanList. getAppHealthCheckBeanList clears that
 * list, runs the subclass check, then returns the filled list, and adminHealthCheck reduces such a
 * list to a message-to-status map and one healthy flag. Separately, getAppHealthCheckJSON calls
 * each deployed app's healthcheck URL over HTTP and turns every response into a JSONObject.
 * getAllServicesSAASHealthCheck reads the schema version info of each storage service's database.
 * The list is a plain instance field, so calls on the same instance share and reset it.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.MemCacheWrapper;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.connectors.dataadapter.StorageConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.HttpMethodUtils;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.AbstractEnvironment;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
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
 * Subclasses supply getHealthCheckStatus and getDeployedApps. The small protected wrappers below
 * (memcache calls, environment, DB validation, HTTP execution) can be overridden to swap out those
 * dependencies.
 */
public abstract class AbstractAppHealthCheck implements AppHealthCheck {



    private static final Logger LOGGER = Logger.getLogger(AbstractAppHealthCheck.class);

    /**
     * Already carries a query string, so the force option is appended with "&" rather than "?".
     */
    protected static final String HEALTHCHECK = "/healthcheck?output=json";
    protected static final String CACHE_CHK_MSG = "Access to Cache";
    protected static final String DEVICE_DB_CHK_MSG = "Access to Device DB";
    protected static final String REPORTS_DB_CHK_MSG = "Access to Reports DB";
    protected static final String ADMIN_DB_CHK_MSG = "Access to Admin DB";
    protected static final String STORAGE_DB_CHK_MSG = "Access to Storage DB";
    protected static final String QUEUE_CHK_MSG = "Access to Reporting Queue";
    /**
     * Used only in the log text when a JNDI name is blank.
     */
    protected static final String DEVICE_DB_JNDI_NAME_DS = "konycentral.datasource";
    protected static final String ERROR_INFO = "ERROR_INFO";
    protected static final String ERROR_MSG = "Please check app environment";
    private static final String MSG_TYPE = "msgtype";
    private static final String MSG_TEXT = "No-Op";
    private static final String SRC = "source";
    private static final String SERVER_HC_STR = "konyserver-healthcheck";
    /**
     * Accumulates one bean per validate call; cleared at the start of every
     * getAppHealthCheckBeanList run.
     */
    private List<AppHealthCheckBean> healthCheckBeanList = new ArrayList<AppHealthCheckBean>();

    public List<AppHealthCheckBean> getHealthCheckBeanList() {
        return healthCheckBeanList;
    }

    /**
     * Replaces the list reference, so later clear and add calls act on the caller's list.
     */
    public void setHealthCheckBeanList(List<AppHealthCheckBean> healthCheckBeanList) {
        this.healthCheckBeanList = healthCheckBeanList;
    }

    protected boolean isMemCacheEnabled(){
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
            TenantBean tenantBean) {
        // Clearing first keeps results from an earlier run out of this one; the subclass appends
        // during the next call.
        getHealthCheckBeanList().clear();
        getHealthCheckStatus(isAdmin, ignoreQueue, tenantBean);
        return getHealthCheckBeanList();
    }

    public abstract void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue, TenantBean tenantBean);

	@Override
	public ArrayList<Map<String, Object>> getAllServicesSAASHealthCheck(TenantBean tenantBean) {
		try {
			// The environment id is combined with each service's app id to derive that service's
			// storage schema name.
			String envGuid = tenantBean.getEnvProperty(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name());
			ArrayList<Map<String, Object>> flywaySchemaColumnsList = new ArrayList<Map<String, Object>>();
			Set<AppVersion> storageServices = getStorageServices();
			// With no storage services the result is an empty list; null is returned only when an
			// exception is thrown.
			if (storageServices != null && storageServices.size() > 0) {
				DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
				// One details object is reused for every service, and its JDBC URL is overwritten
				// with the current schema's URL before each read.
				StorageDatabaseDetails storageDatabaseDetails = databaseHelper.getStorageDatabaseDetails();
				for (AppVersion appVersion : storageServices) {
					String storageSchemaName = databaseHelper.getStorageDatabaseName(appVersion.getAppId(), envGuid);
					storageDatabaseDetails.setJdbcURL(databaseHelper.getJdbcUrlWithDatabaseName(storageSchemaName));
					Map<String, Object> storageHealthForGivenService = StorageConnectorUtils
							.readLastVersionInfoFromSchemaVersion(storageDatabaseDetails, storageSchemaName);
					// Services whose version info reads back as null are left out of the result.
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
	 * Queries the admin datasource for rows of the app info table whose service_type is Storage.
	 * It returns an empty set when there is no admin datasource or when the query fails; the
	 * failure is only logged.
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
				rs = statement.executeQuery("select * from " + AbstractEnvironment.APP_INFO_TABLE
						+ " where service_type = 'Storage' ");
				while (rs.next()) {
					String appID = rs.getString(AbstractEnvironment.APP_ID);
					String version = rs.getString(AbstractEnvironment.APP_VERSION);
					// A null or blank version column defaults to "1.0".
					if (!StringUtils.isNotBlank(version)) {
						version = "1.0";
					}
					appVersions.add(new AppVersion(appID, version));
				}

			}
		} catch (Exception e) {
			LOGGER.error("Error while fetching service definition files from Database", e);
		} finally {
			// Runs whether or not the query succeeded, closing result set, statement and
			// connection.
			Closer.closeAllQuietly(rs, statement, conn);
		}
		return appVersions;
	}


    /**
     * Each bean's message becomes a map key with its status as the value, so a repeated message
     * overwrites the earlier map entry but still counts toward the result. Only SUCCESS, DISABLED
     * and NOT_SUPPORTED count as healthy. Example: statuses SUCCESS, DISABLED and "FAILED ..."
     * give false; an empty list gives true.
     */
    @Override
    public boolean adminHealthCheck(Map<String, String> healthcheck, List<AppHealthCheckBean> messageList) {
        LOGGER.debug("Finding the health check of the app");
        boolean healthDetail = true;

        for (AppHealthCheckBean hBean : messageList) {
            healthcheck.put(hBean.getHealthMessage(), hBean.getHealthStatus());
            if (!(SUCCESS.equals(hBean.getHealthStatus())) && !(DISABLED.equals(hBean.getHealthStatus()))
            		&& !(NOT_SUPPORTED.equals(hBean.getHealthStatus()))) {
                healthDetail = false;
            }
        }

        return healthDetail;
    }

    /**
     * Probes memcache by writing the key "test", reading it back, comparing it with the written
     * text and deleting it. Any exception is turned into a failure status, and one bean is
     * appended after the try block on every handled path.
     */
    protected void validateMemcacheCluster(boolean isAdmin) {
        LOGGER.debug("Validating the Memcache Clusters");
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();

        String memCache = getEnvironment().getMemcacheCluster();

        healthCheckObj = new AppHealthCheckBean();

        MemCacheWrapper memCacheWrapper=null;
        MemcachedClient memCacheClient=null;

        healthCheckObj.setHealthMessage(CACHE_CHK_MSG);
        try {
            // A blank cluster setting fails at once; the log text names the -D parameter when
            // Amazon S3 support is on, otherwise the memcache.cluster property.
            if (StringUtils.isBlank(memCache)) {
            	String errorMsg = null;
            	if (MiddlewareUtils.isAmazonS3Support()) {
            		errorMsg = "FATAL ERROR : Memcache Cluster is NULL. Please provide -D parameter as " + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name();
            	}else {
            		errorMsg = "FATAL ERROR : Memcache Cluster is NULL. Please provide memcache.cluster property";
            	}
            	LOGGER.error(errorMsg);
                healthCheckObj.setHealthStatus(ERROR);
            } else {
            	boolean success = false;
            	memCacheWrapper = getMemcacheWrapperInstance();

            	Future<Boolean> fBool;
            	String value = null;
            	boolean insertFalg = false;
            	Future<Boolean> deleteFalg;

            	if(memCacheWrapper != null){
            		String testVal = "testing to insert/retrive and delete message";

            		// Admin checks use the raw MemcachedClient and its futures. In this branch the
            		// delete result is only logged, so success needs just a confirmed set and a
            		// matching read.
            		if(isAdmin){
	            			memCacheClient = memCacheWrapper.getMemClient();

	            		if(memCacheClient!= null){
	                        fBool = setMaptoMemCacheClient(memCacheClient, "test", testVal);
	                        if(fBool!= null){
	                            // Blocks until the memcached set completes; no timeout is passed
	                            // here.
	                            insertFalg = fBool.get();
	                        	if(insertFalg){
	                        		value =  (String) getMapfromMemCahceClient("test", memCacheClient);
		                            if(StringUtils.isNotBlank(value) && testVal.equals(value)){
		                            	LOGGER.debug(value + " Successfully retrived value from memcache client.");
		                            	deleteFalg = deleteMapFromMemcacheClient("test", memCacheClient);
		                            	// Also blocks; a false delete result still leaves success
		                            	// true in this branch.
		                            	if(deleteFalg.get()){
		                            		LOGGER.debug(value + " Successfully deleted value from memcache client.");
		                            	}
		                            	success = true;
		                            }
	                        	}
	                        }
	            		}

	                }else {
	                	// The non-admin path goes through the wrapper, and here success also
	                	// requires delete to return true.
	                	insertFalg = memCacheWrapper.store("test", testVal, 0);

	                	if(insertFalg){
                    		value = (String) memCacheWrapper.retrieve("test");
                    		if(StringUtils.isNotBlank(value) && testVal.equals(value)){
                            	LOGGER.debug(value + " Successfully retrived value from memcache client.");
                            	boolean deleteFlag = memCacheWrapper.delete("test");
                            	if(deleteFlag){
                            		LOGGER.debug(value + " Successfully deleted value from memcache client.");
                            		success = true;
                            	}
                            }
                    	}
	                }

	            	if(success){
	                	healthCheckObj.setHealthStatus(SUCCESS);
	                }else {
	                	healthCheckObj.setHealthStatus("FAILED While getting the memcache client instance." );
	                	LOGGER.error("Error while validating memCache connection ");
	                }
                } // end if(memCacheWrapper!= null)
            }
        } catch (IllegalStateException ise) {
            healthCheckObj.setHealthStatus("FAILED While inserting or retriving value from memcache client.");
            LOGGER.error("error while inserting or retriving valu from memcache client connection", ise);
        } catch (NullPointerException noe) {
            healthCheckObj.setHealthStatus("FAILED While retriving value from memcache client.");
            LOGGER.error("error while inserting or retriving valu from memcache client connection", noe);
        } catch (Exception e) {
            // Fills the {0} placeholder of the configured health_check_failure message with
            // "Memcached server".
            String errorMessage = MWProperties.getInstnce().getErrorMessage("health_check_failure");
            errorMessage = MessageFormat.format(errorMessage, "Memcached server");
            healthCheckObj.setHealthStatus(errorMessage);
            LOGGER.error("ERROR while validating "+ AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name(), e);
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    protected Future<Boolean> deleteMapFromMemcacheClient(String key, MemcachedClient memCacheClient){return memCacheClient.delete(key);}

    protected Object getMapfromMemCahceClient(String key, MemcachedClient memCacheClient){return memCacheClient.get(key);}

    /**
     * In spymemcached, an expiry of 0 means the entry does not expire, so the test value lasts
     * until the delete.
     */
    protected Future<Boolean> setMaptoMemCacheClient(MemcachedClient memCacheClient, String key, String testVal){return memCacheClient.set(key, 0, testVal);}

    protected MemCacheWrapper getMemcacheWrapperInstance() throws IOException{return MemCacheWrapper.getInstance();}

    protected Environment getEnvironment(){return EnvironmentFactory.getEnvironment();}

    /**
     * Returns SUCCESS, or else the configured health_check_failure message formatted with
     * "Database". The initial "FAILED" is overwritten on both paths.
     */
    protected String validateDSConnection(String DS, String msg) {
        LOGGER.debug("Validating the Data Source:" + DS);
        String status = "FAILED";
        boolean valid = validateDBConnection(DS);
        if (valid) {
            status = SUCCESS;
        }
        else {
            String errorMessage = MWProperties.getInstnce().getErrorMessage("health_check_failure");
            status = MessageFormat.format(errorMessage, "Database");

        }

        return status;
    }

    protected boolean validateDBConnection(String DS) {
        return MiddlewareDbManager.validateDBConnection(DS);
    }

    /**
     * Example: appId "a1" gives {"appID":"a1","ERROR_INFO" : "Please check app environment" }; a
     * blank appId gives the same object without appID.
     */
    protected String validErrorJson(String appId) {
        String str = "";
        if (StringUtils.isNotBlank(appId)) {
            str = "{\"appID\":\"" + appId + "\",\"" + ERROR_INFO + "\" : \"" + ERROR_MSG + "\" }";
        }
        else {
            str = "{\"" + ERROR_INFO + "\" : \"" + ERROR_MSG + "\" }";
        }

        return str;
    }

    protected abstract Set<AppVersion> getDeployedApps(TenantBean tenantBean);

    @Override
    public List<JSONObject> getAppHealthCheckJSON(boolean force, String baseURL, TenantBean tenantBean)
            throws JSONException {

        List<JSONObject> results = new ArrayList<JSONObject>();
        // A null or empty set of deployed apps yields an empty list.
        Set<AppVersion> appList = getDeployedApps(tenantBean);
        LOGGER.debug("Deployed apps " + appList);
        if (appList != null && (appList.size() > 0)) {
            for (AppVersion appVersion : appList) {
                // Example: base B, app "x" and force true give
                // B/x/healthcheck?output=json&force=true.
                String appUrl = baseURL + "/" + appVersion.getAppId() + HEALTHCHECK;
                if (force) {
                    appUrl = appUrl + "&force=true";
                }
                LOGGER.debug("executing healthcheck for Appid " + appVersion.getAppId());
                String jsonStr = null;
                // HTTP failures are only logged and leave jsonStr null, so the app falls through
                // to the error JSON below and still gets one entry.
                try {
                    HttpGet get = new HttpGet(appUrl);
                    jsonStr = executeHttpClient(appVersion, get);
                    LOGGER.debug("Healthcheck response from appid " + appVersion + " = " + jsonStr);
                } catch (Exception ex) {
                    LOGGER.warn("Exception occured while check healthcheck for " + appVersion.getAppId());
                }

                JSONObject jsonObejct = null;
                if (StringUtils.isNotBlank(jsonStr)) {
                    try {
                        jsonObejct = new JSONObject(jsonStr);
                        LOGGER.debug("JSON result for " + appVersion + " = " + jsonObejct);
                    } catch (JSONException joex) {
                        LOGGER.warn("Exception occurred while " + appVersion + " healthcheck to json format ");
                        // The appID here comes from the AppVersion's string form, not from
                        // getAppId as in validErrorJson.
                        String str = "{\"appID\":\"" + appVersion + "\",\"errmsg\":\"Json String Syntax Error\"}";
                        jsonObejct = new JSONObject(str);
                    }
                }
                else {
                    jsonStr = validErrorJson(appVersion.getAppId());
                    jsonObejct = new JSONObject(jsonStr);
                }

                results.add(jsonObejct);
            }
        }
        return results;
    }

    protected String executeHttpClient(AppVersion appVersion, HttpGet get){
        return HttpMethodUtils.executeHttpClient(get, appVersion.getAppId());
    }

    /**
     * Builds the no-op message used to test the reporting queue. A JSONException is logged, and
     * the object is returned with whatever fields were set before it.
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
     * DS is the JNDI datasource name. A blank name adds a FAILED bean and returns early, so
     * exactly one bean is added on either path.
     */
    void validateAccessToJNDIDataSource(String DS, String msg, String dataSourceType) {
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        String jdbcDeviceDBConnectionString = DS;
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(msg);
        try {
            if (StringUtils.isBlank(jdbcDeviceDBConnectionString)) {
                LOGGER.error("FATAL ERROR : JDBC DeviceDB Connection String is not specified. Please provide "
                        + DEVICE_DB_JNDI_NAME_DS + " property in middleware.properties");

                healthCheckObj.setHealthStatus("FAILED : " + dataSourceType + " CONNECTION STRING Missed");
                getHealthCheckBeanList().add(healthCheckObj);
                // The early return stops the bean from being added a second time by the final add.
                return;

            } else {
                LOGGER.debug("SUCCESSFUL : JDBC " + dataSourceType + " Connection String is : " + jdbcDeviceDBConnectionString);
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
	 * Checks storage DB access by opening and closing one connection. DB2 is reported as
	 * NOT_SUPPORTED, which adminHealthCheck counts as healthy. Exceptions other than SQLException
	 * and IllegalArgumentException propagate before the bean is added.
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
				healthCheckObj.setHealthStatus(NOT_SUPPORTED);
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
			LOGGER.error("Error while access Storage Database, Missing Storage Details: "
					+ (databaseHelper != null ? databaseHelper.getMissingFields() : "unknown"));
			healthCheckObj.setHealthStatus(ERROR);
		} catch (IllegalArgumentException e) {
			LOGGER.error(e, e);
			healthCheckObj.setHealthStatus(ERROR);
		} finally {
			// Closes the probe connection on every path; conn stays null for DB2 or when no
			// connection was obtained.
			Closer.closeQuietly(conn);
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}
}
