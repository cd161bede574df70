/*
 * Reads application definitions from an S3 bucket, where an application's XML sits at
 * "<path>/services/<appId>.xml" and the path is either the app ID or "<appId>/V<version>". Each
 * lookup builds that path and goes through loadApplication, which fetches the object and parses it
 * with the inherited buildApplication(InputStream). getApplicationsFromRegistry lists the
 * top-level folders and their version subfolders, loads each one, and keys it by ID and API
 * version before handing the key set to KonyConfigService. Adding, deleting and folder creation
 * always throw, and storeProps does nothing.
 */
package com.solvavo.middleware.registry.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.cloud.KonyConfigService;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.vo.Application;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class KonyS3RegistryManager extends KonyAbstractRegistryManager {

	private static final Logger LOGGER = Logger.getLogger(KonyS3RegistryManager.class);

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.registry.impl.KonyAbstractRegistryManager#addApplication(java.lang.String, byte[])
	 */
	@Override
	public void addApplication(String appId, byte[] appendBuf) throws Exception {
		// Any write that reaches this manager ends in this exception; KonyApplicationRegistry's
		// catch turns it into error 14020 or 14021.
		LOGGER.debug("Not supported implimentation");
		throw new Exception("adding application to cloud is not supported");
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.registry.impl.KonyAbstractRegistryManager#createParentFoldersIfNotExist(java.lang.String)
	 */
	@Override
	public void createParentFoldersIfNotExist(String parentPath) throws Exception {
		LOGGER.debug("Not supported implimentation");
		throw new Exception("adding application to cloud is not supported");
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.registry.impl.KonyAbstractRegistryManager#getAllAppsFromRegistry()
	 */
	@Override
	public Hashtable<String, String> getAllAppsFromRegistry() throws Exception {
		Hashtable<String, String> allApps = new Hashtable<String, String>();
		String fileExtension = ".xml";
		String prefix = null;
		String marker = null;
		// Each listed folder is loaded only as an unversioned app at
		// "<folder>/services/<folder>.xml"; the result maps application ID to name, and a repeated
		// ID keeps the last one loaded.
		List<String> appsNameList =	CloudUtils.getFoldersList(CloudUtils.getS3BucketName(), prefix,marker);
		if(appsNameList.size() > 0){
			for(String appId : appsNameList){
				if(StringUtils.isNotBlank(appId) && !"JAVASCRIPT_FOLDER".equals(appId)){
					Application application = loadApplication(appId, appId, fileExtension);
					if(application != null){
						allApps.put(application.getId(), application.getName());
						LOGGER.debug("Application ID:"+application.getId()+ " Name:"+application.getName());
					}
				}
			}
		}
		return allApps;
	}

	/*
	 * returns application root directory/ apps metadata root directory
	 */
	private String getAppRegistryDir(String appId, boolean services) {
		// For ("A", true) this gives "A/services"; a blank appId with services set gives
		// "/services".
		StringBuilder appRegistryDir = new StringBuilder();
		if(StringUtils.isNotBlank(appId)){
			appRegistryDir.append(appId);
		}
		if(services){
			appRegistryDir.append("/").append("services");
		}
		LOGGER.debug("Application Root Directory "+appRegistryDir.toString());
		return appRegistryDir.toString();
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.registry.impl.KonyAbstractRegistryManager#buildApplication(java.lang.String)
	 */
	@Override
	public Application buildApplication(String appId) throws AppRegistryException {
		LOGGER.debug("buildApplication(String appId)");
		return loadApplication(appId, appId, ".xml");
	}

	/*
	 * Loads the application definition from S3 under the services folder of the given path
	 */
	private Application loadApplication(String path, String appId, String fileExtension) throws AppRegistryException {
		LOGGER.debug("inside loadApplication(String path, String appId, String fileExtension)");
		Application application =null;
		InputStream inputStream = null;

		try{
			// For path "A/V2.0", appId "A" and ".xml" the key is "A/V2.0/services/A.xml". A
			// missing object yields null rather than an error, while any failure in fetching or
			// parsing becomes error 14023 with status 500.
			String key = getAppRegistryDir(path, true)+"/"+appId+fileExtension;
			LOGGER.info("Loading application from S3 with path : " +key);
			S3Object s3Object = CloudUtils.getS3ObjectIfExist(CloudUtils.getS3BucketName(), key);
			if(s3Object != null){
				LOGGER.debug("Found s3Object for appId : " +appId);
				inputStream = s3Object.getObjectContent();
				application=buildApplication(inputStream);
			}else{
				LOGGER.debug("s3Object not found for appId : " +appId);
			}
		}catch(Exception e){
			String errorCode = "14023";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			LOGGER.error(errorMessage);
			throw new AppRegistryException(errorCode,errorMessage,500);
		}finally{
			// The finally block closes the object's content stream on both success and failure.
			Closer.closeQuietly(inputStream);
		}
		return application;
	}


	/* (non-Javadoc)
	 * @see com.solvavo.middleware.registry.impl.KonyAbstractRegistryManager#deleteApplication(java.lang.String)
	 */
	@Override
	public boolean deleteApplication(String appId) throws Exception {
		LOGGER.debug("Not supported implimentation");
		throw new Exception("deleting application to cloud is not supported");
	}

	/**
	 * The file name and path are ignored, so nothing is stored.
	 */
	@Override
	public void storeProps(String fileName, String filePath) {

	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.registry.impl.KonyAbstractRegistryManager#getApplicationsFromRegistry()
	 */
	@Override
	public Map<AppVersion, Application> getApplicationsFromRegistry() throws Exception {
		Map<AppVersion, Application> allApps = new HashMap<AppVersion, Application>();
		String prefix = null;
		String marker = null;
		int startLength = 0;
		List<String> appsNameList =	CloudUtils.getFoldersList(CloudUtils.getS3BucketName(), prefix,marker);
		List<String> appsWithVersion = new ArrayList<String>();
		for(String app: appsNameList){
			// Each top-level folder is listed again with the prefix "<folder>/" to collect its
			// version subfolders.
			appsWithVersion.addAll(CloudUtils.getAppFolders(CloudUtils.getS3BucketName(),app+"/",marker));
		}
		for(String app : appsWithVersion){
			// Only entries with "/V" past the first character count as versions, and the last
			// character is dropped, so an entry "A/V2.0/" is added as "A/V2.0". The same list then
			// holds both plain and versioned paths, and the next loop loads them all.
			if(app.indexOf("/V")>0){
				appsNameList.add(app.substring(startLength, app.length()-1));
			}
		}
		if(appsNameList.size() > 0){
			for(String appId : appsNameList){
				if(StringUtils.isNotBlank(appId) && !"JAVASCRIPT_FOLDER".equals(appId)){
					// For a versioned path such as "A/V2.0", the file looked up is
					// "A/V2.0/services/A.xml".
					Application application = loadApplication(appId, StringUtils.substringBefore(appId, "/V"), ".xml");
					if(application != null){
						String api_version = application.getApiVersion();
						// A blank API version becomes "1.0", the version
						// buildApplication(AppVersion) reads from the unversioned path. An ID and
						// version that occur twice keep the last application loaded.
						if(StringUtils.isBlank(api_version)){
							api_version = "1.0";
						}
						allApps.put(new AppVersion(application.getId(),api_version), application);
						LOGGER.debug("Application ID:"+application.getId()+ " Name:"+application.getName());
					}
				}
			}
		}
		
		KonyConfigService.loadAssetsForAllApplicationsAtStartup(allApps.keySet());
		return allApps;
	}

	@Override
	public List<AppVersion> getAppVersions(String appId) throws AppRegistryException {
		List<AppVersion> appVersionList = new ArrayList<AppVersion>();
		List<String> appsVersionList = CloudUtils.getAppFolders(CloudUtils.getS3BucketName(), appId+"/",null);
		String appVersion = null;
		for(String version : appsVersionList){
			// "A/V2.0/" splits into "A" and "2.0/", and dropping the last character gives "2.0".
			// An entry with no "/V" is recorded as version "1.0".
			String [] appVersionAry = version.split("/V");
			if(appVersionAry.length > 1){
				appVersion = appVersionAry[1];
				appVersion = appVersion.substring(0,appVersion.length()-1);
			}else{
				appVersion = "1.0";
			}
			appVersionList.add(new AppVersion(appId, appVersion));
		}
		return appVersionList;
	}

	@Override
	public Application buildApplication(AppVersion appVersion) throws AppRegistryException {
		LOGGER.debug("inside buildApplication(AppVersion appVersion)");
		String version =appVersion.getVersion();
		String path = appVersion.getAppId();
		// Version "1.0", in any letter case, reads "A/services/A.xml", while "2.0" reads
		// "A/V2.0/services/A.xml". The file name is always the bare app ID.
		if(!"1.0".equalsIgnoreCase(version)){
			path = appVersion.getAppId()+"/V"+version;
		}
		return loadApplication(path, appVersion.getAppId(), ".xml");
	}

}
