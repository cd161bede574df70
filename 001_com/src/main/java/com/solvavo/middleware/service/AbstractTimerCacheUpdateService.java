/*
 * Reloads a tenant's in-memory state from the admin database: deployed applications with their
 * assets and configuration, config-service parameters, and the HTTP client's server certificates.
 * Each loader opens its own connection through getConnection, which switches to schemaName when
 * one is set, builds its SQL from OnPremiseMobileFabricEnvironment column constants, and closes
 * result set, statement and connection in a finally block. Incremental loads take a timestamp,
 * select rows updated after it in ascending updated_date order, and return the last row's
 * timestamp so the next run resumes from there. Application rows flow from
 * putApplicationsTocachebyGivenTime through populateAppCache and tenantEnvManager.loadIntoCache
 * into decoding, metadata building, asset loading and configuration. Several interface methods
 * return null in this class, and removeDeletedServices calls one of them for shared assets.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.ServerCertificateDAO;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.jsonpath.JsonUtil;
import com.solvavo.middleware.asset.AssetManager;
import com.solvavo.middleware.asset.AssetManagerFactory;
import com.solvavo.middleware.asset.AssetManagerFactory.AssetType;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.classloader.resources.ConfigurationPropertiesManager;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterTask;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.ApplicationInfo;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.TimerDataObject;
import com.solvavo.middleware.utilities.DBUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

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
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractTimerCacheUpdateService implements TimerCacheUpdateService {

    private static final Logger LOGGER = Logger.getLogger(AbstractTimerCacheUpdateService.class);
    
    /**
     * Used to fetch the tenant's app cache and configuration bean and to run cache loads; only the
     * second and third constructors set it, so methods that reach it need one of those.
     */
    protected WritableTenantEnvManager tenantEnvManager;
    
    /**
     * Tenant whose cache and beans are updated; also named in the error thrown when the schema
     * switch fails.
     */
    protected String tenantIdentifier;
    
    /**
     * Schema selected with a USE statement on every connection from getConnection; blank or null
     * leaves the data source's default schema.
     */
    protected String schemaName;
    
    /**
     * Sets only the schema, leaving tenantEnvManager and tenantIdentifier null.
     */
    public AbstractTimerCacheUpdateService(String schemaName) { 
        this.schemaName = schemaName;
    }
    
    /**
     * With no schema name, getConnection issues no USE statement, and tenantIdentifier stays null.
     */
    public AbstractTimerCacheUpdateService(WritableTenantEnvManager tenantEnvManager) {
        this.tenantEnvManager = tenantEnvManager; 
    }
    
    public AbstractTimerCacheUpdateService(WritableTenantEnvManager tenantEnvManager, String tenantIdentifier, String schemaName){
        this.tenantEnvManager = tenantEnvManager; 
        this.schemaName = schemaName;
        this.tenantIdentifier = tenantIdentifier;
    }
    
    /**
     * Single place where every loader gets its data source; each loader skips its work when this
     * returns null.
     */
    DataSource getAdminDataSource() {
        return MiddlewareDbManager.getAdminDataSource();
    }
    
    /**
     * Returns a connection switched to schemaName when that is not blank. The Statement used for
     * USE is closed in finally on every path, while the connection itself is handed to the caller,
     * which must close it.
     */
    Connection getConnection(DataSource dataSource) {
        Connection connection = null;
        Statement statement = null;
        try {
            
            connection = MiddlewareDbManager.getConnection(dataSource);
            if(StringUtils.isNotBlank(schemaName)) {
                LOGGER.debug(String.format("Getting connection with schema name : %s", schemaName));
                statement = connection.createStatement();
                statement.execute(new StringBuilder("USE ").append(schemaName).toString());
            }
        } catch (SQLException sqlException) {
            // A failing SQL call here is treated as a deleted tenant: the helper receives the
            // exception to decide on evicting the tenant, the connection is closed, and the
            // unchecked exception aborts this run for the tenant instead of returning.
            TenantUtilities.removeTenantFromCacheIfSchemaDoesNotExist(tenantEnvManager, tenantIdentifier,
                    sqlException);
            Closer.closeAllQuietly(connection);
            throw new RuntimeException(String.format("Tenant : [%s] is deleted. So skipping this thread execution.",
                    tenantIdentifier));

        } catch (MiddlewareDbException e) {
            LOGGER.error(String.format("Exception while getting connection with schema %s for tenant %s",
                    schemaName, tenantIdentifier), e);
            Closer.closeAllQuietly(connection);
            return connection;
        } finally {
            Closer.closeAllQuietly(statement);
        }
        return connection;
     
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }
    
    /**
     * This is for getting Application Built Zip,Configuration and AppVersion based on LastReloadedTime,So that cache can
     * be loaded
     * 
     * @param lastReloadedTime
     * @param dataAdapterCache
     * @return updated date of the last loaded app
     * @throws SQLException
     */
    @Override
    public Timestamp putApplicationsTocachebyGivenTime(Timestamp lastReloadedTime, DataAdapterCache dataAdapterCache)
            throws SQLException, MiddlewareException {
            LOGGER.debug("Storing application in database.");
            
            DataSource dataSource = getAdminDataSource();
            Connection connection = null;
            PreparedStatement prepareStatement = null;
            ResultSet rs = null;
            // Starts at the input so an empty result returns the caller's timestamp unchanged,
            // keeping the next run's filter where it was.
            Timestamp latestLastReloadedTime = lastReloadedTime;
            try {
                if (dataSource != null) {
                    connection = getConnection(dataSource);
                    if (connection != null) {

                        String appInfoTable = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
                        String appContent = OnPremiseMobileFabricEnvironment.APP_CONTENT;
                        String appContentType = OnPremiseMobileFabricEnvironment.APP_CONTENT_TYPE;
                        String appVersion = OnPremiseMobileFabricEnvironment.APP_VERSION;
                        String appIdColumnName = OnPremiseMobileFabricEnvironment.APP_ID;

                        String appConfigRuntimeTable = OnPremiseMobileFabricEnvironment.SERVER_APP_CONFIG;

                        String configuration = OnPremiseMobileFabricEnvironment.CONFIGURATION;
                        String updatedDate = OnPremiseMobileFabricEnvironment.UPDATED_DATE;

                        // Selects content, content type, version, id, updated date and the joined
                        // configuration for apps in the two loadable states; the left join keeps
                        // apps with no config row, giving them a null configuration column.
                        StringBuilder query = new StringBuilder("select ");
                        query.append("ai.").append(appContent).append(",").append("ai.").append(appContentType)
                                .append(",").append("ai.").append(appVersion).append(",").append("ai.")
                                .append(appIdColumnName).append(",").append("ai.").append(updatedDate).append(",")
                                .append("ac.").append(configuration).append(",ai.app_id").append(" from ")
                                .append(appInfoTable).append(" ai ")
                                .append(" left join " + appConfigRuntimeTable + " ac on ac.app_id=ai.app_id")
                                .append(" where ai.app_status in ('deployed','app_loading_inprogress') ");
                        // A null lastReloadedTime means a full load: no date filter and no
                        // parameter to bind, so the placeholder and setTimestamp are added under
                        // the same condition.
                        if (lastReloadedTime != null) {
                            query.append("  and ai.updated_date > ? ");
                        }
                        // Ascending order makes the last row processed the newest one, which the
                        // loop's final assignment relies on.
                        query.append(" order by ai.updated_date asc");
                        prepareStatement = connection.prepareStatement(query.toString());
                        if (lastReloadedTime != null) {
                            prepareStatement.setTimestamp(1, lastReloadedTime);
                        }
                        rs = prepareStatement.executeQuery();
                        // Each row overwrites latestLastReloadedTime, so after rows dated t1 < t2
                        // < t3 the method returns t3, and the next call with t3 only sees rows
                        // updated after it.
                        while (rs.next()) {
                            latestLastReloadedTime = populateAppCache(rs, dataAdapterCache);
                        }
                    }
                }
            } finally {
                Closer.closeAllQuietly(rs, prepareStatement, connection);
            }
            return latestLastReloadedTime;
        }
    
    /**
     * Gets all the fabric app ids deployed on server.
     *  
     * @param lastUpdatedTime
     * @return TimerDataObject with the app versions, their asset types and the last updated date
     * @throws SQLException
     */
    @Override
    public TimerDataObject getAllServiceIdsBeforeGivenTimestamp(final Timestamp lastUpdatedTime)
            throws SQLException, MiddlewareDbException {
        // Returns null, not an empty object, when no data source or connection is available; with
        // a connection but no rows it returns an object with an empty list and a null date.
        DataSource dataSource = getAdminDataSource();
        List<AppVersion> serviceIdList = new ArrayList<AppVersion>();
        Map<AppVersion, List<AssetManagerFactory.AssetType>> assetTypeListByAppVersion = new HashMap<AppVersion, List<AssetManagerFactory.AssetType>>();
        Connection connection = null;
        PreparedStatement prepareStatement = null;
        ResultSet rs = null;
        Timestamp updatedDate = null;
        TimerDataObject dataObject = null;
        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                if (connection != null) {

                    String appInfoTable = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
                    String appId = OnPremiseMobileFabricEnvironment.APP_ID;
                    String appVersionCol = OnPremiseMobileFabricEnvironment.APP_VERSION;

                    StringBuilder query = new StringBuilder("select ");
                    // Selects every app in the two loadable states updated at or before the given
                    // time, the opposite side of the strictly-later filter used by
                    // putApplicationsTocachebyGivenTime.
                    query.append("ai.").append(appId).append(", ").append("ai.").append(appVersionCol).append(", ai.updated_date ")
                            .append(" from ").append(appInfoTable).append(" ai ")
                            .append(" where (ai.app_status ='deployed' or ai.app_status ='app_loading_inprogress') and ai.updated_date <= ? "
                                    + " order by ai.updated_date asc");

                    prepareStatement = connection.prepareStatement(query.toString());
                    // Parameter 1 is the only placeholder; a null timestamp makes the comparison
                    // unknown, so then no rows match.
                    prepareStatement.setTimestamp(1, lastUpdatedTime);
                    rs = prepareStatement.executeQuery();
                    while (rs.next()) {
                        // The same AppVersion value is used as list entry and map key, so the
                        // asset-type map can later be looked up with entries from the list.
                        AppVersion appVersion = new AppVersion(rs.getString(appId),
                                rs.getString(appVersionCol));
                        // Read by position from the third selected column; since rows are
                        // ascending, the last assignment leaves the newest date.
                        updatedDate = rs.getTimestamp(3);
                        // Opens a separate connection and runs one extra query for each app row.
                        List<AssetType> assetTypeList = getAssetTypeListByTenantAppVersion(appVersion);
                        //Getting assetTypeList by given appVersion
                        assetTypeListByAppVersion.put(appVersion, assetTypeList);
                        serviceIdList.add(appVersion);
                    }
                    // Bundles the app list, the newest date seen and the asset types per app;
                    // removeDeletedServices later reads the list and the map from objects of this
                    // type.
                    dataObject = new TimerDataObject(null, serviceIdList, updatedDate, assetTypeListByAppVersion);                  
                }
            }
        } finally {
            Closer.closeAllQuietly(rs, prepareStatement, connection);
        }
        return dataObject;
    }

    @Override
    public Timestamp copyJarsToFileSystem(Timestamp lastReloadedTime, String jarspath)
    		throws IOException, MiddlewareDbException, SQLException {
    	// Returns null in this class, as do the other overrides down to
    	// reloadUpdatedJarsAndRemoveDeletedJars, so callers get null unless a subclass overrides
    	// them.
    	return null;
    }
    
    @Override
    public TimerDataObject getAllJarIds(Timestamp lastReloadedTime) throws SQLException, MiddlewareDbException {
    	return null;
    }
    
    @Override
    public Timestamp loadAllAssetsFromDatabaseByAssetType(String assetType, ModifiableAppCache appCache,
            DataAdapterCache dataAdapterCache) throws SQLException, TenantException, MiddlewareDbException{
        // removeDeletedServices calls this for shared asset types, so in this class that reload
        // step does nothing and its null result is ignored there.
        return null;
    }
    
    @Override
    public Timestamp loadAllAppConfigFromDatabase(Timestamp lastReloadedTime) throws SQLException, TenantException, MiddlewareDbException {
        return null;
    }
    
    @Override
    public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject timerDataObject, 
            DataAdapterCache dataAdapterCache) throws SQLException, MiddlewareException {
        return null;
    }

    @Override
    public TimerDataObject reloadUpdatedJarsAndRemoveDeletedJars(final List<String> loadedJarIds, final Timestamp jarsLastUpdatedTimeStamp)
            throws SQLException, IOException, MiddlewareException {
    	return null;
    }
    
    //This is to populate service metadata into cache
    private Timestamp populateAppCache(ResultSet rs, final DataAdapterCache dataAdapterCache)
            throws TenantException, SQLException {
        
        // Reads version, id and date from the current row before handing over to loadIntoCache,
        // and returns the row's date so the caller can track the newest one.
        final String version = rs.getString(OnPremiseMobileFabricEnvironment.APP_VERSION);
        final String appId = rs.getString(OnPremiseMobileFabricEnvironment.APP_ID);
        final Timestamp lastReloadedTime = rs.getTimestamp(OnPremiseMobileFabricEnvironment.UPDATED_DATE);
        final AppVersion appVersion = new AppVersion(appId, version);
        // The handler reads the same ResultSet row as this method, so it only sees this app's data
        // if updateCache runs before the caller's loop moves to the next row. updateCache decodes
        // and caches the app, then applies configuration, which looks the metadata up in the app
        // cache; doNotUpdate leaves the cache as it is.
        tenantEnvManager.loadIntoCache(tenantIdentifier, appVersion, new CacheUpdateHandler() {
            
            @Override
            public void updateCache(String envGuid) throws TenantException, SQLException {
                LOGGER.debug("Started updating the cache with AppVersion : " + appVersion);
                ModifiableAppCache appCache = getModifiableAppCacheFromTenantManager(tenantIdentifier);
                decompressAndPutApplicationToCache(rs, appVersion, envGuid, appCache, dataAdapterCache);
                updateApplicationConfiguration(appVersion, rs);
            }

            @Override
            public void doNotUpdate() {
                return;
            }
            
        });
        return lastReloadedTime;
    }
     
    
    /**
     * Copies the blob, content type, integer app_id and date from the current row into an
     * ApplicationInfo and delegates; any exception, including a failed column read, is logged and
     * becomes a null result instead of propagating.
     */
    public ApplicationMetadata decompressAndPutApplicationToCache(ResultSet rs, AppVersion appVersion, String envGuid,
            ModifiableAppCache appCache, DataAdapterCache dataAdapterCache) {
        LOGGER.debug("Started building app metadata with app version: " + appVersion);
        try {
            ApplicationInfo appInfo = new ApplicationInfo();
            appInfo.setAppContent(rs.getBlob(OnPremiseMobileFabricEnvironment.APP_CONTENT));
            appInfo.setContentType(rs.getString("col1"));
            // This integer key is what loadAssetsByAppInfoPk uses to find the app's assets,
            // separate from the APP_ID column read as a string for AppVersion.
            appInfo.setAppID(rs.getInt("app_id"));
            appInfo.setLastReloadedTime(rs.getTimestamp(OnPremiseMobileFabricEnvironment.UPDATED_DATE));
            return prepareApplicationMetadata(appVersion, envGuid, appCache, dataAdapterCache, appInfo);
        } catch (Exception ex) {
            LOGGER.error("exception occured while putting into cache", ex);
            return null;
        }
    }
    
    /**
     * Decodes the stored content, builds the Application model and its metadata, then records the
     * app's timestamp, loads its assets and finally marks it as updated or created. The steps stop
     * at the first exception, which is logged; the result can be non-null even though assets or
     * the updated mark were not applied, or null if decoding or building failed.
     */
    public ApplicationMetadata prepareApplicationMetadata(AppVersion appVersion, String envGuid, ModifiableAppCache appCache, DataAdapterCache dataAdapterCache, ApplicationInfo appInfo) {
        InputStream inputStream = null;
        ApplicationMetadata appMetadata = null;
        try {
            // The stored content type is passed with the blob to DBUtils, the same helper that
            // decodes each asset in loadAssetByContentAndName.
            byte[] decompress = DBUtils.uncompressAndDecrypt(appInfo.getAppContent(), appInfo.getContentType());
            inputStream = new ByteArrayInputStream(decompress);
            Application application = ApplicationHelper.buildApplication(inputStream);
            appMetadata = ApplicationHelper.prepareAppMetadata(application, appCache, appVersion, envGuid);
            // put the timestamp into the cache upon successful loading of a application.
            LOGGER.debug("Successfully loaded the app metadata into cache with app version" + appVersion);
            // Stored only after metadata was built, so a failed decode or build records no new
            // timestamp for this app.
            appCache.putTimestamp(appVersion, appInfo.getLastReloadedTime());
            loadAssetsByAppInfoPk(appCache, appVersion, appInfo.getAppID(), dataAdapterCache);
            // after loading the assets, mark the service as updated or created.
            dataAdapterCache.getUpdatedOrCreatedServices().add(appVersion);
        } catch (Exception ex) {
            LOGGER.error("exception occured while preparing app metadata", ex);
            return appMetadata;
        } finally {
            Closer.closeQuietly(inputStream);
        }
        return appMetadata;
    }   
      
    /**
     * Loads the assets into cache
     * 
     * @param appCache
     * @param tenantAppVersion
     * @param appInfoPk
     * @param dataAdapterCache
     * @throws SQLException
     * @throws MiddlewareDbException
     */
    private void loadAssetsByAppInfoPk(ModifiableAppCache appCache, AppVersion tenantAppVersion, int appInfoPk,
            DataAdapterCache dataAdapterCache) throws SQLException, MiddlewareDbException {
        // Uses its own connection and a query keyed by the app's integer primary key, joining the
        // asset table to the app-asset link table so every asset linked to that app comes back
        // with its content, name, type and content type.
        DataSource dataSource = getAdminDataSource();
        Connection connection = null;
        PreparedStatement prepareStatement = null;
        ResultSet resultSet = null;
        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                if (connection != null) {
                    String assetInfoTable = OnPremiseMobileFabricEnvironment.ASSET_INFO_TABLE;
                    String appAssetInfoTable = OnPremiseMobileFabricEnvironment.APP_ASSET_INFO;
                    String assetContent = OnPremiseMobileFabricEnvironment.ASSET_CONTENT;
                    String assetNameInDb = OnPremiseMobileFabricEnvironment.ASSET_NAME;
                    String assetTypeInDb = OnPremiseMobileFabricEnvironment.ASSET_TYPE;
                    String contentTypeInDb = OnPremiseMobileFabricEnvironment.APP_CONTENT_TYPE;
                    StringBuilder query = new StringBuilder("select ");
                    query.append("asi." + contentTypeInDb).append(",");
                    query.append("asi." + assetContent).append(",").append("asi." + assetNameInDb).append(",")
                            .append("asi." + assetTypeInDb).append(" from ").append(assetInfoTable)
                            .append(" asi inner join ").append(appAssetInfoTable)
                            .append(" aai on asi.asset_id = aai.asset_id ").append(" where aai.app_id =  ? ");
                    prepareStatement = connection.prepareStatement(query.toString());
                    prepareStatement.setInt(1, appInfoPk);
                    resultSet = prepareStatement.executeQuery();
                    // Clearing the script namespace of this app version before loading its assets.
                    appCache.getJavaScriptEngineWrapper().removeScriptsByNamespace(tenantAppVersion.toString());
                    // Clearing before the loop keeps scripts from assets no longer linked to this
                    // version out of the namespace; each row is then decoded and handed to the
                    // manager for its type.
                    while (resultSet.next()) {
                        Blob assetBlob = resultSet.getBlob(OnPremiseMobileFabricEnvironment.ASSET_CONTENT);
                        String assetName = resultSet.getString(assetNameInDb);
                        String assetType = resultSet.getString(assetTypeInDb);
                        String contentType = resultSet.getString(contentTypeInDb);
                        loadAssetByContentAndName(assetBlob, assetName, assetType, tenantAppVersion,
                                contentType, appCache, dataAdapterCache);
                    }
                }
            }
        } finally {
            Closer.closeAllQuietly(resultSet, prepareStatement, connection);
        }
    }

     /**
     * Decides how an asset has to be loaded from its content and name.
     * 
     * @param assetBlob
     * @param assetName
     * @param assetType
     * @param appVersion
     * @param contentType
     * @param appCache
     * @throws SQLException
     */
    public void loadAssetByContentAndName(Blob assetBlob, String assetName, String assetType, AppVersion appVersion, String contentType,
            ModifiableAppCache appCache, DataAdapterCache dataAdapterCache)
                    throws SQLException {
        LOGGER.debug("Started loading asset :" + assetName);
        byte[] assetData = DBUtils.uncompressAndDecrypt(assetBlob, contentType);
        // The manager is chosen from the type string stored with the asset; when it reports no
        // loading support, the asset is decoded but not put into any cache.
        AssetManager assetManager = AssetManagerFactory.getAssetManager(assetType);
        if (assetManager.isLoadingSupported()) {
            assetManager.loadAsset(assetName, appVersion, assetData, appCache, dataAdapterCache);
        }
        LOGGER.debug("Done with loading asset : " + assetName);
    }
       

    /**
     * Updates application configuration.
     * 
     * @param appVersion
     * @param resultSet
     * @throws TenantException
     * @throws SQLException
     */
    protected void updateApplicationConfiguration(AppVersion appVersion, ResultSet resultSet)
            throws TenantException, SQLException {
        // The configuration column comes from the left-joined config table and is null for apps
        // without a config row; the parsed map is applied only when metadata for this version is
        // already in the tenant's app cache, so a failed decode skips configuration without error.
        String configuration = resultSet.getString(OnPremiseMobileFabricEnvironment.CONFIGURATION);
        Map<String, String> configMap = JsonUtil.jsonToMap(configuration);
        ApplicationMetadata appMetadata = (ApplicationMetadata) getModifiableAppCacheFromTenantManager(tenantIdentifier)
                .getAppMetadata(appVersion);
        if (appMetadata != null) {
            appMetadata.populateAppConfig(configMap);
        }
    }
    /**
     * Removes the services that are no longer in the database from the cache, and clears and reloads the shared
     * asset caches they used.
     * @param totalServicesinDb
     * @param existingServiceAndAssets
     */
    protected void removeDeletedServices(TimerDataObject totalServicesinDb,
    		TimerDataObject existingServiceAndAssets, final DataAdapterCache dataAdapterCache)
            throws SQLException, TenantException, MiddlewareDbException {
        // Computes existing minus database by removing in place, so the list inside
        // existingServiceAndAssets changes for the caller too, and matching relies on AppVersion
        // equality. For example, existing [A:1, B:2, C:1] against database [A:1, C:1] leaves
        // [B:2], and only B:2 is torn down.
        List<AppVersion> existingServices = existingServiceAndAssets.getServicesList();
    	
        Map<AppVersion,List<AssetType>> assetTypeMap = existingServiceAndAssets.getAssetTypeMap();
        List<AppVersion> totalServicesInDb = totalServicesinDb.getServicesList();
        // Fetched once for the tenant; each teardown also requires it non-null, so a missing cache
        // skips every removal.
        ModifiableAppCache konyAppCache = getModifiableAppCacheFromTenantManager(tenantIdentifier);
        if (existingServices != null && totalServicesInDb != null) {
            existingServices.removeAll(totalServicesInDb);
            if (existingServices.isEmpty() == false) {
                for (AppVersion appVersion : existingServices) {
                    if (appVersion != null && konyAppCache != null) {
                        // Destroy data adapter
                        DataAdapterTask dataAdapterTask = new DataAdapterTask(konyAppCache, dataAdapterCache);
                        dataAdapterTask.destroyAdapterIfExists(appVersion);
                        konyAppCache.remove(appVersion);
                        if (assetTypeMap != null) {
                            List<AssetType> assetTypeList = assetTypeMap.get(appVersion);
                            if (assetTypeList != null) {
                                for (AssetType assetTypeEnum : assetTypeList) {
                                    // For types flagged shared, the whole type's cache is cleared
                                    // and then reloaded in full from the database rather than only
                                    // this app's part; data adapters are excluded because
                                    // destroyAdapterIfExists already handled them above.
                                    if (assetTypeEnum.isShared() && !AssetType.DATAADAPTER.equals(assetTypeEnum)) {
                                        AssetManagerFactory.getAssetManager(assetTypeEnum.getType())
                                                .clearAssetCache(konyAppCache, appVersion);
                                        loadAllAssetsFromDatabaseByAssetType(assetTypeEnum.getType(), konyAppCache,
                                                dataAdapterCache);
                                    }
								}
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Collects asset types linked to the app row matching the version's app id and version, one
     * entry per linked asset so duplicates are kept; the list is empty when there are no assets or
     * no connection.
     */
    private List<AssetType> getAssetTypeListByTenantAppVersion(AppVersion appVersion) throws SQLException, MiddlewareDbException {
        List<AssetType> assetTypeList = new ArrayList<AssetManagerFactory.AssetType>();
        DataSource dataSource = getAdminDataSource();
        Connection connection = null;
        PreparedStatement prepareStatement = null;
        ResultSet resultSet = null;

        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                if (connection != null) {
                    String assetInfoTable = OnPremiseMobileFabricEnvironment.ASSET_INFO_TABLE;
                    String appAssetInfo = OnPremiseMobileFabricEnvironment.APP_ASSET_INFO;
                    String assetTypeInDb = OnPremiseMobileFabricEnvironment.ASSET_TYPE;
                    StringBuilder query = new StringBuilder("select ");
                    query.append("asi." + assetTypeInDb).append(" from ").append(assetInfoTable)
                            .append(" asi inner join ").append(appAssetInfo).append(" aai ").append(" on asi.asset_id = aai.asset_id ")
                            .append("where aai.app_id =  (select ai.app_id from app_info ai where ai.application_id = ? AND ai.app_version = ?) ");
                    prepareStatement = connection.prepareStatement(query.toString());
                    prepareStatement.setString(1, appVersion.getAppId());
                    prepareStatement.setString(2, appVersion.getVersion());
                    resultSet = prepareStatement.executeQuery();
                    while (resultSet.next()) {
                        String assetType = resultSet.getString(assetTypeInDb);
                        AssetType assetTypeEnum = AssetType.getByType(assetType);
                        assetTypeList.add(assetTypeEnum);
                    }
                }
            }
        } finally {
            Closer.closeAllQuietly(resultSet, prepareStatement, connection);
        }
        return assetTypeList;
    }
    
	@Override
	public Timestamp reloadUpdatedConfigServiceParams(Timestamp lastUpdatedTimeStamp) throws SQLException, TenantException {
		// Reads the parameters changed since the timestamp plus every name currently stored, so
		// the configuration manager can tell added or changed values from deleted ones, and
		// returns the newest updated date seen.
		LOGGER.debug("Reloading Config Service Params in timer..");
		Map<String, Map<String,String>> configMap = new HashMap<String, Map<String,String>>();
		Map<String, List<String>> currentPropNamesPerGroupMap = new HashMap<String, List<String>>();
		DataSource dataSource = getAdminDataSource();
		Connection connection = null;
		PreparedStatement newParamPrepareStatement = null;
		PreparedStatement propNamePrepareStatement = null;
		ResultSet newParamResultSet = null;
		ResultSet propNamesResultSet = null;
		// Only these two group ids are forwarded to the configuration manager; rows in any other
		// group are read but not used.
		String serverConfigGroupId = "SC";
		String clientConfigGroupId = "CC";
		String groupId = "group_id";
		String propNameCol = "prop_name";
		String propValCol = "prop_value";
		// Looked up before the try, so a tenant lookup failure propagates before any connection is
		// opened.
		ConfigurationProperties configProperties = getConfigServicesBean(tenantIdentifier);
		try {
			if (dataSource != null) {
				connection = getConnection(dataSource);
			}
			// Without a connection both maps stay empty, and the manager below is still called,
			// with null for every argument but the bean.
			if (connection != null) {

				String userConfigTable = OnPremiseMobileFabricEnvironment.USER_CONFIGURATION_TABLE;
				String updatedDate = OnPremiseMobileFabricEnvironment.UPDATED_DATE;
				StringBuilder propNamesInDbQuery = new StringBuilder("select ").append(propNameCol).append(", ")
						.append(groupId).append(" from ").append(userConfigTable);
				StringBuilder newParamsQuery = new StringBuilder("select * from ").append(userConfigTable);
				// Null means a first load: all rows are read and no parameter is bound.
				if (lastUpdatedTimeStamp != null) {
					newParamsQuery.append(" where ").append(updatedDate).append(" > ? ");
				}
				newParamsQuery.append(" order by ").append(updatedDate).append(" asc ");

				/*
				 * Executing prepared statement to get updated params
				 */
				newParamPrepareStatement = connection.prepareStatement(newParamsQuery.toString());
				if (lastUpdatedTimeStamp != null) {
					newParamPrepareStatement.setTimestamp(1, lastUpdatedTimeStamp);
				}
				newParamResultSet = newParamPrepareStatement.executeQuery();
				// Rows are grouped as group to name to value, and a later row for the same group
				// and name overwrites the earlier one. Example: (SC, timeout, 30, t5) then (CC,
				// theme, dark, t7) give SC {timeout=30}, CC {theme=dark} and a returned t7.
				while (newParamResultSet.next()) {
					String propName = newParamResultSet.getString(propNameCol);
					String propValue = newParamResultSet.getString(propValCol);
					String group = newParamResultSet.getString(groupId);
					LOGGER.debug("Found updated param : " + propName + " " + propValue + " " + group);
					if (configMap.get(group) == null) {
						configMap.put(group, new HashMap<String, String>());
					}
					configMap.get(group).put(propName, propValue);
					lastUpdatedTimeStamp = newParamResultSet.getTimestamp(updatedDate);
				}

				// This query has no date filter: it lists every name still in the table per group,
				// which reveals deleted parameters that the changed-rows query cannot show.
				propNamePrepareStatement = connection.prepareStatement(propNamesInDbQuery.toString());
				propNamesResultSet = propNamePrepareStatement.executeQuery();
				while (propNamesResultSet.next()) {
					String group = propNamesResultSet.getString(groupId);
					String prop_name = propNamesResultSet.getString(propNameCol);
					if (currentPropNamesPerGroupMap.get(group) == null) {
						currentPropNamesPerGroupMap.put(group, new ArrayList<String>());
					}
					currentPropNamesPerGroupMap.get(group).add(prop_name);
				}
			}

			//Get modified config and currentPropNamesInDb and send to configutil to find changes in config
			ConfigurationPropertiesManager.analyzeDbChangesAndUpdateConfigBean(configProperties,
					configMap.get(serverConfigGroupId), currentPropNamesPerGroupMap.get(serverConfigGroupId), configMap.get(clientConfigGroupId),
					currentPropNamesPerGroupMap.get(clientConfigGroupId));
		} catch (Exception ex) {
			LOGGER.error("Exception in timer while reloading Config Services....");
			// Rethrowing the caught Exception compiles because Java rethrows precisely the checked
			// exceptions the try block can throw, which fit the declared SQLException and
			// TenantException.
			throw ex;
		} finally {
			Closer.closeAllQuietly(propNamesResultSet, newParamResultSet, propNamePrepareStatement,
					newParamPrepareStatement, connection);
		}
		// Still the input value when no changed rows were found, so the next run keeps the same
		// filter.
		return lastUpdatedTimeStamp;
	}
	/**
	 * This method can be used in Middleware timer to check whether server
	 * certificates are updated.
	 * 
	 * @param prevTimestamp
	 * @param prevCount
	 * @return true if server certs updated.
	 */
	@Override
	public boolean isServerCertsUpdated(Timestamp prevTimestamp, int prevCount) throws SQLException {
		// The comparison against the previous timestamp and count is done by the server
		// certificate DAO obtained from DAOFactory.
		return DAOFactory.getDAO(ServerCertificateDAO.class).isServerCertsUpdated(prevTimestamp, prevCount);
	}

	/**
	 * This method can be used in Middleware timer to reload the httpclient with the current set of certificates.
	 * 
	 * @return latest certificate timestamp.
	 */
	@Override
	public Timestamp reloadHttpClientWithCerts() throws SQLException {
		// Certificates are gathered into one list through the DAO's consumer callback, then the
		// connector HTTP client is reinitialized with the full set, not only the changed ones.
		List<ServerCertificate> allCerts = new ArrayList<ServerCertificate>();
		LOGGER.debug("Reading the certificates as changes are deteced in server_certificate");
		DAOFactory.getDAO(ServerCertificateDAO.class).consumeAllCerts(allCerts::add);
		ConnectorUtils.reinitializeWith(allCerts);
		// Returns the updated timestamp of the last certificate consumed, or Timestamp(-1), one
		// millisecond before the epoch, when there are none.
		return CollectionUtils.isNotEmpty(allCerts)? allCerts.get(allCerts.size() - 1).getUpdatedTimestamp(): new Timestamp(-1);
	}
   
    /**
     * Goes through the readable view of the tenant manager for the given tenant, so
     * tenantEnvManager must be set.
     */
    private ConfigurationProperties getConfigServicesBean(String tenantIdentifier) throws TenantException {
    	return tenantEnvManager.getReadableTenantEnvManager()
				.getTenantBean(tenantIdentifier).getConfigurationProperties();
    }
    
    /**
     * The app cache is cast to ModifiableAppCache, so the tenant bean must hold that kind of cache
     * or a ClassCastException is thrown.
     */
    private ModifiableAppCache getModifiableAppCacheFromTenantManager(String tenantIdentifier) throws TenantException{
       return (ModifiableAppCache) tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantIdentifier).getAppCache();
    }
}
