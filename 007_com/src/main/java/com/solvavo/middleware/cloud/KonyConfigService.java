package com.solvavo.middleware.cloud;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetManagerFactory;
import com.solvavo.middleware.asset.AssetUtil;
import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.js.JavaScriptExecutor;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class KonyConfigService extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(KonyConfigService.class);
	public static final String DEFAULT_CHARACTER_ENCODING = "utf-8";
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			PrintWriter pw = response.getWriter();
			pw.write("HTTP GET is not supported.");
			pw.flush();
		} catch (Throwable t) {
			LOGGER.error("caught throwable at top level", t);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		if (MiddlewareUtils.isAmazonS3Support()) {
			try{
				final String message = request.getParameter("message");
				LOGGER.info("Notification message received " + message);
				if (StringUtils.isNotBlank(message)) {
					String appId = request.getParameter("appID");
					String version = request.getParameter("APIVersion");
					String sharedAssets = request.getParameter("sharedassets");
					LOGGER.debug("appID : " + appId);
					LOGGER.debug("APIVersion : " + version);
					LOGGER.debug("sharedassets : " + sharedAssets);
					
					List<AppVersion> appVersionsList = new ArrayList<AppVersion>();
					IKonyCache cache = KonyAppFactory.getKonyCacheInstance();
					Application application;
					if ("configUpdate.app.delete".equals(message)) { // if app removed, cleanup the corresponding assets from cache
						LOGGER.debug("App delete notification update received");
						if (StringUtils.isNotBlank(appId)) {
							appId = appId.trim();
							// if version is null then get all versions of the given appId
							if (StringUtils.isNotBlank(version)){ // if version is specified on URL, remove that version of appId from IKonyCache
								cache.remove(new AppVersion(appId, version.trim()));
								LOGGER.debug("Removed the application from cache : " + appId + ", Version : " + version);
							} else { // if only Id is specified on URL remove all versions of application
								appVersionsList.addAll(MiddlewareUtils.getAllVersionsFromCache(appId));
								for(AppVersion appVer : appVersionsList){
									cache.remove(appVer);
									LOGGER.debug("Removed the application from cache : " + appVer.getAppId() + ", Version : " + appVer.getVersion());
								}
							}
						}
						// reload the shared JavaScript files
						if("JS".equalsIgnoreCase(sharedAssets)){
							loadAllJSFilesToCache();
						}
						LOGGER.debug("Deleted app from cache");
					} else if ("configUpdate.services".equals(message)) { // if app updates, refresh the cache
						LOGGER.debug("Service defination notification recieved.");

						IKonyAppRegistryRead registryRead = IKonyAppRegistryRead.InstanceManager.getInstance();

						if(StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(version)){ // if both appId and version are specified on URL, update that version of an appId to IKonyCache
							AppVersion appVersion = new AppVersion(appId.trim(),version.trim());
							cache.remove(appVersion);
							application = registryRead.buildApplication(appVersion);
							
							if (application != null) {
								LOGGER.debug("Built the application from S3 and added to cache : " + application.getId());
								cache.put(appVersion, application);
								loadAssetsForUpdatedApplication(appVersion);
							}
						} else if (StringUtils.isNotBlank(appId)) { // if only Id is specified on URL update all versions of application in IKonyCache
							appVersionsList = registryRead.getAppVersions(appId);
							for(AppVersion appVer : appVersionsList){
								cache.remove(appVer);
								application = registryRead.buildApplication(appVer);
								if (application != null) {
									LOGGER.debug("Built the application from S3 and added to cache : " + application.getId());
									cache.put(appVer, application);
									loadAssetsForUpdatedApplication(appVer);
								}
							}
						} else { // loads all the definitions to the cache
							registryRead.loadAllApplicationsToCache();
						}

						// if one of the definitions is updated/removed then the shared JS files are reloaded
						if("JS".equalsIgnoreCase(sharedAssets)){
							//clear the previously loaded JS files
							//and load all of them again
							loadAllJSFilesToCache();
						}
						LOGGER.debug("Service defination reloaded from S3 bucket.");
					}
				} else {
					LOGGER.error("Unsupported notification message received.");
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}

				/*
				 * Encoding to be set to the response object.
				 * This will be set to the character encoding specified by the request object.
				 * If no character encoding was provided in the request, default is UTF-8.
				 */
				String characterEncoding = request.getCharacterEncoding();
				LOGGER.debug("Request character encoding :" + characterEncoding);

				if(characterEncoding == null){
					characterEncoding = DEFAULT_CHARACTER_ENCODING;
				}

				LOGGER.debug("Setting the response encoding to :" + characterEncoding);
				response.setCharacterEncoding(characterEncoding);

				// pass HTTP message
				response.setStatus(HttpServletResponse.SC_OK);
				
			}catch(Throwable ex){
				// pass a empty HTTP response
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * Loads all the assets which are stored in s3 bucket
	 * @param appVersion - application Id and Version
	 */
	private static void loadAssetsForUpdatedApplication(AppVersion appVersion) {
		try {
			final String S3ConfigBucketName = CloudUtils.getS3BucketName();
			final AmazonS3 s3Client = CloudUtils.getAmazonS3Client();

			StringBuilder servicesFolderPath = new StringBuilder();
			servicesFolderPath.append(appVersion.getAppId());
			if(!"1.0".equalsIgnoreCase(appVersion.getVersion())) {
				servicesFolderPath.append("/V").append(appVersion.getVersion());
			}
			servicesFolderPath.append("/").append("services").append("/");
			LOGGER.debug("Loading assets for application Id : " + appVersion.getAppId() + ", version : " + appVersion.getVersion());

			updateScraperCache(appVersion, S3ConfigBucketName, s3Client, servicesFolderPath.toString());
			updateSAPMetadata(appVersion, S3ConfigBucketName, s3Client, servicesFolderPath.toString());
		} catch (Exception e) {
			LOGGER.error("Error while loading assets for updated applications ", e);
		}

	}

	/**
	 * Loads all the JavaScript files which are stored in s3 bucket
	 */
	private static void loadAllJSFilesToCache() {
		try{
			LOGGER.info("Loading all JS files into cache");
			final String S3ConfigBucketName = CloudUtils.getS3BucketName();
			final AmazonS3 s3Client = CloudUtils.getAmazonS3Client();

			StringBuilder jsFolderPath = new StringBuilder();
			jsFolderPath.append("JAVASCRIPT_FOLDER").append("/");

			JavaScriptExecutor.getInstance().clearJavaScriptFiles();
			for (final S3ObjectSummary summary : S3Objects.withPrefix(s3Client, S3ConfigBucketName, jsFolderPath.toString())) {
				final String fileName = summary.getKey();
				try{
					LOGGER.debug("Found JS file, loading into JavaScriptExecutor " + fileName);
					final S3Object s3Object = s3Client.getObject(S3ConfigBucketName, fileName);

					if (s3Object != null) {
						String fileNameWithoutPath = AssetUtil.removePathFromS3FileName(fileName);
						LOGGER.debug("JS asset name to be placed in cache : " + fileNameWithoutPath);
						JavaScriptExecutor.getInstance().loadJavaScriptFile(fileNameWithoutPath, IOUtils.toString(s3Object.getObjectContent()));
					}
				}catch(Exception e){
					LOGGER.error("Error while loading JS file ", e);
				}
			}
		}catch(Exception e){
			LOGGER.error("Error while loading JS file",e);
		}
	}

	/**
	 * Updates scraper assets in cache
	 * @param appVersion - application Id and Version
	 * @param S3ConfigBucketName - s3 bucket name
	 * @param s3Client - amazon s3 client
	 * @param folderPath - path to services folder for an application
	 */
	private static void updateScraperCache(AppVersion appVersion, String S3ConfigBucketName, AmazonS3 s3Client, String folderPath) {

		StringBuilder connectorFolderPath = new StringBuilder(folderPath);
		connectorFolderPath.append("webconnector").append("/");
		loadScraperFileFromS3(appVersion, S3ConfigBucketName, s3Client, connectorFolderPath.toString());

		// update the instruction files to the cache
		StringBuilder scrapperFolderPath = new StringBuilder(folderPath);
		scrapperFolderPath.append(AssetManagerFactory.AssetType.SCRAPPER.getType()).append("/");
		loadScraperFileFromS3(appVersion, S3ConfigBucketName, s3Client, scrapperFolderPath.toString());

	}

	/**
	 * Loads scrapper file into cache
	 * @param appVersion - application Id and version
	 * @param S3ConfigBucketName - s3 bucket name
	 * @param s3Client - amazon s3 client
	 * @param scrapperFolderPath - path to scrapper folder
	 */
	public static void loadScraperFileFromS3(AppVersion appVersion, String S3ConfigBucketName, AmazonS3 s3Client, String scrapperFolderPath) {
		for (final S3ObjectSummary summary : S3Objects.withPrefix(s3Client, S3ConfigBucketName, scrapperFolderPath)) {
			final String fileName = summary.getKey();
			try {

				LOGGER.debug("Found Scrapper file, loading into cache " + fileName);
				final S3Object s3Object = s3Client.getObject(S3ConfigBucketName, fileName);

				if (s3Object != null) {
					String fileNameWithoutPath = AssetUtil.removePathFromS3FileName(fileName);
					LOGGER.debug("Scraper asset name to be placed in cache : " + fileNameWithoutPath);

					/* Set scraper to Application Metadata */
					ApplicationMetadata appMetadata = ApplicationHelper.getAppMetadata(appVersion);
					String assetType = AssetManagerFactory.AssetType.SCRAPPER.name();
					Object existingAssets = appMetadata.getAssetMap().get(assetType);
					Map<String, Object> assetNameValueMap = existingAssets instanceof Map ? (Map<String, Object>) existingAssets : new HashMap<String, Object>();
					assetNameValueMap.put(fileNameWithoutPath, IOUtils.toString(s3Object.getObjectContent()));
					appMetadata.getAssetMap().put(assetType,assetNameValueMap);
				}
			} catch (Exception e) {
				LOGGER.error("Error loading scrapper file into cache", e);
			}
		}
	}

	/**
	 * Gets SAP assets properties from s3 bucket
	 * 
	 * @param appVersion - application Id and version
	 * @param S3ConfigBucketName - s3 bucket name
	 * @param s3Client - amazon s3 client
	 * @param folderPath - path to services folder for an application
	 */
	private static void updateSAPMetadata(AppVersion appVersion, String S3ConfigBucketName, AmazonS3 s3Client, String folderPath) {
		StringBuilder sapJcoFolderPath = new StringBuilder(folderPath);
		sapJcoFolderPath.append(AssetManagerFactory.AssetType.SAPJCO.getType()).append("/");

		for (final S3ObjectSummary summary : S3Objects.withPrefix(s3Client, S3ConfigBucketName, sapJcoFolderPath.toString())) {
			final String fileName = summary.getKey();
			try {
				LOGGER.debug("Found SAPJco file, loading into cache " + fileName);
				// get the sapjco properties from s3
				final S3Object s3Object = s3Client.getObject(S3ConfigBucketName, fileName);

				if (s3Object != null) {
					String fileNameWithoutPath = AssetUtil.removePathFromS3FileName(fileName);

					LOGGER.debug("SAP asset name to be placed in cache : " + fileNameWithoutPath);

					Properties properties = PropertiesHelper.loadQuietlyAndCloseStream(s3Object.getObjectContent());
					ApplicationMetadata appMetadata = ApplicationHelper.getAppMetadata(appVersion);

					String assetType = AssetManagerFactory.AssetType.SAPJCO.name();
					Object existingAssets = appMetadata.getAssetMap().get(assetType);
					Map<String, Object> assetNameValueMap = existingAssets instanceof Map ? (Map<String, Object>) existingAssets : new HashMap<String, Object>();
					assetNameValueMap.put(fileNameWithoutPath, properties);
					appMetadata.getAssetMap().put(assetType,assetNameValueMap);
				}
			} catch (Exception e) {
				LOGGER.error("Error loading SAPJco file into cache", e);
			}
		}
	}

	public static void loadAssetsForAllApplicationsAtStartup(Set<AppVersion> appVersions) {
		LOGGER.info("Loading all assets at starup in cloud");
		for(AppVersion appVersion : appVersions) {
			loadAssetsForUpdatedApplication(appVersion);
		}
		loadAllJSFilesToCache();
	}
	
}
