package com.solvavo.middleware.timer;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetManagerFactory;
import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlwareClassloader;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.service.DbTimerCacheUpdateServiceImpl;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.utilities.DBUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *This class has static methods used to Jar reloading,Copy Jar to file system,loads services from database<br>
 *to Application Cache.
 *
 */
public final class TimerHelper {

	private static TimerCacheUpdateService timerCacheUpdateService;
	private static final Logger LOGGER = Logger.getLogger(TimerHelper.class);

	/**
	 * This method is used to remove deleted Jars and reloads updating Jars<br>
	 * if any Deletion or creation occur in database after the last reloaded timestamp
	 * 
	 * @param jarsAlreadyLoadeIncache
	 *            Ids of Jars which are previously loaded to file system
	 * @param lastReloadedTime
	 *            last Date when any nsJar has been loaded to middleware
	 *            filesystem
	 */
	public static TimerDataObject reloadUpdatedJarsAndRemoveDeletedJars(
			List<String> jarsAlreadyLoadeIncache,
			Timestamp lastReloadedTime) throws IOException, SQLException, MiddlewareException {
		MiddlwareClassloader classLoader = MiddlewareClassloaderFactory
				.getClassLoader();
		// A null timestamp asks for every jar id, while a timestamp asks only for jars changed
		// after it.
		TimerDataObject allJarsData = getTimerCacheUpdateService().getAllJarIds(
				null);
		List<String> totalJarInDb = allJarsData.getJarIdsList();
		TimerDataObject updatejars = getTimerCacheUpdateService().getAllJarIds(
				lastReloadedTime);
		List<String> updatedjars = updatejars.getJarIdsList();
		// Any jar changed since the last reload triggers a full reload, not an incremental one.
		if (updatedjars != null && !updatedjars.isEmpty()) {
			return reloadAllJarsFromDb(classLoader, totalJarInDb);
		} else {
			// check for removed jars and reload remaining Jars
			if (jarsAlreadyLoadeIncache != null && totalJarInDb != null) {
				// Mutates the caller's list: after this it holds only ids loaded before but now
				// gone from the database.
				jarsAlreadyLoadeIncache.removeAll(totalJarInDb);
				// A deletion also forces a full reload, because the class loader is rebuilt from
				// the database contents.
				if (!jarsAlreadyLoadeIncache.isEmpty()) {
					return reloadAllJarsFromDb(classLoader,
							totalJarInDb);
				}
			}
		}
		return null;
	}

	/**
	 * Order matters: refresh the loader, write all jars to its default location, then load them.
	 */
	private static TimerDataObject reloadAllJarsFromDb(
			MiddlwareClassloader classLoader, List<String> jarIdsInDb)
			throws SQLException, IOException, MiddlewareException {
		classLoader.refresh();
		Timestamp lastUpdatedTime = getTimerCacheUpdateService()
				.copyJarsToFileSystem(null,
						classLoader.getDefaultJarLocation());
		classLoader.load();
		return new TimerDataObject(jarIdsInDb, null, lastUpdatedTime);
	}
	
	/**
	 * Loads services changed after the timestamp into the cache, then evicts deleted ones; the
	 * result carries every service now in the database.
	 */
	public static TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(List<AppVersion> existingServiceIds,Timestamp servicesLastUpdatedTimeStamp) throws Exception{
		Timestamp lastUpdatedTime = getTimerCacheUpdateService().putApplicationsTocachebyGivenTime(servicesLastUpdatedTimeStamp);
		TimerDataObject totalServicesinDb = getTimerCacheUpdateService().getAllServiceIds();
		lastUpdatedTime = removeDeletedServicesAfterLastUpdatedTime(lastUpdatedTime,totalServicesinDb,existingServiceIds);
		return new TimerDataObject(null, totalServicesinDb.getServicesList(), lastUpdatedTime);
	}
	
	/**
	 * Mutates existingServices down to services no longer in the database; those get their
	 * adapters destroyed and leave the cache.
	 */
	private static Timestamp removeDeletedServicesAfterLastUpdatedTime(
			Timestamp lastUpdatedTime, TimerDataObject totalServicesinDb,
			List<AppVersion> existingServices) throws IOException {
		List<AppVersion> totalServicesInDb = totalServicesinDb.getServicesList();
		IKonyCache cache = KonyAppFactory.getKonyCacheInstance();
		if (existingServices != null && totalServicesInDb != null) {
			existingServices.removeAll(totalServicesInDb);
			if (!existingServices.isEmpty()) {
				for(AppVersion appVersion : existingServices){
					if(appVersion != null){
						DataAdapterUtil.destroyAdapterIfExists(appVersion);
						cache.remove(appVersion);
					}
				}
				// A deletion moves the returned time to the date of the full service query instead
				// of the load time.
				lastUpdatedTime = totalServicesinDb.getDate();
			}
		}
		return lastUpdatedTime;
	}

	

	/**
	 * Method to decompress given blob data and convert into Application Object
	 * and put into CACHE
	 * 
	 * @param compressedBlob
	 * @param contentType
	 * @param version
	 * @throws SQLException
	 * @throws AppRegistryException
	 */
	public static void decompressAndPutApplicationToCache(Blob compressedBlob,String contentType,String version)
			throws SQLException, AppRegistryException {
		// Throws SQLException if the blob cannot be read or decompressed, before any stream is
		// opened.
		byte[] decompress = DBUtils.decompress(compressedBlob,contentType);
		InputStream inputStream = null;
        try{
		inputStream = new ByteArrayInputStream(decompress);
		IKonyCache cache = KonyAppFactory.getKonyCacheInstance();
		Object manager = EnvironmentFactory.getEnvironment()
				.getRegistryManager();
		// If the registry manager is not an IRegistryManager, nothing is cached and no error is
		// raised.
		if (manager instanceof IRegistryManager) {
			IRegistryManager registryManager = (IRegistryManager) manager;
			Application application = registryManager
					.buildApplication(inputStream);
			// A null or blank version is stored under "1.0".
			if(!StringUtils.isNotBlank(version)){
				version = "1.0";
			}
			AppVersion appIdVersion = new AppVersion(application.getId(),version );
			cache.put(appIdVersion, application);
		}
		}finally{
			Closer.closeQuietly(inputStream);
		}
	}

	/**
	 * This method is used to copy the Jar from database to file system i.e., Server
	 * file system.
	 * 
	 * @param jarsFilePath
	 *            path at which Jar wants to be copied
	 * @param jarBlob
	 *            Jar data present in database in BLOB format
	 * @param jarName
	 * @throws SQLException
	 * @throws IOException
	 */
	public static void copyJarsToFilesystem(String jarsFilePath, Blob jarBlob,
			String jarName) throws SQLException, IOException {
		LOGGER.debug("Copying jar to file system from blob data.");
		InputStream inputStream = null;
		FileOutputStream fos = null;
		try {
			inputStream = jarBlob.getBinaryStream();
			// Both the folder and the name are checked before the output file is opened, so a
			// rejected path leaves no file behind.
			if (!MiddlewareUtils.isDirPathValid(jarsFilePath)) {
				LOGGER.error("Invalid jars file path " + jarsFilePath);
				throw new IOException(
						"Path manipulation - folder path contains malicious text "
								+ jarsFilePath);
			}
			if (!MiddlewareUtils.isFilePathValid(jarName)) {
				LOGGER.error("Invalid file name " + jarName);
				throw new IOException(
						"Path manipulation - file name contains malicious text "
								+ jarName);
			}
			// The path is joined by plain concatenation, so jarsFilePath has to end with a
			// separator.
			fos = new FileOutputStream(jarsFilePath + jarName);
			// Overwrites any existing file of that name.
			IOUtils.copy(inputStream, fos);
		} finally {
			Closer.closeQuietly(inputStream);
			Closer.closeQuietly(fos);
		}
	}

	/**
	 * This method gets the TimerCacheUpdateService instance
	 * 
	 * @return
	 */
	public static TimerCacheUpdateService getTimerCacheUpdateService() {
		// Lazily creates the database-backed service unless one was set earlier; not synchronized.
		if (timerCacheUpdateService == null) {
			timerCacheUpdateService = new DbTimerCacheUpdateServiceImpl();
		}
		return timerCacheUpdateService;
	}

	/**
	 * This method can be used to override the default
	 * TimerCacheUpdateService implementation
	 * 
	 * @param timerCacheUpdateService
	 */
	public static void setTimerCacheUpdateService(
			TimerCacheUpdateService timerCacheUpdateService) {
		TimerHelper.timerCacheUpdateService = timerCacheUpdateService;
	}

	/**
	 * This method is used to reload updated assets and, if assets were removed
	 * from the database, clear the AssetCache and reload all shared assets
	 * 
	 */
	public static TimerDataObject reloadUpdatedAssetsAndRemoveDeletedAssets(
			List<String> assetsAlreadyLoadeIncache, Timestamp lastReloadedTime)
			throws Exception, FileNotFoundException, IOException, MiddlewareException {
		TimerDataObject allAssetsData = getTimerCacheUpdateService()
				.getAllAssetIds(null);
		List<String> totalAssetInDb = allAssetsData.getAssetIdsList();
		TimerDataObject updateAssets = getTimerCacheUpdateService()
				.getAllAssetIds(lastReloadedTime);
		List<String> updatedAssets = updateAssets.getAssetIdsList();
		TimerDataObject timerDataObject = null;
		if (updatedAssets != null && !updatedAssets.isEmpty()) {
			// Unlike jars, the changed-asset load receives lastReloadedTime rather than reloading
			// everything.
			timerDataObject = reloadAllAssetsFromDb(totalAssetInDb, lastReloadedTime);
		}
		// check for removed assets and reload the shared assets
		if (assetsAlreadyLoadeIncache != null && totalAssetInDb != null) {
			// Mutates the caller's list to the ids that were deleted from the database.
			assetsAlreadyLoadeIncache.removeAll(totalAssetInDb);
			if (!assetsAlreadyLoadeIncache.isEmpty()) {
				// After a deletion every shared asset type is cleared and fully reloaded, not only
				// the types that lost assets.
				for (AssetManagerFactory.AssetType assetType : AssetManagerFactory.AssetType.values()) {
					if (assetType.isShared()) {
						AssetManagerFactory.getAssetManager(assetType.getType())
								.clearAssetCache();
						getTimerCacheUpdateService().loadAllAssetsFromDatabaseByAssetType(
								assetType.getType());
					}
				}
				if (timerDataObject == null) {
					timerDataObject = new TimerDataObject(null, null, totalAssetInDb, allAssetsData.getDate());
				}
			}
		}
		return timerDataObject;
	}

	private static TimerDataObject reloadAllAssetsFromDb(
			List<String> assetIdsInDb, Timestamp lastReloadedTime) throws Exception, MiddlewareException {
		Timestamp lastUpdatedTime = getTimerCacheUpdateService()
				.loadAllAssetsFromDatabase(lastReloadedTime);
		return new TimerDataObject(null, null, assetIdsInDb, lastUpdatedTime);
	}

	/**
	 * This Method decompress contents and loads the asset using Asset Manager
	 * 
	 * @param assetsContentsInBlob
	 * @param assetName
	 * @param assetType
	 * @param appIdVersion
	 * @param contentType 
	 * @throws SQLException 
	 */
	public static void loadAssetByContentAndName(Blob assetsContentsInBlob,
			String assetName, String assetType, AppVersion appIdVersion, String contentType) throws SQLException {
		// Throws SQLException if the blob cannot be read or decompressed, before the asset manager
		// is called.
		byte[] assetData = DBUtils.decompress(assetsContentsInBlob,contentType);
		AssetManagerFactory.getAssetManager(assetType).loadAsset(assetName,
				appIdVersion, assetData);

	}
	
	
	/**
	 * Method to reload updated application configuration.
	 * 
	 * @param lastReloadedTime
	 * @return
	 * @throws Exception
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws MiddlewareException
	 */
	public static Timestamp reloadUpdatedAppConfiguraion(Timestamp lastReloadedTime)
			throws Exception, FileNotFoundException, IOException, MiddlewareException {
		return getTimerCacheUpdateService().loadAllAppConfigFromDatabase(
				lastReloadedTime);
	}

	/***
	 * private Constructor, the class only has static methods
	 */
	private TimerHelper() {
	}

}
