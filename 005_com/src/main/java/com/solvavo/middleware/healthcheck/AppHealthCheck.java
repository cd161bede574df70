package com.solvavo.middleware.healthcheck;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**This Interface is to implemented by the type of "Cloud Managed/Enterprise Server"
 * and Returns List of Key, Values from the value object.
 * 
 *
 */
public interface AppHealthCheck {

	/**
	 * Status strings stored in AppHealthCheckBean; adminHealthCheck treats only SUCCESS and
	 * DISABLED as healthy.
	 */
	public static final String ERROR="FAILED";
	public static final String SUCCESS="PASSED";
	public static final String DISABLED="DISABLED";
	
	 /**
     * @param isAdmin
     *            ; true if the request is for Admin app health check. Method checks the health of all the components
     * in a Application
     * @return List of AppHealthCheckBean object which has the application
     *         health check status details and error info
     */
	List<AppHealthCheckBean> getAppHealthCheckBeanList(boolean isAdmin);
	
	 /**
     * @param isAdmin
     *            ; true if the request is for Admin app health check
     * @return List of AppHealthCheckBean object which has the application
     *         health check status details and error info
     */
	List<AppHealthCheckBean> getIndividualAppHealthCheckBeanList(boolean isAdmin);
	

	/**
	 * @param healthcheck
	 *            ; map that receives the status of each component
	 * @param messageList
	 *            ; health check results to evaluate
	 * Method to check the health Status of the componenets
	 * 
	 * Returns true if the health details is passed else false
	 */
	boolean adminHealthCheck(Map<String,String> healthcheck, List<AppHealthCheckBean> messageList);

	/**
	 * @param manifestFilePath
	 *            ; Location of the manifest properties file present in kony app
	 *            Method reads the middleware version,
	 *            third party jars version and thin client version from it
	 * 
	 * Returns the version information of all the libraries.
	 */	
	public Map<String, String> getVersionProperties (String manifestFilePath);

	 /**
     * @param isForce
     * 			  ; boolean 
     *            Method invokes the apphealthcheck Service for every deployed app
     * @return JSONObject list with the application
     *         health check status details and error info
	 * @throws JSONException 
     */
	List<JSONObject> getAppHealthCheckJSON(boolean isForce) throws JSONException;

	/**
	 * @param serverIntance
	 *            ; host and port of the server instance
	 * 
	 *            Method is used to get the Admin build number for server instance
	 * 
	 * @return String
	 */
	String getBuildVersionNumber(String serverIntance);

	/**
	 * Method to get App Id as set from the registry Map
	 * Returns the set of App Id
	 * @return {@link Set} 
	 */
	public Set<String> getDeployedApps();

}
