/*
 * Loads application definitions from the S3 bucket named by the SERVERAPPS_AMAZON_S3_CONFIG system
 * property into the KonyAppCache singleton. Each public entry point builds its own client from
 * credentials read from system properties, lists the bucket's top-level folders as application
 * ids, loads chosen XML files through the registry reader, and shuts the client down in finally.
 * loadAPPServicesTOcache refreshes only the application matching this deployment's context path or
 * app id. loadDetails fills in applications missing from the cache and then reports service ids
 * per cached application.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.Services;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class LoadApplications {

	private static Logger logger = Logger.getLogger(LoadApplications.class);
	private static boolean isDebug = logger.isDebugEnabled();
	private static final String XML_EXT=".xml";
	private static final String SERVICES = "services";
	/**
	 * Read once at class load, so setting the properties later has no effect. If either is null,
	 * getAmazonS3Client returns null and nothing is loaded.
	 */
	private static final String ACCESS_KEY_ID = System.getProperty("AWS_ACCESS_KEY_ID");
	private static final String SECRET_KEY = System.getProperty("AWS_SECRET_KEY");

	public static void loadAPPServicesTOcache() {
		String bucketName = System.getProperty("SERVERAPPS_AMAZON_S3_CONFIG");
		AmazonS3Client amzonS3client = null;
		try {

			amzonS3client = getAmazonS3Client();
			if (null != amzonS3client) {
				List<String> appnameList = getAppList(amzonS3client, bucketName);
				for (String appID : appnameList) {
					/**
					 * Only the application matching this context path or
					 * application id is loaded.
					 */
					String contextPathORappId = MiddlewareValidationListener.getContextpathORappId();
					// With no context path or app id nothing is loaded. The comparison ignores
					// case, so folder MyApp matches myapp.
					if (null != contextPathORappId) {
						if (appID.equalsIgnoreCase(contextPathORappId)) {
							// For example, app id demo gives demo/services/demo.xml, unlike the
							// demo/demo.xml path used by loadDetails.
							String path = appID + "/" + SERVICES + "/" + appID + XML_EXT;
							loadApplication(amzonS3client,
									bucketName, path);
						}
					}
				}
			}
		}catch (Exception e) {
				logger.error("error while retreving app", e);
		}finally{
			// Shutdown runs even after a failure, so each call releases its client.
			if(null!=amzonS3client){
				amzonS3client.shutdown();	
			}
		}
	}

	/**
	 * This methods will load an application from the s3 bucket and set to AppCache.
	 */
	public static void loadApplication(final AmazonS3Client amzonS3client, final String bucketName, final String path) {
		if (isDebug) {
			logger.debug("In LoadApplication : " + bucketName +"/"+path);
			logger.debug("Loading Applications from Amazon S3");
		}
    	InputStream fileStream = null;
		try {
			// A missing object or a parse failure throws, is logged and leaves the cache
			// unchanged; the stream is closed in finally either way.
			S3Object s3Object = amzonS3client.getObject(bucketName, path);
			if (s3Object != null) {
				fileStream = s3Object.getObjectContent();
				if (fileStream != null) {
					IKonyAppRegistryRead appInstance = IKonyAppRegistryRead.InstanceManager.getInstance();
					Application app = appInstance.getApplication(fileStream);
					if (app != null) {
						((KonyAppCache) KonyAppCache.getInstance()).put(new AppVersion(app.getId(), app.getVersion()), app);
						if(isDebug){
							logger.debug("Application " + app.getId() + " loaded from Amazon S3");
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("error while connection to S3 Bucket and loading files from S3 location", e);
		} finally {
			try {
				if (null != fileStream) {
					fileStream.close();
				}
			} catch (IOException e) {
				logger.error(" Error while closing input stream ", e);
			}
		}

	}

	public static List<String> getS3RootFolders(AmazonS3Client amzonS3client, String bucketName) throws Exception {

		if (amzonS3client == null) {
			logger.error("FATAL ERROR : Cannot connect to specified S3 Static Resource location");
			throw new Exception("HealthCheck.error  : Cannot connect to specified S3 Static Resource location");
		}

		ListObjectsRequest request = new ListObjectsRequest();
		request.setBucketName(bucketName);
		request.setDelimiter("/");

		ObjectListing objList = amzonS3client.listObjects(request);
		if (objList != null) {
			return objList.getCommonPrefixes();
		}

		return null;
	}

	public static AmazonS3Client getAmazonS3Client() {
		AmazonS3Client amzonS3client = null;
		try {
			// Both properties must be set; a null from either check or from a construction error
			// means the callers skip loading.
			if (null != ACCESS_KEY_ID && null != SECRET_KEY) {

				AWSCredentials credentials = new BasicAWSCredentials(ACCESS_KEY_ID, SECRET_KEY);
				amzonS3client = new AmazonS3Client(credentials);
			} else {
				logger.error("FATAL ERROR : AWS credentials are null");
				return null;
			}
		} catch (Exception ex) {
			logger.error("FATAL ERROR : AWS credentials are null or invalid", ex);
			return null;
		}
		return amzonS3client;
	}

	public static List<String> getAppList(AmazonS3Client amzonS3client, String bucketName) throws Exception {

		ArrayList<String> appList = new ArrayList<String>();
		try {
			List<String> strList = getS3RootFolders(amzonS3client, bucketName);
			for (String app : strList) {
				// Drops the trailing delimiter, e.g. prefix app1/ becomes app1. If the listing is
				// null the loop throws, which is caught, so the result is an empty list rather
				// than null.
				appList.add(app.substring(0, app.length() - 1));
			}
		} catch (Exception ex) {
			logger.error("No application avaliable", ex);
		}
		return appList;
	}

public static HashMap<String, ArrayList<String>> loadDetails() {
		HashMap<String, ArrayList<String>> appServiceList = new HashMap<String, ArrayList<String>>();
		String bucketName = System.getProperty("SERVERAPPS_AMAZON_S3_CONFIG");
		AmazonS3Client amzonS3client = null;
		try {
			amzonS3client = getAmazonS3Client();
			if (null != amzonS3client) {
				List<String> appnameList = getAppList(amzonS3client, bucketName);
				for (String appID : appnameList) {
					Application app = getCachedApplication(appID);
					// Only applications with no cached version of any kind are fetched.
					if (null == app) {
						String path = appID + "/" + appID + XML_EXT;
						loadApplication(amzonS3client,
								bucketName, path);
					}
				}
			}
		}catch (Exception e) {
			logger.error("error while retreving app", e);
	}finally{
		if(null!=amzonS3client){
			amzonS3client.shutdown();
		}
	}
		// The map covers every cached application, not only those loaded just above.
		Set<Application> appSet = ((KonyAppCache) KonyAppCache.getInstance()).getAllApps();
		if (null != appSet) {
			for (Object entry : appSet) {
				Application app = (Application) entry;
				Services services = new Services();
				services = app.getServices();
				ArrayList<Service> serviceList = new ArrayList<Service>();
				serviceList = services.getService();
				ArrayList<String> serviceNameList = new ArrayList<String>();
				for (Service S : serviceList) {
					serviceNameList.add(S.getId());
				}
				// One entry per id; if several cached versions share an id, whichever the set
				// yields last sets the service list.
				appServiceList.put(app.getId(), serviceNameList);
			}

		}
		return appServiceList;

	}

	/**
	 * The cached application with the given id (any version), or null when none is cached.
	 */
	public static Application getCachedApplication(String appId) {
		// Returns the first match in the set's iteration order, so when several versions are
		// cached the one returned is not fixed.
		for (Application app : ((KonyAppCache) KonyAppCache.getInstance()).getAllApps()) {
			if (app.getId() != null && app.getId().equals(appId)) {
				return app;
			}
		}
		return null;
	}
}
