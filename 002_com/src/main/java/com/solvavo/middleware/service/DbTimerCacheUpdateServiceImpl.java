/*
 * Refreshes an in-memory application cache, and the jar directory of the middleware classloader,
 * from the admin database, and is meant to be called again and again with the last timestamp it
 * returned. putApplicationsTocachebyGivenTime reads deployed or loading applications changed after
 * a time, rebuilds each, then loads its assets and runtime configuration and records the app's
 * diff rows. reloadUpdateServicesAndRemoveDeletedServices then lists the services present up to
 * the new time and evicts cached ones that have gone. Jar methods compare jar ids and, on any
 * change, refresh the classloader, copy jars to disk and load them. Each query method opens its
 * own connection from the admin data source and closes everything in a finally block; the
 * timestamps returned are the updated_date of the last row read in ascending order.
 */
package com.solvavo.middleware.service;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.jsonpath.JsonUtil;
import com.solvavo.middleware.asset.AssetManagerFactory;
import com.solvavo.middleware.asset.AssetManagerFactory.AssetType;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlwareClassloader;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterTask;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.AbstractEnvironment;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.timer.TimerDataObject;
import com.solvavo.middleware.utilities.DBUtils;
import com.solvavo.middleware.utilities.MiddlewareIOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * All loading and eviction works through the one cache given at construction; the class keeps no
 * other mutable state between calls, so progress is carried only by the timestamps and lists that
 * callers pass back in.
 */
public class DbTimerCacheUpdateServiceImpl implements TimerCacheUpdateService{ 

	private final static Logger LOGGER = Logger.getLogger(DbTimerCacheUpdateServiceImpl.class);
	private final KonyAppCache konyAppCache;

	public DbTimerCacheUpdateServiceImpl(KonyAppCache appCache)	{
		this.konyAppCache = appCache;
	}

	/**
	 * Package-private, so every query method gets its data source through this one call and a
	 * subclass in the same package can supply a different one.
	 */
	DataSource getAdminDataSource(){
		return MiddlewareDbManager.getAdminDataSource();
	}

	/**
	 * With a null time, every deployed or loading app and every diff row is read; otherwise only
	 * rows updated after it. The result is the updated_date of the last app row; if no app row
	 * matches, the input time comes back unchanged, and diff rows never move it.
	 */
	@Override
	public Timestamp putApplicationsTocachebyGivenTime(Timestamp lastReloadedTime) throws Exception{
		LOGGER.debug("Storing application in database.");
		DataSource dataSource = getAdminDataSource();
		Connection connection = null;
		PreparedStatement prepareStatement = null;
		PreparedStatement appDiffPreparedStatement = null;
		ResultSet rs = null;
		ResultSet appDiffResultSet = null;
		try {
			if (null != dataSource) {
				connection = getConnection(dataSource);
				if (null != connection) {
					String tableName = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
					String contentColName = OnPremiseMobileFabricEnvironment.APP_CONTENT;
					String type = OnPremiseMobileFabricEnvironment.APP_CONTENT_TYPE;
					String appVersionCol = OnPremiseMobileFabricEnvironment.APP_VERSION;
					String applicationId = OnPremiseMobileFabricEnvironment.APP_ID;
					String appConfigRuntimeTable=OnPremiseMobileFabricEnvironment.SERVER_APP_CONFIG;
					String configuration= OnPremiseMobileFabricEnvironment.CONFIGURATION;
					String updatedDate =OnPremiseMobileFabricEnvironment.UPDATED_DATE;
					// A left join keeps apps that have no runtime config row; their configuration
					// column is then null and is passed as null to updateApplicationConfiguration.
					StringBuilder query = new StringBuilder("select ");
					query.append("ai.").append(contentColName).append(",").append("ai.").append(type).append(",")
					.append("ai.").append(appVersionCol).append(",").append("ai.").append(applicationId).append(",")
					.append("ai.").append(updatedDate).append(",")
					.append("ac.").append(configuration)
					.append(",ai.app_id").append(" from ").append(tableName).append(" ai ")
					.append(" left join "+appConfigRuntimeTable+" ac on ac.app_id=ai.app_id")
					.append(" where ai.app_status in ('deployed','app_loading_inprogress') ");
					
					// Joins each diff row to its app info row so the diff can be keyed by
					// application id and version.
					StringBuilder appDiffQuery = new StringBuilder("select ");
					appDiffQuery.append("adi.*, ");
					appDiffQuery.append("ai.").append(OnPremiseMobileFabricEnvironment.APP_ID);
					appDiffQuery.append(", ai."+OnPremiseMobileFabricEnvironment.APP_VERSION);
					appDiffQuery.append(" from ").append(AbstractEnvironment.APP_DIFF_INFO_TABLE).append(" adi, ");
					appDiffQuery.append(OnPremiseMobileFabricEnvironment.APP_INFO_TABLE).append(" ai");
					appDiffQuery.append(" where adi.app_id=ai.app_id");
					
					// Both queries gain their single placeholder only when a time is given, so the
					// setTimestamp calls below must keep this same condition or execution fails on
					// an unbound or missing parameter.
					if(null!=lastReloadedTime){ 
						query.append("  and ai.updated_date > ? ");
						appDiffQuery.append(" and adi.updated_date > ? ");
					}
					// Ascending order makes the last row the newest, which is what the overwrite
					// of lastReloadedTime inside the loop depends on to yield the high-water mark.
					query.append(" order by ai.updated_date asc"); //Add order by updated date
					appDiffQuery.append(" order by adi.updated_date asc");
					prepareStatement = connection.prepareStatement(query.toString());
					appDiffPreparedStatement = connection.prepareStatement(appDiffQuery.toString());

					if (null!=lastReloadedTime) {
						prepareStatement.setTimestamp(1, lastReloadedTime);
						appDiffPreparedStatement.setTimestamp(1, lastReloadedTime);
					}
					
					// Both result sets stay open together on the same connection while the app
					// rows are processed.
					rs = prepareStatement.executeQuery();
					appDiffResultSet = appDiffPreparedStatement.executeQuery();					
					while (rs.next()) {
						Blob app = rs.getBlob(contentColName);
						String contentType = rs.getString(type);
						String version = rs.getString(appVersionCol);
						String appName = rs.getString(applicationId);
						// Overwritten on every row, so after the loop it holds the newest app
						// updated_date; meanwhile the row's own date is also stored as that app's
						// cache timestamp.
						lastReloadedTime=rs.getTimestamp(updatedDate);
						// The numeric app_id key, distinct from the application id string, is what
						// the asset link table is joined on.
						int appInfoPk= rs.getInt("app_id");
						AppVersion appVersion = new AppVersion(appName, version);
						// An exception here leaves the loop, so apps processed earlier stay
						// cached, the diff rows are not read, and no timestamp is returned.
						decompressAndPutApplicationToCache(app, contentType, version, lastReloadedTime,appInfoPk, appVersion);
						// Runs after the app is cached because it reads the app's metadata back
						// from the cache by this version.
						updateApplicationConfiguration(appVersion, rs.getString(configuration));
					}
					
					// Each diff is stored with created_date as its from time and updated_date as
					// its to time.
					while (appDiffResultSet.next()) {
						String appId = appDiffResultSet.getString(OnPremiseMobileFabricEnvironment.APP_ID);
						String version = appDiffResultSet.getString(OnPremiseMobileFabricEnvironment.APP_VERSION);
						Blob diffObject = appDiffResultSet.getBlob(AbstractEnvironment.APP_DIFF_OBJECT);
						Timestamp fromDate = appDiffResultSet.getTimestamp(AbstractEnvironment.CREATED_DATE);
						Timestamp toDate = appDiffResultSet.getTimestamp(AbstractEnvironment.UPDATED_DATE);
						konyAppCache.putAppDiffResult(new AppVersion(appId, version), fromDate, diffObject, toDate);
					}
				}
			}
		}

		finally {
			// Runs on success and on failure, so both result sets, both statements and the
			// connection are released even when building an app throws.
			Closer.closeAllQuietly(rs,prepareStatement,appDiffResultSet,appDiffPreparedStatement, connection);
		}
		return lastReloadedTime;
	}
	
	/**
	 * Fetches every asset linked to the numeric app key and hands each to the asset manager for
	 * its type, under the given version. It opens its own connection while the caller still holds
	 * its connection and result sets, so each app being loaded uses two connections at once.
	 */
	private void loadAssetsByAppInfoPk(AppVersion appVersion, int appInfoPk) throws SQLException{

		DataSource dataSource = getAdminDataSource();
		Connection connection = null;
		PreparedStatement prepareStatement = null;
		ResultSet resultSet=null;
		try {
			if (null != dataSource) {
				connection = getConnection(dataSource);
				if (null != connection) {
					String assetInfoTable = OnPremiseMobileFabricEnvironment.ASSET_INFO_TABLE;
					String app_asset_info= OnPremiseMobileFabricEnvironment.APP_ASSET_INFO;
					String assetContent = OnPremiseMobileFabricEnvironment.ASSET_CONTENT;
					String assetNameInDb= OnPremiseMobileFabricEnvironment.ASSET_NAME;
					String assetTypeInDb= OnPremiseMobileFabricEnvironment.ASSET_TYPE;
					String contentTypeInDb= OnPremiseMobileFabricEnvironment.APP_CONTENT_TYPE;
					StringBuilder query = new StringBuilder("select ");
					query.append("asi."+contentTypeInDb).append(",");
					query.append("asi."+assetContent).append(",").append("asi."+assetNameInDb).append(",").append("asi."+assetTypeInDb).append(" from ").append(assetInfoTable).append(" asi ")
					.append(" inner join ").append(app_asset_info).append(" aai on asi.asset_id = aai.asset_id ")
					.append(" where aai.app_id =  ? ");
					prepareStatement = connection.prepareStatement(query.toString());
					prepareStatement.setInt(1, appInfoPk);
					resultSet = prepareStatement.executeQuery();
					while (resultSet.next()) {
						Blob assetBlob = resultSet.getBlob(OnPremiseMobileFabricEnvironment.ASSET_CONTENT);
						String assetName = resultSet.getString(assetNameInDb);
						String assetType = resultSet.getString(assetTypeInDb);
						String contentType = resultSet.getString(contentTypeInDb);
						loadAssetByContentAndName(assetBlob, assetName, assetType, appVersion, contentType);
					}
				}
			}
		}
		finally {
			Closer.closeAllQuietly(resultSet,prepareStatement, connection);
		}

	}

	/**
	 * Decompresses the stored blob, builds the application, caches it with its timestamp and loads
	 * its assets. On any failure the entries seen before the call are put back under the row's
	 * version and the exception is rethrown; on success the built version is added to the data
	 * adapter cache's updated-or-created set.
	 */
	public void decompressAndPutApplicationToCache(Blob blob, String contentType, String version, Timestamp timestamp,int appInfoPk,AppVersion appVersion)
			throws Exception {
		byte[] dst = DBUtils.decompress(blob, contentType);
		InputStream inputStream = null;
		// Captured before any cache write so the catch block can restore the earlier state; each
		// value is null when the version was not cached before.
		Application previousApplication = (Application) konyAppCache.get(appVersion);
		ApplicationMetadata previousAppMetadata = konyAppCache.getAppMetadata(appVersion);
		Timestamp previousTimeStamp = konyAppCache.getTimestamp(appVersion);
		
		try {
			inputStream = new ByteArrayInputStream(dst);
			Application application = ApplicationHelper.buildApplication(inputStream);
			ApplicationMetadata applicationMetadata = ApplicationHelper.prepareAppMetadata(application, konyAppCache);
			// The cache key comes from the parsed application's metadata, not from the application
			// id and version read from the database row.
			AppVersion applicationVersion = applicationMetadata.getApplicationVersion();
			AppVersion appIdVersion = applicationVersion;
			konyAppCache.put(appIdVersion, application);
			konyAppCache.putTimestamp(appIdVersion, timestamp);
			// Assets are loaded only after the application is in the cache; a failure here still
			// reaches the catch block, which restores the earlier entries.
			loadAssetsByAppInfoPk(applicationVersion, appInfoPk);
			konyAppCache.getDataAdapterCache().getUpdatedOrCreatedServices().add(applicationVersion);

		}catch(Exception ex){
			LOGGER.error("exception occured while putting into cache",ex);
			// Restores under the row's version, which is the key the snapshot was taken with.
			konyAppCache.addAppMetadata(appVersion, previousAppMetadata);
			konyAppCache.put(appVersion, previousApplication);
			konyAppCache.putTimestamp(appVersion, previousTimeStamp);
			throw ex;
		}finally {
			Closer.closeQuietly(inputStream);
		}
	}

	/**
	 * Two id queries are made: all jars, and jars updated after the time. Any update triggers a
	 * full reload. With none, ids still in the database are removed from the cached list; anything
	 * left was deleted from the database, which also triggers a reload. Example: cached 1, 2, 3,
	 * database 1, 2, nothing updated, leftover 3, so a reload. Otherwise the classloader is left
	 * untouched.
	 */
	@Override
	public TimerDataObject reloadUpdatedJarsAndRemoveDeletedJars(List<String> jarsAlreadyLoadeIncache,
			Timestamp lastReloadedTime) throws IOException, SQLException, MiddlewareException {
		MiddlwareClassloader classLoader = MiddlewareClassloaderFactory.getClassLoader();
		TimerDataObject allJarsData = getAllJarIds(null);
		List<String> totalJarInDb=allJarsData.getJarIdsList();
		TimerDataObject updatejars = getAllJarIds(lastReloadedTime);
		List<String> updatedjars = updatejars.getJarIdsList();
		if (null== updatedjars ||updatedjars.isEmpty() ) {
			if((null!=jarsAlreadyLoadeIncache)&&(null!=totalJarInDb))	{
				// Mutates the caller's list in place, so afterwards it holds only the ids that are
				// gone from the database.
				jarsAlreadyLoadeIncache.removeAll(totalJarInDb);
				if(!jarsAlreadyLoadeIncache.isEmpty()){
					return reloadAllJarsFromDb(classLoader,totalJarInDb);
				}
			}
			// Carries the newest updated_date across all jars, since getAllJarIds with null reads
			// every row in ascending order.
			return allJarsData;
		}else {
			return reloadAllJarsFromDb(classLoader,totalJarInDb);
		}
}

/**
 * The classloader is refreshed, then every jar is copied (a null time means no filter), and only
 * then loaded, so the files are in place before load runs. The result pairs the full database id
 * list with the newest jar updated_date from the copy.
 */
private TimerDataObject reloadAllJarsFromDb(MiddlwareClassloader classLoader,List<String> jarIdsInDb) throws SQLException, IOException, MiddlewareException {
	classLoader.refresh();
	Timestamp lastUpdatedTime = copyJarsToFileSystem(null,classLoader.getDefaultJarLocation());
	classLoader.load();
	return new TimerDataObject(jarIdsInDb, null, lastUpdatedTime);
}

	 
	 /**
	  * Loads changed apps from the stored date, then lists every service updated at or before the
	  * new high-water mark and evicts cached services missing from that list. The returned object
	  * holds the list, the time and the asset type map, ready to pass back on the next call.
	  */
	 @Override
	 public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject existingServiceAndAssets) throws Exception{
		 
		 Timestamp servicesLastUpdatedTimeStamp=existingServiceAndAssets.getDate();
		 Timestamp lastUpdatedTime= putApplicationsTocachebyGivenTime(servicesLastUpdatedTimeStamp);
		 TimerDataObject totalServicesinDb = getAllServiceIdsBeforeGivenTimestamp(lastUpdatedTime);
		 removeDeletedServices(totalServicesinDb,existingServiceAndAssets);
		 // The jar list is null because this object tracks services only.
		 return new TimerDataObject(null,  totalServicesinDb.getServicesList(),lastUpdatedTime,totalServicesinDb.getAssetTypeMap());
	 }
	 
	 /**
	  * Services in the caller's list but not in the database are treated as deleted: each has its
	  * data adapter destroyed and is removed from the cache, and its shared asset types other than
	  * DATAADAPTER are collected. Example: a removed app with one shared type, DATAADAPTER and one
	  * unshared type adds only the first to the set.
	  */
	 private void removeDeletedServices(TimerDataObject totalServicesinDb, TimerDataObject existingServiceAndAssets) throws  SQLException  {
		List<AppVersion> existingServices = existingServiceAndAssets.getServicesList();
		Map<AppVersion, List<AssetType>> assetTypeMap = existingServiceAndAssets.getAssetTypeMap();
		// A set, so each shared type is cleared and reloaded once even when several removed apps
		// used it.
		Set<AssetType> sharedAssetSet = new HashSet<AssetType>();
		List<AppVersion> totalServicesInDb = totalServicesinDb.getServicesList();
		if ((null != existingServices) && (null != totalServicesInDb)) {
			// Mutates the caller's list and depends on AppVersion equality to match entries.
			existingServices.removeAll(totalServicesInDb);
			if (!existingServices.isEmpty()) {
				for (AppVersion appVersion : existingServices) {
					if (null != appVersion) {
						new DataAdapterTask().with(konyAppCache).destroyAdapterIfExists(appVersion);
						if (null != konyAppCache) {
							konyAppCache.remove(appVersion);							
							if (null != assetTypeMap) {
								List<AssetType> assetTypeList = assetTypeMap.get(appVersion);
								if (null != assetTypeList) {
									for (AssetType assetTypeEnum : assetTypeList) {
										if (assetTypeEnum.isShared() && !(AssetType.DATAADAPTER.equals(assetTypeEnum))) {
											sharedAssetSet.add(assetTypeEnum);
										}
									}
								}
							}
						}	
					}
				}
			}
			// Because a shared type's whole asset cache is cleared, every remaining app's assets
			// of that type are reloaded from the database; with nothing removed the set is empty
			// and this does nothing.
			for (AssetType sharedAsset : sharedAssetSet) {
				AssetManagerFactory.getAssetManager(sharedAsset.getType()).clearAssetCache();
				loadAllAssetsFromDatabaseByAssetType(sharedAsset.getType());
			}

		}
	 }
	
	Connection getConnection(DataSource dataSource) throws SQLException {
		return MiddlewareDbManager.getConnection(dataSource);
	}
	
	/**
	 * Lists deployed or loading apps with updated_date at or before the given time, and for each
	 * runs a separate asset type query on a new connection. The returned date is the last row's
	 * updated_date, or null with no rows; the whole result is null when no data source or
	 * connection is available.
	 */
	@Override
	public TimerDataObject getAllServiceIdsBeforeGivenTimestamp(Timestamp lastUpdatedTime) throws SQLException {
		DataSource dataSource = getAdminDataSource();
		List<AppVersion> serviceIdList = new ArrayList<AppVersion>();
		Map<AppVersion, List<AssetType>> assetTypeListByAppVersion = new HashMap<AppVersion, List<AssetType>>();
		Connection connection = null;
		PreparedStatement prepareStatement = null;
		ResultSet rs = null;
		Timestamp updatedDate = null;
		TimerDataObject dataObject = null;
	
		try {
			if (null != dataSource) {
				connection = getConnection(dataSource);
					if (null != connection) {
						String tableName = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
						String applicationId = OnPremiseMobileFabricEnvironment.APP_ID;
						String appVersionCol = OnPremiseMobileFabricEnvironment.APP_VERSION;
					 
						StringBuilder query = new StringBuilder("select ");
						query.append(applicationId)
						.append(", ").append(appVersionCol)
						.append(", updated_date from ").append(tableName)
						.append(" where (app_status ='deployed'").append(" or app_status ='app_loading_inprogress')").append(" and updated_date <= ? ").append(" order by updated_date asc");					 
						prepareStatement = connection.prepareStatement(query.toString());
						prepareStatement.setTimestamp(1, lastUpdatedTime);
						rs = prepareStatement.executeQuery();			
						while (rs.next()) {
							AppVersion appVersion = new AppVersion(rs.getString(applicationId), rs.getString(appVersionCol));
							// Column 3 is updated_date in the select order.
							updatedDate = rs.getTimestamp(3);
							List<AssetType> assetTypeList = getAssetTypeListByAppVersion(appVersion);
							assetTypeListByAppVersion.put(appVersion,assetTypeList);
							serviceIdList.add(appVersion);
						}
						dataObject = new TimerDataObject(null, serviceIdList, updatedDate,assetTypeListByAppVersion);
					}
				}
		}
		finally {
			Closer.closeAllQuietly(rs, prepareStatement, connection);
		}
	
		return dataObject;
	}
	
	/**
	 * Resolves the numeric app key through a subquery on application id and version, then maps
	 * each linked asset's type string through AssetType.getByType; the list is empty when the app
	 * has no assets.
	 */
	private List<AssetType> getAssetTypeListByAppVersion(AppVersion appVersion) throws  SQLException{
		List<AssetType> assetTypeList= new ArrayList<AssetType>();
		DataSource dataSource = getAdminDataSource();
		Connection connection = null;
		PreparedStatement prepareStatement = null;
		ResultSet resultSet=null;
		try {
			if (null != dataSource) {
				connection = getConnection(dataSource);
				if (null != connection) {
					String assetInfoTable = OnPremiseMobileFabricEnvironment.ASSET_INFO_TABLE;
					String app_asset_info= OnPremiseMobileFabricEnvironment.APP_ASSET_INFO;
					String assetTypeInDb= OnPremiseMobileFabricEnvironment.ASSET_TYPE;
					StringBuilder query = new StringBuilder("select ");
					query.append("asi."+assetTypeInDb).append(" from ").append(assetInfoTable).append(" asi ")
					.append(" inner join ").append(app_asset_info).append(" aai ")
					.append(" on asi.asset_id = aai.asset_id ")
					.append("where aai.app_id =  (select ai.app_id from app_info ai where ai.application_id = ? AND ai.app_version = ?) ");
					prepareStatement = connection.prepareStatement(query.toString());
					prepareStatement.setString(1, appVersion.getAppId());
					prepareStatement.setString(2, appVersion.getVersion());
					resultSet = prepareStatement.executeQuery();
					while(resultSet.next()){
						String assetType = resultSet.getString(assetTypeInDb);						
						AssetType assetTypeEnum=AssetType.getByType(assetType);
						assetTypeList.add(assetTypeEnum);
					}
				}
			}
		}
		finally {
			Closer.closeAllQuietly(resultSet, prepareStatement, connection);
		}	
		return assetTypeList;
	}


	/**
	 * With a null time every jar is read; otherwise only jars updated after it. Each blob is
	 * written under its jar name into jarsPath, and the last row's updated_date is returned, or
	 * null when no row matches.
	 */
	@Override
	public Timestamp copyJarsToFileSystem(Timestamp lastReloadedTime,String jarsPath) throws SQLException, IOException {
		
		DataSource dataSource = getAdminDataSource();
		Connection connection = null;
		PreparedStatement prepareStatement = null;
		Statement statement=null;
		ResultSet rs = null;
		Timestamp updatedDate =null;
		try {
			if (null != dataSource) {
				connection = getConnection(dataSource);
				if (null != connection) {
					statement=connection.createStatement();
					String tableName = OnPremiseMobileFabricEnvironment.JAR_INFO_TABLE;
					String jarContent = OnPremiseMobileFabricEnvironment.JAR_CONTENT;
					String jarNameInDb= OnPremiseMobileFabricEnvironment.JAR_NAME;
					StringBuilder query = new StringBuilder("select ");
					query.append(jarContent).append(",")
					.append(jarNameInDb).append(" , updated_date from ")
					.append(tableName);
					
					if(null!=lastReloadedTime){
						query.append(" where updated_date > ? ");
					}
					
					query.append(" order by updated_date asc");	
						
					// The parameterised branch needs a prepared statement to bind the time; the
					// plain Statement serves the unfiltered query.
					if(null!=lastReloadedTime){
						prepareStatement = connection.prepareStatement(query.toString());
						prepareStatement.setTimestamp(1, lastReloadedTime);
						rs = prepareStatement.executeQuery();
					}else{
						rs = statement.executeQuery(query.toString());
						}
					
					while (rs.next()) {
						Blob jarBlob = rs.getBlob(OnPremiseMobileFabricEnvironment.JAR_CONTENT);
						String jarName = rs.getString(jarNameInDb);
						updatedDate=rs.getTimestamp("updated_date");
						MiddlewareIOUtils.copyBlobToFile(jarBlob, jarsPath, jarName);
					}
				}
			}
		}
		finally {
			Closer.closeAllQuietly(rs,prepareStatement, connection,statement);
		}
		return updatedDate;	
	}
	
	

	/**
	 * Returns jar ids, as strings, for jars updated after the time, or for all jars when it is
	 * null. The date is the newest matching updated_date, or the input time when no row matches.
	 */
	@Override
	public TimerDataObject getAllJarIds(Timestamp lastReloadedTime) throws SQLException {
		DataSource dataSource = getAdminDataSource();
		List<String> jarIdList = new ArrayList<String>();
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;
		TimerDataObject dataObject = null;
		PreparedStatement prepareStatement = null;
		
		try {
			if (null != dataSource) {
				connection = getConnection(dataSource);
					if (null != connection) {
						statement = connection.createStatement();
						String tableName = OnPremiseMobileFabricEnvironment.JAR_INFO_TABLE;
						String jarId = OnPremiseMobileFabricEnvironment.JAR_ID;
						StringBuilder query = new StringBuilder("select ");
						query.append(jarId).append(", updated_date from ")
						.append(tableName);
						if(null!=lastReloadedTime){
							query.append(" where updated_date > ? ");
						}
						query.append(" order by updated_date asc");	
						
						if(null!=lastReloadedTime){
							prepareStatement = connection.prepareStatement(query.toString());
							prepareStatement.setTimestamp(1, lastReloadedTime);
							rs = prepareStatement.executeQuery();
						}else{
							rs = statement.executeQuery(query.toString());
						}
					
						while (rs.next()) {
							// Ids become strings so they compare equal with the cached id list in
							// reloadUpdatedJarsAndRemoveDeletedJars.
							jarIdList.add(String.valueOf(rs.getInt(jarId)));
							lastReloadedTime = rs.getTimestamp("updated_date");
						}
						dataObject = new TimerDataObject(jarIdList, null, lastReloadedTime);
					}
				}
		}
		finally {
			Closer.closeAllQuietly(rs, statement, connection, prepareStatement);
		}	
		return dataObject;
	}
	
	/**
	 * Loads every asset of one type across all linked apps, with no filter on app status, each
	 * under its owning application id and version. Returns the updated_date of the last row, or
	 * null when there are none.
	 */
	@Override
	public Timestamp loadAllAssetsFromDatabaseByAssetType(String assetType) throws SQLException{
		DataSource dataSource = getAdminDataSource();
		Connection connection = null;
		PreparedStatement prepareStatement = null;
		ResultSet resultSet=null;
		Timestamp updatedDate =null;
		try {
			if (null != dataSource) {
				connection = getConnection(dataSource);
				if (null != connection) {
					String assetInfoTable = OnPremiseMobileFabricEnvironment.ASSET_INFO_TABLE;
					String appInfoTable = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
					String app_asset_info= OnPremiseMobileFabricEnvironment.APP_ASSET_INFO;
					String assetContent = OnPremiseMobileFabricEnvironment.ASSET_CONTENT;
					String assetNameInDb= OnPremiseMobileFabricEnvironment.ASSET_NAME;
					String assetTypeInDb= OnPremiseMobileFabricEnvironment.ASSET_TYPE;
					String contentTypeInDb= OnPremiseMobileFabricEnvironment.APP_CONTENT_TYPE;
					String updated_date="updated_date";
					String application_id=OnPremiseMobileFabricEnvironment.APP_ID;
					String appVersion=OnPremiseMobileFabricEnvironment.APP_VERSION;
					StringBuilder query = new StringBuilder("select ");
					query.append("ai."+application_id).append(",").append("ai."+appVersion).append(",");
					query.append("asi."+contentTypeInDb).append(",");
					query.append("asi."+assetContent).append(",").append("asi."+assetNameInDb).append(",")
					.append("asi."+assetTypeInDb).append(" ,").append("asi."+updated_date)
					.append(" from ").append(app_asset_info).append(" aai").append(",")
					.append(appInfoTable).append(" ai ").append(",").append(assetInfoTable).append(" asi ");
					query.append(" where aai.app_id = ai.app_id and aai.asset_id = asi.asset_id ");
					query.append("  and asi.").append(assetTypeInDb).append(" = ? ");
					query.append(" order by updated_date asc");	

					prepareStatement = connection.prepareStatement(query.toString());
					prepareStatement.setString(1, assetType);
					resultSet = prepareStatement.executeQuery();
					while (resultSet.next()) {
						Blob assetBlob = resultSet.getBlob(OnPremiseMobileFabricEnvironment.ASSET_CONTENT);
						String assetName = resultSet.getString(assetNameInDb);
						String contentType = resultSet.getString(contentTypeInDb);
						updatedDate= resultSet.getTimestamp("updated_date");
						AppVersion appIdVersion = new AppVersion(resultSet.getString(OnPremiseMobileFabricEnvironment.APP_ID),resultSet.getString(OnPremiseMobileFabricEnvironment.APP_VERSION) );
						loadAssetByContentAndName(assetBlob, assetName, assetType, appIdVersion, contentType);
					}
				}
			}
		}
		finally {
			Closer.closeAllQuietly(resultSet,prepareStatement, connection);
		}
		return updatedDate;
	}
	

	/**
	 * The inner join limits this to apps with a config row; each matching app's configuration is
	 * replaced. Returns the newest config updated_date, or the input time when nothing matches.
	 */
	@Override
	public Timestamp loadAllAppConfigFromDatabase(Timestamp lastReloadedTime) throws SQLException{
		DataSource dataSource = getAdminDataSource();
		Connection connection = null;
		PreparedStatement prepareStatement = null;
		ResultSet resultSet=null;
		try {
			if (null != dataSource) {
				connection = getConnection(dataSource);
				if (null != connection) {
					String appInfoTable = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
					String appConfigTable= OnPremiseMobileFabricEnvironment.SERVER_APP_CONFIG;
					String configuration= OnPremiseMobileFabricEnvironment.CONFIGURATION;
					String updatedDate=OnPremiseMobileFabricEnvironment.UPDATED_DATE;
					String applicationId=OnPremiseMobileFabricEnvironment.APP_ID;
					String appVersion=OnPremiseMobileFabricEnvironment.APP_VERSION;
					StringBuilder query = new StringBuilder("select ");
					query.append("ai."+applicationId).append(",").append("ai."+appVersion).append(",")
					.append("ac."+configuration).append(",").append("ac."+updatedDate)
					.append(" from ").append(appInfoTable).append(" ai ")
					.append(",").append(appConfigTable).append(" ac ")
					.append(" where ai.app_status in ('deployed','app_loading_inprogress') and ai.app_id = ac.app_id ");
					if(null!=lastReloadedTime){
						query.append("  and ac.updated_date > ? ");
					}
					query.append(" order by ac.updated_date asc");	
					prepareStatement = connection.prepareStatement(query.toString());
					if(null!=lastReloadedTime){
						prepareStatement.setTimestamp(1, lastReloadedTime);
					}
					resultSet = prepareStatement.executeQuery();
					while (resultSet.next()) {
						lastReloadedTime=resultSet.getTimestamp(updatedDate);
						AppVersion appIdVersion = new AppVersion(resultSet.getString(applicationId),resultSet.getString(appVersion));
						updateApplicationConfiguration(appIdVersion, resultSet.getString(configuration));
					}
				}
			}
		}
		finally {
			Closer.closeAllQuietly(resultSet,prepareStatement, connection);
		}
		return lastReloadedTime;
	}


	/**
	 * Decompresses according to the stored content type, then lets the asset manager for the type
	 * string load the bytes into the cache.
	 */
	public void loadAssetByContentAndName(Blob assetBlob, String assetName, String assetType, AppVersion appIdVersion, String contentType)
			throws SQLException {
		byte[] dst = DBUtils.decompress(assetBlob, contentType);
		AssetManagerFactory.getAssetManager(assetType).loadAsset(assetName, appIdVersion, dst, konyAppCache);
		
	}

	/**
	 * The whole config map is cleared and refilled, so keys missing from the new JSON are dropped
	 * and a null parse result empties it. Metadata for the version must already be in the cache,
	 * since it is dereferenced directly.
	 */
	private void updateApplicationConfiguration(AppVersion appIdVersion, String configuration) {
		Map<String, String> configMap = JsonUtil.jsonToMap(configuration);
		if (configMap == null) {
			configMap = new HashMap<String, String>();
		}
		ApplicationMetadata appMetadata = this.konyAppCache.getAppMetadata(appIdVersion);
		appMetadata.getAppConfig().clear();
		appMetadata.getAppConfig().putAll(configMap);
	}
	
	
}
