/*
 * Reads application descriptors from the S3 config bucket and builds Application objects from
 * them, while add, update, delete and folder-creation calls always throw. Both listing methods get
 * folder names from the bucket and treat each non-blank name as an appId. loadApplication then
 * builds an object key under "<appId>/services", fetches it and parses its content with the stream
 * overload of buildApplication. A missing object yields null and is skipped, and a failed fetch
 * becomes an AppRegistryException.
 */
package com.solvavo.middleware.registry.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.solvavo.middleware.cloud.AmazonS3Utils;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class KonyS3RegistryManager extends KonyAbstractRegistryManager {

	private static final Logger logger = Logger.getLogger(KonyS3RegistryManager.class);	
	/**
	 * Resolved once per instance from the config property named by the enum constant, and used as
	 * the bucket for every listing and descriptor fetch here.
	 */
	private String S3_CONFIG_BUCKET_NAME = EnvironmentFactory
			.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG
					.name());

	@Override
	public void addApplication(String appId, byte[] appendBuf) throws Exception {

		logger.debug("Not supported implimentation");
		// Always throws, so registry content cannot be written through this manager.
		throw new Exception(
				"adding application to cloud is not supported");

	}

	@Override
	public void createParentFoldersIfNotExist(String parentPath) throws Exception {
		 
		logger.debug("Not supported implimentation");
		throw new Exception(
				"adding application to cloud is not supported");
	}

	@Override
	public Hashtable<String, String> getAllAppsFromRegistry() throws Exception {

		// Hashtable rejects null keys and values, so an Application with a null id or name makes
		// put throw NullPointerException.
		Hashtable<String, String> allApps = new Hashtable<String, String>();
		String fileExtension = ".xml";
		String prefix = null;
		String marker = null;
		// Null prefix and marker are passed straight through, and each returned entry is treated
		// as an appId.
		List<String> appsNameList = AmazonS3Utils.getFoldersList(
				S3_CONFIG_BUCKET_NAME, prefix, marker);
		if (appsNameList.size() > 0) {
			for (String appId : appsNameList) {

				if (StringUtils.isNotBlank(appId)) {
					Application application = loadApplication(appId,
							fileExtension);
					// A null result means the descriptor object was absent, and that app is
					// skipped. An AppRegistryException from loadApplication instead aborts the
					// whole listing.
					if (application != null) {
						allApps.put(application.getId(), application.getName());
						MiddlewareUtils.logDebug(logger, "Application ID:"
								+ application.getId() + " Name:"
								+ application.getName());
					}
				}
			}
		}
		return allApps;

	}

	@Override
	public String getAppRegistryDir(String appId, boolean services) {
		StringBuilder appRegistryDir = new StringBuilder();
		// Example: appId "app1" with services true gives "app1/services", while a blank appId with
		// services true gives "/services".
		if (StringUtils.isNotBlank(appId)) {
			appRegistryDir.append(appId);
		}		
		if (services) {
			appRegistryDir.append("/").append("services");
		}
		MiddlewareUtils.logDebug(logger, "Application Root Directory " + appRegistryDir.toString());
		return appRegistryDir.toString();
	}

	@Override
	public boolean isFolderExists(String appId, boolean services,
			String... params) throws Exception {
		boolean status = false;
		// Only params form the path; appId and services are not used.
		String dirPath = getFilePath(params);
		status = AmazonS3Utils.isDirectory(dirPath);
		if (!status) {
			MiddlewareUtils.logDebug(logger, dirPath + " doesn't exist");
		}
		return status;
	}

	@Override
	public boolean isRegistryFolderExists(String appID) {
		// Always reports false.
		return false;
	}

	@Override
	public com.solvavo.middleware.registry.vo.Application buildApplication(
			String appId) throws AppRegistryException {

		return loadApplication(appId, ".xml");
	}
	
	/**
	 * Reads the application descriptor from the S3 config bucket.
	 * 
	 * @param appId
	 * @param fileExtension
	 * @return the application, or null when the object is not present
	 * @throws AppRegistryException
	 */
	private Application loadApplication(String appId, String fileExtension)
			throws AppRegistryException {
		Application application = null;
		String s3Bucket = S3_CONFIG_BUCKET_NAME;
		// The key joins the "<appId>/services" directory with appId and then appends the
		// extension; for "app1" the directory part is "app1/services".
		String key = getFilePath(getAppRegistryDir(appId, true), appId)
				+ fileExtension;
		S3Object s3Object;
		try {
			// Any exception from the fetch is replaced by an AppRegistryException with code 14023
			// and status 500.
			s3Object = AmazonS3Utils.getS3Object(s3Bucket, key);
		} catch (Exception e) {
			String errorCode = "14023";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			MiddlewareUtils.logError(logger, errorMessage);
			throw new AppRegistryException(errorCode, errorMessage, 500);

		}
		// A null object leaves application null, which callers treat as "not registered".
		if (s3Object != null) {
			InputStream inputStream = null;
			try {
				inputStream = s3Object.getObjectContent();
				application = buildApplication(inputStream);
			} finally {
				// Runs even when parsing throws, so the S3 content stream is always released.
				MiddlewareUtils.closeStreams(inputStream);
			}
		}
		return application;
	}

	@Override
	public boolean deleteApplication(String appId) throws Exception {
		logger.debug("Not supported implimentation");
		throw new Exception(
				"deleting application to cloud is not supported");
	}

	@Override
	public void storeProps(String fileName, String filePath) {
		
	}

	@Override
	public void updateApplication(String appId, byte[] appendBuf)
			throws Exception {
		logger.debug("Not supported implimentation");
		throw new Exception(
				"updating application to cloud is not supported");

	}

	@Override
	public boolean isFileExists(String appId, boolean services, String... params)
			throws Exception {
		boolean status = false;
		String filePath = getFilePath(params);
		// Existence is decided only by the path built from params; no bucket name is passed here.
		status = AmazonS3Utils.itemExists(filePath);
		if (!status){
			MiddlewareUtils.logDebug(logger, filePath + " doesn't exist ");
		}
			
		return status;
	}
	
	  /**
     * 
     * @param appendBuf
     * @param filePath
     * @throws Exception
     */
   private File getFilefromBytes(byte[] appendBuf, String filePath)
            throws Exception {
        // Any existing file at filePath is overwritten. A null buffer throws NullPointerException
        // on length, and an empty one writes nothing and returns null.
        File appFile = new File(filePath);
        if (appendBuf.length > 0) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(appFile);
                fos.write(appendBuf);
                fos.flush();
            } finally {
                MiddlewareUtils.closeStreams(fos);
            }
            return appFile;
        }
        return null;
    }

	@Override
	public Map<String, com.solvavo.middleware.registry.vo.Application> getApplicationsFromRegistry()
			throws Exception {
		// This is the same walk as getAllAppsFromRegistry, but it keeps whole Application objects.
		// A HashMap accepts a null id, and a later app with a duplicate id replaces the earlier
		// one.
		Map<String, com.solvavo.middleware.registry.vo.Application> allApps = new HashMap<String, com.solvavo.middleware.registry.vo.Application>();
		String fileExtension = ".xml";
		String prefix = null;
		String marker = null;
		List<String> appsNameList = AmazonS3Utils.getFoldersList(
				S3_CONFIG_BUCKET_NAME, prefix, marker);
		if (appsNameList.size() > 0) {
			for (String appId : appsNameList) {

				if (StringUtils.isNotBlank(appId)) {
					Application application = loadApplication(appId,
							fileExtension);
					if (application != null) {
						allApps.put(application.getId(), application);
						MiddlewareUtils.logDebug(logger, "Application ID:"
								+ application.getId() + " Name:"
								+ application.getName());
					}
				}
			}
		}
		return allApps;

	}

}
