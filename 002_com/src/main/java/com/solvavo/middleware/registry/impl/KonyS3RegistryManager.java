/*
 * Serves application definitions read from an S3 bucket, where each application's XML lives under
 * "<path>/services/<appId>.xml" and a non-default version's path is "<appId>/V<version>". Listing
 * methods enumerate bucket folders through CloudUtils, turn each folder into a path, and pass it
 * to loadApplication, which fetches and parses the object; a missing object yields null and is
 * skipped. Write operations (add, create folders, delete) always throw, and storeProps does
 * nothing, so the registry here is read-only.
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.vo.Application;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KonyS3RegistryManager extends KonyAbstractRegistryManager {

	private static final Logger LOGGER = LogManager.getLogger(KonyS3RegistryManager.class);

	@Override
	public void addApplication(String appId, byte[] appendBuf) throws Exception {
		LOGGER.debug("Not supported implimentation");
		throw new Exception("adding application to cloud is not supported");
	}

	@Override
	public void createParentFoldersIfNotExist(String parentPath) throws Exception {
		LOGGER.debug("Not supported implimentation");
		throw new Exception("adding application to cloud is not supported");
	}

	@Override
	public Hashtable<String, String> getAllAppsFromRegistry() throws Exception {
		Hashtable<String, String> allApps = new Hashtable<String, String>();
		String fileExtension = ".xml";
		String prefix = null;
		String marker = null;
		List<String> appsNameList = CloudUtils.getFoldersList(CloudUtils.getS3BucketName(), prefix, marker);
		if (appsNameList.size() > 0) {
			for (String appId : appsNameList) {
				// Blank names and the "JAVASCRIPT_FOLDER" folder are not applications and are
				// skipped.
				if (StringUtils.isNotBlank(appId) && !"JAVASCRIPT_FOLDER".equals(appId)) {
					// The folder name serves as both path and file name, giving a key such as
					// "A/services/A.xml".
					Application application = loadApplication(appId, appId, fileExtension);
					if (application != null) {
						// Keyed by the parsed id, so a later folder whose XML carries the same id
						// replaces the earlier entry.
						allApps.put(application.getId(), application.getName());
						LOGGER.debug("Application ID:{} Name:{}", application.getId(), application.getName());
					}
				}
			}
		}
		return allApps;
	}

	/**
	 * Builds the key prefix: ("A", true) gives "A/services"; a blank appId leaves only
	 * "/services".
	 */
	private String getAppRegistryDir(String appId, boolean services) {
		StringBuilder appRegistryDir = new StringBuilder();
		if (StringUtils.isNotBlank(appId)) {
			appRegistryDir.append(appId);
		}
		if (services) {
			appRegistryDir.append("/").append("services");
		}
		LOGGER.debug("Application Root Directory {}", appRegistryDir.toString());
		return appRegistryDir.toString();
	}

	@Override
	public Application buildApplication(String appId) throws AppRegistryException {
		LOGGER.debug("buildApplication(String appId)");
		return loadApplication(appId, appId, ".xml");
	}

	/**
	 * Returns null when the object is absent; any failure while fetching or parsing is rethrown as
	 * an AppRegistryException with status 500.
	 */
	private Application loadApplication(String path, String appId, String fileExtension) throws AppRegistryException {
		LOGGER.debug("inside loadApplication(String path, String appId, String fileExtension)");
		Application application = null;
		InputStream inputStream = null;
		try {
			String key = getAppRegistryDir(path, true) + "/" + appId + fileExtension;
			LOGGER.info("Loading application from S3 with path : {}", key);
			inputStream = CloudUtils.getS3ObjectIfExist(CloudUtils.getS3BucketName(), key);
			if (inputStream != null) {
				LOGGER.debug("Found s3Object for appId : {}", appId);
				application = buildApplication(inputStream);
			} else {
				LOGGER.debug("s3Object not found for appId : {}", appId);
			}

		} catch (Exception e) {
			throw new AppRegistryException(e, 500, Opstatus.APP_REG_ERROR_LOADING_SERVICE_DEF);
		} finally {
			// Runs on success, absence and failure alike, so the S3 stream is released even when
			// parsing throws.
			Closer.closeQuietly(inputStream);
		}
		return application;
	}

	@Override
	public boolean deleteApplication(String applicationId) throws Exception {
		LOGGER.debug("Not supported implimentation");
		throw new Exception("deleting application to cloud is not supported");
	}

	@Override
	public void storeProps(String xmlPath, String propsPath) {
	}

	@Override
	public Map<AppVersion, Application> getApplicationsFromRegistry() throws Exception {

		Map<AppVersion, Application> allApps = new HashMap<AppVersion, Application>();
		String prefix = null;
		String marker = null;
		int startLength = 0;
		List<String> appsNameList = CloudUtils.getFoldersList(CloudUtils.getS3BucketName(), prefix, marker);
		List<String> appsWithVersion = new ArrayList<String>();
		for (String app : appsNameList) {
			// Collects the subfolders of each top-level folder, such as "A/V2.0/", to find
			// versioned copies.
			appsWithVersion.addAll(CloudUtils.getAppFolders(CloudUtils.getS3BucketName(), app + "/", marker));
		}
		for (String app : appsWithVersion) {
			if (app.indexOf("/V") > 0) {
				// Drops the last character, so "A/V2.0/" becomes "A/V2.0"; versioned paths are
				// appended to the same list, which is then walked alongside the plain folders.
				appsNameList.add(app.substring(startLength, app.length() - 1));
			}
		}
		if (appsNameList.size() > 0) {
			for (String appId : appsNameList) {
				if (StringUtils.isNotBlank(appId) && !"JAVASCRIPT_FOLDER".equals(appId)) {
					// The versioned path is passed as path and the app id before "/V" as file name,
					// so the key becomes "A/V2.0/services/A.xml".
					int versionIndex = appId.indexOf("/V");
					Application application = loadApplication(appId,
							versionIndex > 0 ? appId.substring(0, versionIndex) : appId, ".xml");
					if (application != null) {
						String api_version = application.getApiVersion();
						if (StringUtils.isBlank(api_version)) {
							// An application whose XML gives no API version is filed as "1.0",
							// matching the version buildApplication(AppVersion) treats as
							// unversioned.
							api_version = "1.0";
						}
						allApps.put(new AppVersion(application.getId(), api_version), application);
						LOGGER.debug("Application ID:{} Name:{}", application.getId(), application.getName());
					}
				}
			}
		}
		return allApps;
	}

	@Override
	public List<AppVersion> getAppVersions(String appId) throws AppRegistryException {
		List<AppVersion> appVersionList = new ArrayList<AppVersion>();
		List<String> appsVersionList = CloudUtils.getAppFolders(CloudUtils.getS3BucketName(), appId + "/", null);
		String appVersion = null;
		for (String version : appsVersionList) {
			// Splitting "A/V2.0/" on "/V" yields ["A", "2.0/"]; the trailing slash is then cut,
			// leaving "2.0".
			String[] appVersionAry = version.split("/V");
			if (appVersionAry.length > 1) {
				appVersion = appVersionAry[1];
				appVersion = appVersion.substring(0, appVersion.length() - 1);
			} else {
				// A subfolder without "/V" counts as the default version, so several such
				// subfolders each add a "1.0" entry.
				appVersion = "1.0";
			}
			appVersionList.add(new AppVersion(appId, appVersion));
		}
		return appVersionList;
	}

	@Override
	public Application buildApplication(AppVersion appVersion) throws AppRegistryException {
		LOGGER.debug("inside buildApplication(AppVersion appVersion)");
		String version = appVersion.getVersion(); 
		String path = appVersion.getAppId();
		// Case-insensitive, so "1.0" maps to the plain folder and any other version to
		// "A/V<version>", e.g. key "A/V2.0/services/A.xml", mirroring the names getAppVersions
		// parses.
		if (!"1.0".equalsIgnoreCase(version)) {
			path = appVersion.getAppId() + "/V" + version;
		}
		return loadApplication(path, appVersion.getAppId(), ".xml");
	}
}
