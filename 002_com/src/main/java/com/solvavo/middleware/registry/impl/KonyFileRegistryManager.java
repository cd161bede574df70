/*
 * Keeps the application registry as one XML file per application in the configured registry
 * directory. Adding and deleting an application first call moveToTempFolder, which copies any
 * existing file into a backup subfolder under a millisecond-stamped name. Reads resolve the
 * directory through getAppRegistryDir, validate the id and pass the open file stream to the
 * inherited buildApplication(InputStream). The two listing methods scan the directory with
 * XMLFilter and load each file by its full listed name. Version arguments are reduced to the app
 * id, and every listed application is keyed as version "1.0".
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A registry manager class for file based registry
 */
public class KonyFileRegistryManager extends KonyAbstractRegistryManager {
	
	private static final Logger LOGGER = LogManager.getLogger(KonyFileRegistryManager.class);

	@Override
	public void addApplication(String appId, byte[] appendBuf)
			throws Exception {
		FileOutputStream fos = null;
		
		String filePath = getAppRegistryDir() + "/" + appId + ".xml";
		LOGGER.debug("Application File: {}", filePath);

		try {
			// The id is checked before any folder is created or file written; a rejected id raises
			// APP_REG_ERROR_LOADING_SERVICE_DEF even though this is an add.
			if (!MiddlewareUtils.isFilePathValid(appId)) {
				throw new AppRegistryException(Opstatus.APP_REG_ERROR_LOADING_SERVICE_DEF);
			}
			createParentFoldersIfNotExist(filePath);
			File appFile = new File(filePath);
			// The backup copy must happen before the FileOutputStream opens, because opening
			// without append empties the existing file; a failed copy is only logged and the write
			// still proceeds.
			moveToTempFolder(appId, appFile);
			fos = new FileOutputStream(appFile  );
			fos.write(appendBuf);
			fos.flush();
			LOGGER.debug("Adding Application File is successful");
		} finally {
			// Runs even when write fails, so the handle is released while the write exception
			// still reaches the caller.
			Closer.closeQuietly(fos);
		}
		
	}

	@Override
	public void createParentFoldersIfNotExist(String fileName) throws Exception {
		File file = new File(fileName);
		File parent = file.getParentFile();
		// The result of mkdirs is not checked, so a failure to create the folder shows up only
		// when the output stream is opened.
		if(!parent.exists()) {
			LOGGER.debug("Creating the Parent Folders.. {}", parent.getName());
			parent.mkdirs();
		}
		
	}

	@Override
	public Hashtable<String, String> getAllAppsFromRegistry() throws Exception {
		Hashtable<String, String> allApps = new Hashtable<String, String>();
		// A null extension makes loadApplication use each listed name unchanged, since listed
		// names already end in their extension.
		final String fileExtension = null;
		//load all applications from folder - registry
		File appFolder = new File(getAppRegistryDir());
		String[] fileNames = null;
		// File.list returns null when the directory cannot be read or is not a directory; an empty
		// array means no file matched.
		fileNames = appFolder.list(new XMLFilter());

		if (fileNames != null) {
			for (int i = 0; i < fileNames.length; i++) {
				if (StringUtils.isNotBlank(fileNames[i])) {
					//build app
					Application application = loadApplication(fileNames[i],
							fileExtension);
					if (application != null) {
						// Entries are keyed by the id inside the XML, not by the file name, so two
						// files declaring the same id leave only the one loaded later.
						allApps.put(application.getId(), application.getName());
						LOGGER.debug("Application ID:{} Name:{}", application.getId(), application.getName());
					}
				}
			}
		} else {
			LOGGER.debug("There are no Apps in the registry");
		}
		return allApps;
	}
	
	/**
	 * Method returns the configured app registry folder path
	 * @return Registry folder path with '/' as separator
	 * @throws AppRegistryException if the path is invalid or does not exist
	 */
	private String getAppRegistryDir() throws AppRegistryException {
		String appRegistryDir = ConfigPathUtil.getAppRegistryDirPath();
		LOGGER.debug("Application Registry Directory is {}", appRegistryDir);
		// The path format is validated before existence is checked, so a malformed path reports a
		// loading error rather than a missing registry.
		if (!MiddlewareUtils.isDirPathValid(appRegistryDir)) {
			throw new AppRegistryException(Opstatus.APP_REG_ERROR_LOADING_SERVICE_DEF);
		}
		File file = new File(appRegistryDir);
		if (!file.exists()) {
			throw new AppRegistryException(Opstatus.APP_REG_DOES_NOT_EXIST);
		}
		// For example "C:\reg\apps" becomes "C:/reg/apps", matching the "/" that callers append.
		return appRegistryDir.replace("\\", "/"); // normalise separators to '/'
	}

	@Override
	public Application buildApplication(String appId)
			throws AppRegistryException {
		return loadApplication(appId, ".xml");
	}
	
	/**
	 * Method loads application from the file system
	 * @param appId file name of the application to be loaded
	 * @param fileExtension optional extension appended to the file name
	 * @return loaded application, or null if the file does not exist
	 * @throws AppRegistryException 
	 */
	private Application loadApplication(String appId, final String fileExtension)
			throws AppRegistryException {
		Application app = null;
		FileInputStream fis = null;
		String filePath = getAppRegistryDir() + "/" + appId;
		// For example buildApplication("shop") passes ".xml" and reads <dir>/shop.xml, while the
		// listing methods pass null and read "shop.xml" as listed.
		if (StringUtils.isNotBlank(fileExtension)) {
			filePath = filePath + fileExtension;
		}
		try {
			if (!MiddlewareUtils.isFilePathValid(appId)) {
				throw new AppRegistryException(Opstatus.APP_REG_ERROR_LOADING_SERVICE_DEF);
			}
			File appFile = new File(filePath);
			// A missing path or a directory of that name gives null instead of an error.
			if (appFile.exists() && appFile.isFile()) {
				fis = new FileInputStream(appFile);
				app = buildApplication(fis);
			}
		} catch (IOException e) {
			throw new AppRegistryException(e,500,Opstatus.APP_REG_ERROR_LOADING_SERVICE_DEF);
		} finally {
			Closer.closeQuietly(fis);
		}
		return app;
	}
	
	/**
	 * To take the back up of the application file
	 * The backup is written to
	 * <registryDir>/backup/appId_time.xml
	 * @param appId
	 * @param appFile
	 * @throws AppRegistryException
	 */
	public void moveToTempFolder(String appId, File appFile) throws AppRegistryException {
		String rootPath = getAppRegistryDir();
		// With no existing file there is nothing to preserve, so no backup folder is created.
		if (appFile.exists()) {
			File backUpFolder = new File(rootPath, "backup");
			boolean success = backUpFolder.exists();
			if (!success) {
				success = backUpFolder.mkdirs();
			}
			if (success) {
				StringBuffer pathName = new StringBuffer();
				// For example appId "shop" at 1234 milliseconds gives backup/shop_1234.xml, so
				// repeated backups of the same app do not overwrite each other.
				pathName.append(backUpFolder.getAbsolutePath()).append("/").append(appId).append("_")
				.append(System.currentTimeMillis()).append(".xml");
				String destPathName = pathName.toString();
				LOGGER.debug("Back up file name {}", destPathName);
				File destFile = new File(destPathName);
				try {
					FileUtils.copyFile(appFile, destFile);
				} catch (IOException e) {
					LOGGER.error("Back up file is unsuccessful ", e);
				}
				// The copy's existence is checked afterwards, but a missing copy is only logged
				// and the caller continues as if backed up.
				boolean isRenameSuccess = destFile.exists();
				if (!isRenameSuccess) {
					LOGGER.debug("Back up file is unsuccessful ");
				}
			}
		}
	}


	@Override
	public boolean deleteApplication(String appId) throws Exception {
		boolean status = false;
		String filePath = getAppRegistryDir() + "/" + appId + ".xml";
		LOGGER.debug("Application File: {}", filePath);
		// Validation comes before the backup and delete, so a rejected id leaves the registry
		// untouched.
		if (!MiddlewareUtils.isFilePathValid(appId)) {
			throw new AppRegistryException(Opstatus.APP_REG_ERROR_LOADING_SERVICE_DEF);
		}
		File appFile = new File(filePath);
		moveToTempFolder(appId, appFile);
		// If deleteQuietly fails, the status is true only when the file no longer exists, so true
		// means the file is not there.
		status = FileUtils.deleteQuietly(appFile);
		if (!status) {
			status = !appFile.exists();
		}
		LOGGER.debug("file deletion status is {}", status);
		LOGGER.debug("Deletion of {} is successful", filePath);
		return status;

	}
	
	
	@Override
	public void storeProps(String fileName, String filePath) throws AppRegistryException {
	    LOGGER.debug("storeProps method executing");
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	      in = new FileInputStream(filePath);
	      // Copies the source into the registry directory under fileName, replacing any file of
	      // that name without a backup; a missing source or an unwritable target becomes
	      // APP_REG_ADD_PROPS_FAILED.
	      out = new FileOutputStream(getAppRegistryDir() + "/"+ fileName);
	      IOUtils.copyLarge(in, out);
	    } catch (IOException ex) {
	      throw new AppRegistryException(ex,Opstatus.APP_REG_ADD_PROPS_FAILED);
	    } finally {
	      Closer.closeQuietly(in);
	      Closer.closeQuietly(out);
	    }
	}

	@Override
	public Map<AppVersion, Application> getApplicationsFromRegistry()
			throws Exception {
	    Map<AppVersion, Application> allApps = new HashMap<AppVersion, Application>();
		final String fileExtension = null;
		//load all applications from folder - registry
		File appFolder = new File(getAppRegistryDir());
		String[] fileNames = null;
		fileNames = appFolder.list(new XMLFilter());

		if (fileNames != null) {
			for (int i = 0; i < fileNames.length; i++) {
				if (StringUtils.isNotBlank(fileNames[i])) {
					//build app
					Application application = loadApplication(fileNames[i],
							fileExtension);
					if (application != null) {
						// Every application gets the fixed version "1.0", so files declaring the
						// same id collapse into one entry, the later one winning.
						allApps.put(new AppVersion(application.getId(),"1.0"), application);
						LOGGER.debug("Application ID:{} Name: {}", application.getId(), application.getName());
					}
				}
			}
		} else {
			LOGGER.debug("There are no Apps in the registry");
		}
		return allApps;	
		}


	@Override
	public Application buildApplication(AppVersion appVersion)
			throws AppRegistryException {
		// Only the app id is used, so every version of an application resolves to the same file.
		return loadApplication(appVersion.getAppId(), ".xml");
	}


	@Override
	public List<AppVersion> getAppVersions(String appId) throws AppRegistryException {
		LOGGER.debug("Not supported implimentation");
		// The one-file-per-app layout keeps no versions, so this always throws
		// APP_REG_NO_IMPLEMENTATION.
		throw new AppRegistryException(Opstatus.APP_REG_NO_IMPLEMENTATION);
	}
}
