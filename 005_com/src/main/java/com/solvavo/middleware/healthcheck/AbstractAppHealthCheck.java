/*
 * Runs health checks on middleware components and deployed apps, and gathers the results. Results
 * for the current instance go into one AppHealthCheckBean list. The two public list methods clear
 * that list, call a subclass hook to fill it, then return the same live list. Subclasses fill the
 * list through validateMemcacheCluster, validateDSConnection and getHealthCheckBeanList().add.
 * adminHealthCheck reduces a list to a status map and an overall pass flag. getAppHealthCheckJSON
 * sends one HTTP health-check request per deployed app to an instance picked at random from the
 * subclass's getInstanceList.
 */
package com.solvavo.middleware.healthcheck;

import com.solvavo.middleware.cache.MemCacheWrapper;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.HttpMethodUtils;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import net.spy.memcached.MemcachedClient;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**This abstract class calls the middleware health check service to test the 
 * health check status  and returns a json result.
 * 
 *
 */
public abstract class AbstractAppHealthCheck implements AppHealthCheck {
	private static final Logger logger = Logger.getLogger(AbstractAppHealthCheck.class);
	private static final boolean isDebugEnabled = logger.isDebugEnabled();
	
	protected static final String HEALTHCHECK = "/healthcheck?output=json";
	protected static final String CACHE_CHK_MSG = "Access to Cache";
	protected static final String DEVICE_DB_CHK_MSG = "Access to Device DB";
	protected static final String REPORTS_DB_CHK_MSG = "Access to Reports DB";
	protected static final String ADMIN_DB_CHK_MSG = "Access to Admin DB";
	protected static final String QUEUE_CHK_MSG = "Access to Reporting Queue";
	
	protected static final String DEVICE_DB_JNDI_NAME_DS = "konycentral.datasource";
	
	/**
	 * Property names read from the manifest file. The KEY_ constants below are the matching keys
	 * in the map that getVersionProperties returns.
	 */
	protected static final String MID_LIB_VESION = "MiddlewareLibVersion";
	protected static final String THR_LIB_VESION = "ThirdPartyLibVersion";
	protected static final String THIN_LIB_VESION = "MobileWebLibVersion";
	
	protected static final String KEY_THIN_LIB_VERSION = "thin client version";
	protected static final String KEY_THR_LIB_VESION = "third party jars version";
	protected static final String KEY_MID_LIB_VESION = "middleware version";
	
	protected static final String ERROR_INFO = "ERROR_INFO";
	protected static final String ERROR_MSG = "Please check app environment";
	protected static final String SYM_NEW_LINE = "\n";
	/**
	 * Used by getBuildVersionNumber, which fetches this page and looks for the line containing
	 * ADM_BUILD_NUM, then splits that line on SYM_EQUALS.
	 */
	protected static final String ADM_VERSION = "/admin/version.html";
	protected static final String ADM_BUILD_NUM = "Build Number";
	protected static final String SYM_EQUALS = "=";
	
	/**
	 * Shared by every check call on this instance and never synchronized. A caller still holding a
	 * returned list sees it cleared and refilled by the next call.
	 */
	private List<AppHealthCheckBean> healthCheckBeanList = new ArrayList<AppHealthCheckBean>();

	/**
	 * @return the healthCheckBeanList
	 */
	public List<AppHealthCheckBean> getHealthCheckBeanList() {
		// Returns the live list, not a copy. Subclasses add their results through this getter.
		return healthCheckBeanList;
	}

	/**
	 * @param healthCheckBeanList the healthCheckBeanList to set
	 */
	public void setHealthCheckBeanList(List<AppHealthCheckBean> healthCheckBeanList) {
		// Replaces the list that later clear and add calls act on. Lists returned before this call
		// are no longer touched.
		this.healthCheckBeanList = healthCheckBeanList;
	}
	
	/**
	 * @param isAdmin
	 *            ; boolean value; true if the request is for Admin app health
	 *            check; else false;
	 * @return {@link AppHealthCheckBean} list object
	 */
	@Override
	public List<AppHealthCheckBean> getAppHealthCheckBeanList(boolean isAdmin) {
		
		// Clearing first keeps results from an earlier call from mixing with this one. The
		// subclass hook then appends to the same list.
		getHealthCheckBeanList().clear();
		getHealthCheckStatus(isAdmin);
		return getHealthCheckBeanList();
	}
	
	/**
	 * Same clear, fill and return sequence as getAppHealthCheckBeanList, but delegates to the
	 * individual-check hook.
	 */
	@Override
    public List<AppHealthCheckBean> getIndividualAppHealthCheckBeanList(boolean isAdmin) {
        
        getHealthCheckBeanList().clear();
        getIndividualHealthCheckStatus(isAdmin);
        return getHealthCheckBeanList();
    }
	
	public abstract void getIndividualHealthCheckStatus(boolean isAdmin);
	
	 /**
	 * @param isAdmin
	 *            ; boolean value; true if the request is for Admin app health
	 *            check; else false;
	 * 
	 *            Method invoked to check the health status of all the
	 *            components
	 * 
	 */
    public abstract void getHealthCheckStatus(boolean isAdmin);
	
      /**
	     * @param healthcheck
	     *            ; map that receives the status of each checked component
	     * @param messageList
	     *            ; health check results to evaluate
	     * 
	     *            Returns true if every component either passed or is disabled.
	     * 
	     */
	@Override
	public boolean adminHealthCheck(Map<String, String> healthcheck,
			List<AppHealthCheckBean> messageList) {
		if(isDebugEnabled) 
			logger.debug("Finding the health check of the app");
		// An empty list leaves this true. A status counts as passing only when it exactly equals
		// PASSED or DISABLED. So "FAILED While getting the memcache client instance." fails, while
		// a mix of PASSED and DISABLED passes.
		boolean healthDetail = true;
		for (AppHealthCheckBean hBean : messageList) {
			// Keyed by health message, so two beans with the same message keep only the later
			// status in the map. The overall flag still reflects both.
			healthcheck.put(hBean.getHealthMessage(), hBean.getHealthStatus());
			if (!SUCCESS.equals(hBean.getHealthStatus()) && !DISABLED.equals(hBean.getHealthStatus())) {
				healthDetail = false;
			}
		}
		return healthDetail;
	}

	 /**
	     * @param isAdmin
	     *            ; boolean value; true if the request is for Admin app health
	     *            check; else false;
	     * 
	     * Method is used to validate the Memcache data.
	     */
	protected void validateMemcacheCluster(boolean isAdmin) {
		if(isDebugEnabled) 
			logger.debug("Validating the Memcache Clusters");
		AppHealthCheckBean healthCheckObj =null;	
		String memCache = EnvironmentFactory.getEnvironment().getMemcacheCluster();
		healthCheckObj = new AppHealthCheckBean();
		MemCacheWrapper memCacheWrapper=null;
		MemcachedClient memCacheClient = null;
		// The message is set before the try block, and the bean is added to the list after all
		// catch blocks. Every path through the try block therefore still records a result for this
		// check.
		healthCheckObj.setHealthMessage(this.CACHE_CHK_MSG);
    	try{

    		if (!StringUtils.isBlank(memCache)) {
    			boolean success = false;    	 
    			memCacheWrapper = MemCacheWrapper.getInstance();
    			String value = null;
    			boolean insertFalg = false;

    			if (memCacheWrapper != null) {
    				String testVal = "testing to insert/retrive and delete message";
    				// The admin path works on the raw MemcachedClient and blocks on each Future.
    				// The other path uses the wrapper's store, retrieve and delete.
    				if(isAdmin) {
    					memCacheClient = memCacheWrapper.getMemClient();
    					if (memCacheClient != null) {
							// Writes key "test" with expiry 0. A Future.get that is interrupted or
							// fails falls through to the generic Exception handler below.
							Future<Boolean> fBool = memCacheClient.set("test", 0, testVal);
    						if (fBool != null) {
								insertFalg = fBool.get().booleanValue();
    							if (insertFalg) {
    								value = (String) memCacheClient.get("test");
    								if (!StringUtils.isBlank(value) && testVal.equals(value)) {
    									MiddlewareUtils.logDebug(logger,value + " Successfully retrived value from memcache client.");
    									Future<Boolean> deleteFalg = memCacheClient.delete("test");
    									if (deleteFalg.get().booleanValue()) {
    										MiddlewareUtils.logDebug(logger,value + " Successfully deleted value from memcache client.");
    									}
    									// In the admin path, success needs only a matching
    									// read-back; the delete result is just logged. The
    									// non-admin path below also requires the delete to
    									// succeed.
    									success = true;
    								}
    							}
    						}
    					}
    				} else {
    					insertFalg = memCacheWrapper.store("test", testVal, 0);
    					if (insertFalg) {
    						value = (String) memCacheWrapper.retrieve("test");
    						if (!StringUtils.isBlank(value) && testVal.equals(value)) {
								MiddlewareUtils.logDebug(logger,value +" Successfully retrived value from memcache client.");
    							boolean deleteFlag = memCacheWrapper.delete("test");
    							if (deleteFlag){
									MiddlewareUtils.logDebug(logger,value +" Successfully deleted value from memcache client.");
    								success = true;
    							}
    						}
    					}
    				}
    				if(success){
    					healthCheckObj.setHealthStatus(this.SUCCESS);
    				}else{
    					healthCheckObj.setHealthStatus(this.ERROR+" While getting the memcache client instance.");
    					MiddlewareUtils.logError(logger,"Error while validating memCache connection ");
    				}
    			}
    		} else {
    			String errorMsg=null;
    			// A blank cluster setting is recorded as plain FAILED. The logged hint names
    			// either the S3 system property or the middleware.properties key, depending on
    			// isAmazonS3Support.
    			if (MiddlewareUtils.isAmazonS3Support()) {
				errorMsg = "FATAL ERROR : Memcache Cluster is NULL. Please provide -D parameter as " + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name();
    			} else {
    				errorMsg = "FATAL ERROR : Memcache Cluster is NULL. Please provide memcache.cluster property in middleware.properties";
    			}
				MiddlewareUtils.logError(logger,errorMsg);
				healthCheckObj.setHealthStatus(this.ERROR);
    		}
    	}catch (IllegalStateException ise) {
    		healthCheckObj.setHealthStatus(this.ERROR+" While inserting or retriving value from memcache client.");
    		MiddlewareUtils.logError(logger,"error while inserting or retriving valu from memcache client connection",ise);
		}catch (NullPointerException noe) {
			healthCheckObj.setHealthStatus(this.ERROR+" While retriving value from memcache client.");
			MiddlewareUtils.logError(logger,"error while inserting or retriving valu from memcache client connection",noe);
		}catch (Exception e) {
			 // Any other exception, including a failed Future.get, gets the "health_check_failure"
			 // template with "Memcached server" as argument 0.
			 String errorMessage = MWProperties.getInstnce().getErrorMessage("health_check_failure");
			 errorMessage = MessageFormat.format(errorMessage,"Memcached server");
    		 healthCheckObj.setHealthStatus(errorMessage);
    		 MiddlewareUtils.logError(logger,"ERROR while validating "+AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name(),e);
    	}
    	getHealthCheckBeanList().add(healthCheckObj);
	}
	
	
	 /**
	     * @param DS
	     *            ; Datasource name
	     * @param msg
	     *            ; message to logged to indicate the datasource is validated
	     * 
	     * Method used to look up the data source and open a connection to it
	     * 
	     * Returns PASSED if a connection could be obtained, else an error message
	     */
	protected String validateDSConnection(String DS, String msg) {
		
		if(isDebugEnabled) 
			logger.debug("Validating the Data Source:"+DS);
		InitialContext ctx = null;
		try {
			// The context is opened only so it can be closed in the finally block. The data source
			// itself is looked up through MiddlewareDbManager.getDataSource.
			ctx = new InitialContext();
			DataSource dsObj = MiddlewareDbManager.getDataSource(DS);
			if (dsObj == null) {
				MiddlewareUtils.logError(logger,"FATAL ERROR : Null datasource returned for " + msg);
				// Returns a fixed error text without the formatted failure message. The msg
				// argument is used only in log lines.
				return "error : Datasource not configured";
			}
			MiddlewareUtils.logDebug(logger,"SUCCESSFULLY READ the datasource for " + msg);
			
			Connection connection = null;
			try {
				connection = dsObj.getConnection();
				if (connection != null) {
					MiddlewareUtils.logDebug(logger,"SUCCESSFULLY validated the devicedb connection to ");
					
					// The inner finally block closes the connection after the return value is
					// fixed, so a successful check does not keep the connection open.
					return SUCCESS;
				}
				MiddlewareUtils.logError(logger,"FATAL ERRROR : NULL connection returned for datasource " + msg);
			} 
			catch (SQLException ex) {
				MiddlewareUtils.logError(logger,"FATAL ERRROR : unable to connect to RDS");
			}
			finally {
				if (connection != null) {
					try {
						MiddlewareUtils.logDebug(logger,"Before connection closing");
						connection.close();
					} catch (SQLException ex) {
						MiddlewareUtils.logError(logger,"closing connection",ex);	
					}
				}
			}
				
			} catch (NamingException ex) {
				MiddlewareUtils.logError(logger, "Unable to find the context", ex);
			}
				finally{
						if(ctx != null){
							try{
								MiddlewareUtils.logDebug(logger,"Before InitialContext closing");
								ctx.close();
							}catch (NamingException e) {	
								MiddlewareUtils.logError(logger,"closing contex",e);	
							}
						}
				}
		// Reached after a null connection, an SQLException or a NamingException. The
		// "health_check_failure" template is filled with "Database".
		String errorMessage = MWProperties.getInstnce().getErrorMessage("health_check_failure");
		errorMessage = MessageFormat.format(errorMessage,"Database");
			return errorMessage;
	}
	
	
	

	
	/**
	 * @param manifestFilePath
	 *            ; Location of the manifest properties file present in kony app
	 *            Method reads the middleware version,
	 *            third party jars version and thin client version from it
	 * 
	 * Returns the version information of all the libraries.
	 */	
	public Map<String, String> getVersionProperties (String manifestFilePath) {
		if(isDebugEnabled) 
			logger.debug("Finding the version properties");
		Map<String, String> versionMap = new HashMap<String, String>();
		Properties manifestProps = new Properties();
		FileInputStream fis = null;
		try {
			File manifestFile = new File(manifestFilePath);
			// A missing file skips loading, and the empty map is logged as an error and returned.
			if (manifestFile.exists()){
				fis = new FileInputStream(manifestFile);
				manifestProps.load(fis);
				if (manifestProps != null) {
					// getProperty returns null for a missing key, so a loaded file always gives
					// three entries, though some values can be null.
					versionMap.put(KEY_MID_LIB_VESION,manifestProps.getProperty(MID_LIB_VESION));
					versionMap.put(KEY_THR_LIB_VESION,manifestProps.getProperty(THR_LIB_VESION));
					versionMap.put(KEY_THIN_LIB_VERSION,manifestProps.getProperty(THIN_LIB_VESION));
					logger.debug("Version Properties:" + versionMap);
				}
			}
			if (versionMap.isEmpty()) {
				MiddlewareUtils.logError(logger,"MANIFEST.MF file not found for app version ");
			}
		} 
		catch (FileNotFoundException foe) {
			MiddlewareUtils.logError(logger,"MANIFEST.MF file not found for app version ",foe);
			return versionMap;
		}
		catch (IOException ex) {
			MiddlewareUtils.logError(logger,"Error while reading from properties",ex);
			return versionMap;
		}
		finally{
			// Runs on both the normal and the exception paths, closing the stream opened for the
			// properties file.
			MiddlewareUtils.closeStreams(fis);
		}
	
		return versionMap;
	}
	
	/**
	 * @param serverInstance
	 *            ; host and port of the server instance
	 * 
	 *            Method is used to get the Admin build number for server instance
	 * 
	 * @return String
	 */
	public String getBuildVersionNumber(String serverInstance){
        if(isDebugEnabled) 
            logger.debug("Finding the build version number");
        String versionUrl = "http://"+ serverInstance + ADM_VERSION;
        HttpGet get = new HttpGet(versionUrl);	   
		String resContent =	HttpMethodUtils.executeHttpClient(get, null);
		logger.debug("response content "+resContent);
		if(StringUtils.isNotBlank(resContent)){
			String[] versionContents = resContent.split(SYM_NEW_LINE);
			if(versionContents != null){
				for(int i=0;i <versionContents.length;i++){
					// The first line containing "Build Number" wins, and the value is the text
					// between the first and second "=". For example, "Build Number=5" returns "5".
					// A blank response or no matching line returns null.
					if(versionContents[i].contains(ADM_BUILD_NUM)){
						String[] versionProps = versionContents[i].split(SYM_EQUALS);
						return versionProps[1];
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Method to get the name of all deployed Apps
	 * 
	 * @return Returns the App names of deployed Apps in this middleware server as String Set
	 */
	public Set<String> getDeployedApps(){
		Map<String, Application> appsMap = null;
		 appsMap = EnvironmentFactory.getEnvironment().getAllApplicationsFromRegistry();
		 if(isDebugEnabled) 
		    logger.debug("Deployed Apps: "+ appsMap );
		 if(appsMap !=null){
			 // Returns the key set of the registry map, or null when the registry returns none.
			 // getAppHealthCheckJSON treats null the same as empty.
			 return appsMap.keySet();
		 }
		return null;
	}

	   /**
     * Method to create JSON error string for a AppID
     * 
     * @param appId
     *            - String Application ID
     * @return Error String in JSON format
     */
	
	protected String validErrorJson(String appId) {
		String errorJson = "";
		if (StringUtils.isNotBlank(appId)) {
			// For appId "demo" this gives {"appID":"demo","ERROR_INFO" : "Please check app
			// environment" }. A blank appId leaves out the appID field.
			errorJson = new StringBuilder().append("{\"appID\":\"").append(appId)
					.append("\",\"").append(ERROR_INFO)
					.append("\" : \"").append(ERROR_MSG)
					.append("\" }").toString();	
		}
		else {
			errorJson = "{\"" + ERROR_INFO + "\" : \"" + ERROR_MSG + "\" }";
		}
		return errorJson;
	}

	
    /**
	 * @param force
     *            ; true to force the health check on each app
	 * 
	 *            Method to invoked to get the the health check status of all the Apps in JSON Format
	 * 
	 * @return  List.
	 * @throws  JSONException
	 */
	public List<JSONObject> getAppHealthCheckJSON(boolean force) throws JSONException {
		List<JSONObject> results = new ArrayList<JSONObject>();
		Set<String> appList = getDeployedApps();
		if (isDebugEnabled) {
			logger.debug("Deployed apps "+ appList );
		}
		 String instance = null;
		 // With no deployed apps or no instances, the result is an empty list and no requests are
		 // sent.
		 if(appList != null && appList.size() > 0) {
			    List<String> instanceList = getInstanceList();
			    if (instanceList != null && instanceList.size() > 0) {
					for (String appId : appList) {
						// A separate random pick is made for each app, spreading the requests
						// across instances.
						instance = instanceList.get(MemCacheWrapper.randomNumGen.nextInt(instanceList.size()));
						if (isDebugEnabled) {
							logger.debug("Selcted instance is : " + instance);
						}
						String appUrl = "http://" + instance + "/" + appId + HEALTHCHECK;
						if (force) {
							appUrl += "&force=true";
						}
						if (isDebugEnabled) {
							logger.debug("executing healthcheck for Appid " + appId);
						}
						String jsonStr = null;
						try {
							HttpGet get = new HttpGet(appUrl);
							jsonStr = HttpMethodUtils.executeHttpClient(get,appId);
							if (isDebugEnabled) {
								logger.debug("Healthcheck response from appid " + appId + " = " + jsonStr);
							}
						} catch (Exception ex) {
							// The exception is only logged. jsonStr stays null, so this app falls
							// into the validErrorJson branch below.
							logger.warn("Exception occured while check healthcheck for " + appId + " on " + instance + "node.");
						}
						JSONObject jsonObejct = null;
						if (StringUtils.isNotBlank(jsonStr)) {
							try {
								jsonObejct = new JSONObject(jsonStr);
								if (isDebugEnabled) {
									logger.debug("JSON result for " + appId + " = " + jsonObejct);
								}

							} catch (JSONException joex) {
								logger.warn("Exception occurred while " + appId + " healthcheck to json format ");
								// A response that is not valid JSON is replaced with an object
								// holding appID and errmsg, so every app still adds exactly one
								// entry.
								String errorJsonStr = "{\"appID\":\"" + appId +  "\",\"errmsg\":" + "\"" + "Json String Syntax Error"  + "\"" + "}";
								jsonObejct = new JSONObject(errorJsonStr);
							}
						}
						else {
							jsonStr = validErrorJson(appId);
							jsonObejct = new JSONObject(jsonStr);
						}
						results.add(jsonObejct);
					}
			    }
		 }
		return results;
	}
	   /**
     *Method to get the list of instance
     * 
     * 
     * Returns List data.
     */
	abstract protected List<String> getInstanceList();
	
}
