/*
 * Keeps a tenant's in-memory application cache and configuration in step with the admin database.
 * Each query method opens a connection through getConnection, which switches to the tenant schema
 * when one is set, and passes it to executeQueryAndCloseConnection, which runs a prebuilt SQL
 * string and hands the result set to a mapper. Deployed application rows flow from
 * putApplicationsTocachebyGivenTime through populateAppCache into the tenant manager, whose
 * callback builds metadata, processor metadata and assets for each version. Removal paths compare
 * service lists or look up asset types to clear and reload shared assets, while the config and
 * certificate reloads return the newest timestamp seen, which a caller can pass back as the next
 * lower bound. Several interface methods return null or do nothing here.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.db.exceptions.DatabaseException;
import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.middleware.dbcommons.dao.ServerCertificateDAO;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetManager;
import com.solvavo.middleware.asset.AssetType;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.classloader.resources.ConfigurationPropertiesManager;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterTask;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.ApplicationInfo;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.TimerDataObject;
import com.solvavo.middleware.utilities.DBUtils;
import com.solvavo.middleware.utilities.JsonUtil;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds the tenant manager, tenant id and schema name shared by every query; the SQL strings are
 * built once at class load and bound with positional parameters.
 */
public abstract class AbstractTimerCacheUpdateService implements TimerCacheUpdateService {

    private static final Logger LOGGER = Logger.getLogger(AbstractTimerCacheUpdateService.class);

    /**
     * Takes one parameter, the upper bound on updated_date, and selects application_id,
     * app_version and updated_date in that order, which the row mapper relies on when it reads
     * column 3.
     */
    private static final String ALL_SERVICE_IDS_QUERY = getAllServiceIdsQuery();
    /**
     * Takes application_id then app_version, which a subquery resolves to the internal app_id.
     */
    private static final String ASSET_TYPE_LIST_QUERY = getAssetTypeListQuery();
    /**
     * Takes the integer app_id key of app_info, not the string application_id.
     */
    private static final String ASSETS_CONTENT_QUERY = getAssetsContentQuery();
    /**
     * Takes a lower bound on updated_date; the ascending order makes the last row the newest
     * change.
     */
    private static final String UPDATED_CONFIGS_QUERY = getUpdatedConfigsQuery();
    /**
     * Ends inside its WHERE clause, so an extra 'and' filter and the ORDER BY can be appended to
     * it.
     */
    private static final String ALL_DEPLOYED_APPS_QUERY = getAllDeployedAppQuery();
    /**
     * Has no parameters and returns every property name together with its group.
     */
    private static final String ALL_CONFIGS_QUERY = getAllConfigsQuery();


    /**
     * Source of the tenant beans; every cache or config lookup dereferences it, so it must be set
     * before those paths run.
     */
    private WritableTenantEnvManager<AppCache> tenantEnvManager;
    private String tenantIdentifier;
    /**
     * When blank, connections stay on the data source's default schema.
     */
    private String schemaName;

    /**
     * Leaves tenantEnvManager and tenantIdentifier null, so only paths that never read the tenant
     * cache can be used with this instance.
     */
    public AbstractTimerCacheUpdateService(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Leaves schemaName null, so getConnection skips the USE statement.
     */
    public AbstractTimerCacheUpdateService(WritableTenantEnvManager<AppCache> tenantEnvManager) {
        this.tenantEnvManager = tenantEnvManager;
    }

    public AbstractTimerCacheUpdateService(WritableTenantEnvManager<AppCache> tenantEnvManager,
                                           String tenantIdentifier, String schemaName) {
        this.tenantEnvManager = tenantEnvManager;
        this.schemaName = schemaName;
        this.tenantIdentifier = tenantIdentifier;
    }

    /**
     * Takes a connection from the admin data source; getConnection adds the schema switch on top
     * of it.
     */
    Connection getConnectionCore() throws DatabaseException {
        DatabaseManager dbManager = DatabaseManagerFactory.getDatabaseManager();
        return dbManager.getConnection(dbManager.getAdminDataSource());
    }

    /**
     * Returns an open connection that the caller must close; every executeQueryAndCloseConnection
     * call in this class does that.
     */
    protected Connection getConnection() {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = getConnectionCore();
            // USE changes the session's default schema, so the unqualified table names in the
            // queries resolve inside the tenant's schema.
            if (StringUtils.isNotBlank(schemaName)) {
                LOGGER.D().debugLog(Logger.T, "Getting connection with schema name : {}", schemaName);
                statement = connection.createStatement();
                statement.execute("USE " + schemaName);
            }
        } catch (SQLException sqlException) {
            // In the below method, it will remove the tenant if schema does not exist. So, its needed to
            // throw RuntimeException
            TenantUtilities.removeTenantFromCacheIfSchemaDoesNotExist(tenantEnvManager, tenantIdentifier,
                    sqlException);
            // The connection is closed before throwing because the caller never receives it and
            // could not close it.
            Closer.closeAllQuietly(connection);
            connection = null;
            throw new RuntimeException(
                    String.format("Tenant : [%s] is deleted. So skipping this thread execution.", tenantIdentifier));
        } catch (DatabaseException e) {
            // Unlike the SQL failure path, this one only logs and falls through, so getConnection
            // returns null.
            LOGGER.E().errorLog(Logger.T, "Exception while getting connection with schema {} for tenant {}", schemaName,
                    tenantIdentifier, e);
            Closer.closeAllQuietly(connection);
            connection = null;
        } finally {
            // Only the statement is closed here; the connection goes back to the caller still
            // open.
            Closer.closeAllQuietly(statement);
        }
        return connection;
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }

    /**
     * Loads the deployed applications updated after the given time (all of them if no time is given) into the cache
     *
     * @throws SQLException
     * @throws MiddlewareException
     */
    @Override
    public Timestamp putApplicationsTocachebyGivenTime(Timestamp lastReloadedTime) throws SQLException, MiddlewareException {
        LOGGER.D().debugLog(Logger.T,"Storing application in database.");
        // Example: with a time given, the SQL becomes the deployed-apps query plus '  and
        // ai.updated_date > ? ' plus the ascending order, and the time fills that one placeholder;
        // without a time, every deployed or loading app is read.
        StringBuilder query = new StringBuilder(ALL_DEPLOYED_APPS_QUERY);
        if(lastReloadedTime != null) {
        	query.append("  and ai.updated_date > ? ");
        }
        query.append(" order by ai.updated_date asc");
        // The branches differ only in whether the timestamp is bound, since the SQL without the
        // filter has no placeholder to fill.
        if ( lastReloadedTime != null ) {
            return DatabaseManagerFactory.getDatabaseManager()
                    .executeQueryAndCloseConnection(getConnection(), resultSet -> {
                        // The private overload walks all rows and returns the updated_date of the
                        // last one, which is the newest because of the ascending order; with no
                        // rows it returns lastReloadedTime unchanged, possibly null.
                        return populateAppCache(resultSet, lastReloadedTime);
                    }, null, query.toString(), lastReloadedTime);  
        }else {
    		return DatabaseManagerFactory.getDatabaseManager()
        		.executeQueryAndCloseConnection(getConnection(), resultSet -> {
        			return populateAppCache(resultSet, lastReloadedTime);
        		}, null, query.toString());
        }

 	}
    
    /**
    *
    * @param lastUpdatedTime
    * @throws SQLException
    * @throws DatabaseException 
    */
    @Override
    public TimerDataObject getAllServiceIdsBeforeGivenTimestamp(Timestamp lastUpdatedTime) throws SQLException, DatabaseException {
        // The method reference resolves to the private ResultSet overload, which turns each row
        // into an AppVersion plus its asset types.
        return DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(
                getConnection(), this::getAllServiceIdsBeforeGivenTimestamp, null, ALL_SERVICE_IDS_QUERY,
                lastUpdatedTime);
    }

    /**
     *
     * @param lastReloadedTime
     * @return
     * @throws IOException
     * @throws DatabaseException
     * @throws SQLException
     */
    @Override
    public Timestamp copyJarsToFileSystem(Timestamp lastReloadedTime, String jarspath) throws IOException, DatabaseException, SQLException {
        // The base implementation copies nothing and returns null.
        return null;
    }

    /**
     *
     * @param lastReloadedTime
     * @return
     * @throws SQLException
     * @throws DatabaseException
     */
    @Override
    public TimerDataObject getAllJarIds(Timestamp lastReloadedTime) throws SQLException, DatabaseException {
       return null;
    }

    /**
     * Loads all assets of an asset type
     *
     * @param assetType
     * @param appCache
     * @throws TenantException
     */
    @Override
    public Timestamp loadAllAssetsFromDatabaseByAssetType(String assetType, ModifiableAppCache appCache) throws SQLException, TenantException, DatabaseException {
        return null;
    }

    /**
     * Loads an asset from database for a service by asset name
     *
     * @param assetName
     * @param appCache
     * @throws SQLException
     */
    @Override
    public Timestamp loadAssetFromDatabaseByAssetName(String assetName, ModifiableAppCache appCache) throws SQLException {
        return null;
    }

    @Override
    public Timestamp loadAllAppConfigFromDatabase(Timestamp lastReloadedTime) throws SQLException, TenantException, DatabaseException {
        return null;
    }

    /**
     * Loads all metadata information from database
     *
     * @param timerDataObject
     * @throws SQLException
     * @throws MiddlewareException
     */
    @Override
    public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject timerDataObject) throws SQLException, MiddlewareException {
        // The base implementation reads nothing and returns null.
        return null;
    }

    @Override
    public TimerDataObject reloadUpdatedJarsAndRemoveDeletedJars(List<String> loadedJarIds,Timestamp jarsLastUpdatedTimeStamp) throws SQLException, IOException, MiddlewareException {
        return null;
    }

    /**
     * Populate Application metatdata
     *
     * @param rs
     * @throws TenantException
     */
    @Override
    public Timestamp populateAppCache(ResultSet rs) throws TenantException {
        // The row must already be positioned by the caller, as the private overload does with
        // rs.next().
        try {
            final String version = rs.getString("app_version");
            final String appId = rs.getString("application_id");
            // This row's updated_date is the value returned, so a loop over ascending rows ends
            // with the newest.
            final Timestamp lastReloadedTime = rs.getTimestamp("updated_date");

            final AppVersion appVersion = new AppVersion(appId, version);
            // Looked up once before the handler is built, so both handler branches work on the
            // same cache object.
            final ModifiableAppCache appCache = getModifiableAppCacheFromTenantManager(tenantIdentifier);
            // Both handler methods read columns from rs, so they only see this application's row
            // if they run before the cursor moves on.
            tenantEnvManager.loadIntoCache(tenantIdentifier, appVersion, new CacheUpdateHandler() {
                @Override
                public void updateCache(String envGuid) throws TenantException, SQLException {
                    LOGGER.D().debugLog(Logger.T, "Started updating the cache with AppVersion : {}", appVersion);
                    // Failures inside are logged and swallowed by
                    // decompressAndPutApplicationToCache, so updateCache does not pass them up.
                    decompressAndPutApplicationToCache(rs,appVersion,envGuid, appCache);                  
                    LOGGER.D().debugLog(Logger.T, "Finished updating the cache with AppVersion : {}", appVersion);
                }

                @Override
                public void doNotUpdate(String envGuid) {
                    // Even if the cache is up to date, the app metadata is still built
                    // for apps present in the service version cache.
                    if(appCache.getServiceVersionCache().contains(appVersion.getAppId())){
                        try {
                            final ApplicationInfo appInfo = getAppInfoFromResultSet(rs);
                            // The built metadata is not passed to addAppMetadata here, and no
                            // assets, timestamps or processor metadata are loaded on this path.
                            ApplicationHelper.buildAppMetadataFromAppInfo(appInfo, appVersion, appCache, envGuid);
                        }catch (Exception e) {
                            LOGGER.E().errorLog(Logger.T, "Exception occured while putting service {} into cache", appVersion.toString(), e);
                        }  
                    }   
                }
            });
            return lastReloadedTime;
        } catch (SQLException e) {
            // A SQL failure reading the row is reported as a tenant database connection error
            // carrying the tenant id and the driver message.
            throw new TenantException(e, Opstatus.TENANT_DB_CONNECTION_ERROR, new Object[] { tenantIdentifier, e.getMessage() });
        }
    }

    /**
     * Prepare application Metadata and put it into cache.
     *
     * @param rs
     * @param appVersion
     * @param envGuid
     * @param appCache
     */
    public ApplicationMetadata decompressAndPutApplicationToCache(ResultSet rs,AppVersion appVersion, String envGuid,ModifiableAppCache appCache) {
        LOGGER.D().debugLog(Logger.T, "Started building app metadata with app version: {}", appVersion);
        // Any exception from reading the row or building metadata is logged and becomes a null
        // return, so the loop over the remaining rows goes on.
        try  {
            final ApplicationInfo appInfo = getAppInfoFromResultSet(rs);
            return prepareApplicationMetadata(appVersion, envGuid, appCache, appInfo);
        }catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Exception occured while putting service {} into cache", appVersion.toString(), e);
        }
        return null;
    }

    /**
     * Reads the content blob, its content type from col1, the integer key app_id, the update time
     * and the jar module name from the current row.
     */
    private ApplicationInfo getAppInfoFromResultSet(ResultSet rs) throws SQLException {
        final ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.setAppContent(rs.getBlob("app_content"));
        appInfo.setContentType(rs.getString("col1"));
        appInfo.setAppID(rs.getInt("app_id"));
        appInfo.setLastReloadedTime(rs.getTimestamp("updated_date"));
        appInfo.setJarModuleName(rs.getString("jar_module"));
        return appInfo;
    }

    /**
     * Cache writes happen in order: metadata, processor metadata, timestamp, assets, then the data
     * adapter's changed-services set; an exception at any step is logged, earlier writes stay in
     * the cache, and the metadata built so far is still returned.
     */
    public ApplicationMetadata prepareApplicationMetadata(AppVersion appVersion, String envGuid,
                                                          ModifiableAppCache appCache, ApplicationInfo appInfo) {
        ApplicationMetadata appMetadata = null;
        try {
            appMetadata = ApplicationHelper.buildAppMetadataFromAppInfo(appInfo, appVersion, appCache, envGuid);
            appCache.addAppMetadata(appVersion, appMetadata);
            appMetadata.setJarModuleName(appInfo.getJarModuleName());
            appCache.addProcessorMetadata(appVersion, ApplicationHelper
                    .preparePrePostProcessorsMetadata(appMetadata, appInfo.getJarModuleName()));
            LOGGER.D().debugLog(Logger.T, "Successfully loaded the app metadata into cache with app version {}", appVersion);
            // The stored timestamp is the row's updated_date, taken from appInfo.
            appCache.putTimestamp(appVersion, appInfo.getLastReloadedTime());
            // Opens a second connection for the asset query while the outer application result set
            // is still open.
            loadAssetsByAppInfoPk(appCache, appVersion, appInfo.getAppID());
            // Adds this version to the data adapter cache's updated-or-created set; reached only
            // when every earlier step succeeded.
            appCache.getDataAdapterCache().getUpdatedOrCreatedServices().add(appVersion);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "exception occured while preparing app metadata", e);
        }
        return appMetadata;
    }

    /**
     * Loads every asset linked to the given app_id key through the join on app_asset_info, one row
     * per asset.
     */
    private void loadAssetsByAppInfoPk(ModifiableAppCache appCache, final AppVersion tenantAppVersion,
            int appInfoPk) throws SQLException, DatabaseException {
        DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(), (resultSet) -> {
            // Clean all previous scripts related to namespace
            appCache.getJavaScriptEngineWrapper().removeScriptsByNamespace(tenantAppVersion.toString());
            while (resultSet.next()) {

                final Blob assetBlob = resultSet.getBlob("asset_content");
                final String assetName = resultSet.getString("asset_name");
                final String assetType = resultSet.getString("asset_type");
                final String contentType = resultSet.getString("col1");

                loadAssetByContentAndName(assetBlob, assetName, assetType, tenantAppVersion, contentType, appCache);
            }
            // The boolean result is discarded by the caller; only the changes to the cache matter.
            return true;
        }, null, ASSETS_CONTENT_QUERY, appInfoPk);
    }

    /**
     * Decompresses and decrypts the blob according to contentType, then hands the bytes to the
     * manager for assetType.
     */
    public void loadAssetByContentAndName(Blob assetBlob, String assetName, String assetType,
                                                  AppVersion appVersion, String contentType, ModifiableAppCache appCache) throws SQLException {
        LOGGER.D().debugLog(Logger.T, "Started loading asset :{}", assetName);
        // The blob is decoded before the support check, so this work is done even for types whose
        // manager does not load.
        final byte[] assetData = DBUtils.uncompressAndDecrypt(assetBlob, contentType);

        final AssetManager assetManager = AssetType.getAssetManager(assetType);
        // Asset types whose manager reports no loading support are skipped without any message.
        if (assetManager.isLoadingSupported()) {
            assetManager.loadAsset(assetName, appVersion, assetData, appCache);
        }
        LOGGER.D().debugLog(Logger.T, "Done with loading asset : {}", assetName);
    }


    /**
     * Given an appversion and resultset,updates the configuration of corresponding application
     *
     * @param appVersion
     * @param resultSet
     * @throws TenantException
     * @throws SQLException
     */
    protected void updateApplicationConfiguration(AppVersion appVersion, ResultSet resultSet) throws TenantException, SQLException {
        // Expects a configuration column holding JSON, which is parsed into a flat string map.
        String configuration = resultSet.getString("configuration");

        Map<String, String> configMap = JsonUtil.jsonToMap(configuration);
        ApplicationMetadata appMetadata = (ApplicationMetadata) getModifiableAppCacheFromTenantManager(tenantIdentifier).getAppMetadata(appVersion);
        // When the version is not in the cache, the configuration is dropped without an error.
        if (appMetadata != null) {
            appMetadata.populateAppConfig(configMap);
        }
    }

    /**
     * Compares the existing services with the services in the database and removes the deleted ones from the cache
     *
     * @param totalServicesinDb
     * @param existingServiceAndAssets
     */
    protected void removeDeletedServices(TimerDataObject totalServicesinDb, TimerDataObject existingServiceAndAssets) throws SQLException, TenantException, DatabaseException {
        // This is the list held by existingServiceAndAssets, and removeAll below changes it in
        // place.
        List<AppVersion> existingServices = existingServiceAndAssets.getServicesList();
        Map<AppVersion, List<AssetType>> assetTypeMap = existingServiceAndAssets.getAssetTypeMap();
        List<AppVersion> totalServicesInDb = totalServicesinDb.getServicesList();
        ModifiableAppCache konyAppCache = getModifiableAppCacheFromTenantManager(tenantIdentifier);
        if (existingServices != null && totalServicesInDb != null) {
            // Leaves only versions known to the cache data but missing from the database; example:
            // existing [A/1, B/1, C/2] and database [A/1, C/2] leave [B/1]. The match relies on
            // AppVersion equality.
            existingServices.removeAll(totalServicesInDb);
            if (!existingServices.isEmpty()) {
                for (AppVersion appVersion : existingServices) {
                    if(appVersion!=null && konyAppCache != null) {
                        List<AssetType> assetTypeList;
                        // The data adapter is torn down before the version leaves the cache.
                        new DataAdapterTask(konyAppCache).destroyAdapterIfExists(appVersion);
                        konyAppCache.remove(appVersion);
                        /**
                         * For each shared asset type mapped to the deleted service, the assets
                         * of the service are cleared from the cache and the assets of that type
                         * are reloaded from the database.
                         */
                        if (assetTypeMap != null) {
                            assetTypeList = assetTypeMap.get(appVersion);
                            if(assetTypeList !=null){
                                for (AssetType assetTypeEnum : assetTypeList) {
                                    // A type listed twice for the version is cleared and reloaded
                                    // twice, since the list keeps one entry per asset row.
                                    if (assetTypeEnum.isShared() && !assetTypeEnum.isDataAdapterType()) {
                                        AssetType.getAssetManager(assetTypeEnum.getType()).clearAssetCache(konyAppCache, appVersion);
                                        loadAllAssetsFromDatabaseByAssetType(assetTypeEnum.getType(), konyAppCache);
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
     * Deletes a Service
     *
     * @param konyAppCache
     * @param appVersion
     */
    @Override
    public void deleteService(ModifiableAppCache konyAppCache, AppVersion appVersion) throws SQLException, TenantException, DatabaseException {
        // Asset types are read from the database before anything is removed, one entry per linked
        // asset row, so a repeated type is handled repeatedly.
        List<AssetType> assetTypeList = appVersion != null ? getAssetTypeListByTenantAppVersion(appVersion) : null;
        if(appVersion!=null && konyAppCache != null){
            new DataAdapterTask(konyAppCache).destroyAdapterIfExists(appVersion);
            // Unlike removeDeletedServices, this path also drops the version's processor metadata.
            konyAppCache.removeProcessorMetadata(appVersion);
            konyAppCache.remove(appVersion);
            // assetTypeList is non-null here because it is only null when appVersion is null,
            // which the check above excludes.
            for (AssetType assetType : assetTypeList) {
                if (assetType.isShared() && !assetType.isDataAdapterType()) {
                    AssetType.getAssetManager(assetType.getType()).clearAssetCache(konyAppCache, appVersion);
                    loadAllAssetsFromDatabaseByAssetType(assetType.getType(), konyAppCache);
                }
            }
        }
    }

    /**
     * reload the configuration properties of CLIENT and SERVER after pulling
     * the configuration changes from the given time stamp to current time stamp
     *
     * @param lastUpdatedTimeStamp
     */
    @Override
    public Timestamp reloadUpdatedConfigServiceParams(Timestamp lastUpdatedTimeStamp) throws SQLException, TenantException {
        LOGGER.D().debugLog(Logger.T, "Reloading Config Service Params in timer..");

        final Map<String, Map<String,String>> configMap = new HashMap<>();

        // Fills configMap as a side effect and returns the last row's updated_date, or null when
        // nothing changed after lastUpdatedTimeStamp.
        Timestamp latestReloadedTime = DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(
                getConnection(), rs -> {
                    return getConfigByGroup(rs, configMap);
                }, null, UPDATED_CONFIGS_QUERY, lastUpdatedTimeStamp);

        // A second query on a fresh connection lists every property name now in the table,
        // grouped, to go alongside the changed values.
        Map<String, List<String>> currentPropNamesPerGroupMap = DatabaseManagerFactory.getDatabaseManager()
                .executeQueryAndCloseConnection(getConnection(), AbstractTimerCacheUpdateService::getPropertyNamesByGroup,
                        null, ALL_CONFIGS_QUERY);

        // Group ids of the server and client configuration properties.
        final String serverConfigGroupId =  "SC";
        final String clientConfigGroupId =  "CC";

        ConfigurationProperties configProperties = getConfigServicesBean(tenantIdentifier);
        // Only the SC and CC groups are passed on, so changes in other groups are read but
        // ignored; a group with no changes or no properties arrives as null.
        ConfigurationPropertiesManager.analyzeDbChangesAndUpdateConfigBean(configProperties,
                configMap.get(serverConfigGroupId), currentPropNamesPerGroupMap.get(serverConfigGroupId),
                configMap.get(clientConfigGroupId), currentPropNamesPerGroupMap.get(clientConfigGroupId));

        // A null return means no rows were newer than lastUpdatedTimeStamp.
        return latestReloadedTime;
    }

    /**
     * This method is responsible for reloading certificates on Http client if there is any change.
     *
     * @throws SQLException
     */
    @Override
    public Timestamp reloadHttpClientWithCerts() throws SQLException {

        Timestamp changedTimeStamp = null;

        final List<ServerCertificate> allCerts = new ArrayList<>();
        LOGGER.D().debugLog(Logger.T, "Reading the certificates as changes are deteced in {}",
                "server_certificate");
        // Below list(allCerts) might be a empty list if there is no certificates.
        // So reinitialize client to drop off existing certs from client.
        DAOFactory.getDAO(ServerCertificateDAO.class).consumeAllCerts(allCerts::add);
        // The client is rebuilt with the full certificate list on every call, not only the changed
        // ones.
        ConnectorUtils.reinitializeWith(allCerts);
        // Uses the updatedTimestamp of the last certificate the DAO handed over; with none, the
        // result is Timestamp(-1), one millisecond before the epoch.
        changedTimeStamp = CollectionUtils.isNotEmpty(allCerts) ? allCerts.get(allCerts.size() -1).getUpdatedTimestamp()
                                                               : new Timestamp(-1);
        return changedTimeStamp;
    }
    /** 
     * Returns Config service properties bean from respective tenant cache
     */
    protected ConfigurationProperties getConfigServicesBean(String tenantId) throws TenantException {
        // Goes through the readable view of the tenant manager and looks the bean up by tenant id
        // on each call.
        return tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantId).
        										getConfigurationProperties();
    }
    
    /**
     * Returns writable app cache from respective tenant cache
     */
    protected ModifiableAppCache getModifiableAppCacheFromTenantManager(String tenantId)
	        throws TenantException {
    	// The cast requires the tenant's AppCache to be a ModifiableAppCache; every cache write in
    	// this class goes through here.
    	return (ModifiableAppCache) tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantId).getAppCache();
    }
    
    @Override
    public void reloadJars() throws DatabaseException, IOException, SQLException, MiddlewareException {
        // Do nothing by default.
    }

    @Override
    public void deleteServices(final TimerNotification timerNotification, final String singleTenantIdentifier)
            throws TenantException, SQLException {
        // Do nothing by default.
    }

    @Override
    public void loadServices(final TimerNotification timerNotification, final Timestamp lastUpdatedTime)
            throws SQLException, Exception {
        // Do nothing by default.
    }
    
    @Override
    public void loadAllServices() throws MiddlewareException, SQLException {
        // Do nothing by default.
    }
    
    WritableTenantEnvManager<AppCache> getWritableTenantEnvManager(){
    	return this.tenantEnvManager;
    }

    /**
     * Runs one query per call on its own connection and maps each asset_type string to an
     * AssetType through getByType.
     */
    private List<AssetType> getAssetTypeListByTenantAppVersion(AppVersion appVersion) throws SQLException {
        return DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(getConnection(), resultSet -> {
            List<AssetType> assetTypeList = new ArrayList<>();
            while (resultSet.next()) {
                final String assetType = resultSet.getString("asset_type");
                AssetType assetTypeEnum = AssetType.getByType(assetType);
                assetTypeList.add(assetTypeEnum);
            }
            return assetTypeList;
        }, null, ASSET_TYPE_LIST_QUERY, appVersion.getAppId(), appVersion.getVersion());
    }

    /**
     * For each service row it calls getAssetTypeListByTenantAppVersion, so n services mean n extra
     * queries, each on its own connection, while this result set stays open.
     */
    private TimerDataObject getAllServiceIdsBeforeGivenTimestamp(ResultSet resultSet) throws SQLException {
        // Column 3 is updated_date in the service id query's select list.
        int updatedDateColumnIndex = 3;
        Timestamp updatedDate;
        List<AppVersion> serviceIdList = new ArrayList<>();
        Map<AppVersion, List<AssetType>> assetTypeListByAppVersion = new HashMap<>();
        updatedDate = null;
        while (resultSet.next()) {
            AppVersion appVersion = new AppVersion(resultSet.getString("application_id"), resultSet.getString("app_version"));
            // Overwritten on each row; with ascending order the final value is the newest
            // updated_date not after the bound, and it stays null when no rows match.
            updatedDate = resultSet.getTimestamp(updatedDateColumnIndex);
            List<AssetType> assetTypeList = getAssetTypeListByTenantAppVersion(appVersion);
            assetTypeListByAppVersion.put(appVersion, assetTypeList);
            serviceIdList.add(appVersion);

        }
        // The first constructor argument is null; only the service list, newest timestamp and
        // asset type map are filled.
        return new TimerDataObject(null, serviceIdList, updatedDate, assetTypeListByAppVersion);
    }

    /**
     * The parameter is reassigned per row, so the return is the last row's time, or the input
     * itself when the result set is empty.
     */
    private Timestamp populateAppCache(ResultSet rs,Timestamp lastReloadedTime) throws SQLException, TenantException {
    	while (rs.next()) {
            lastReloadedTime = populateAppCache(rs);
        }
    	return lastReloadedTime;
    }

    private static Map<String, List<String>> getPropertyNamesByGroup(ResultSet rs)
            throws SQLException {
        Map<String, List<String>> currentPropNamesPerGroupMap = new HashMap<>();
        while (rs.next()) {
            String groupId = rs.getString("group_id");
            String propName = rs.getString("prop_name");
            // Creates the group's list on first sight; example: rows (SC,a), (CC,b), (SC,c) give
            // SC with [a, c] and CC with [b].
            if (currentPropNamesPerGroupMap.get(groupId) == null) {
                currentPropNamesPerGroupMap.put(groupId, new ArrayList<String>());
            }
            currentPropNamesPerGroupMap.get(groupId).add(propName);
        }
        return currentPropNamesPerGroupMap;
    }

    private static Timestamp getConfigByGroup(ResultSet rs, Map<String, Map<String,String>> configMap) throws SQLException {
        Timestamp reloadedTime  = null;
        while (rs.next()) {
            String propName = rs.getString("prop_name");
            String propValue = rs.getString("prop_value");
            boolean encrypted = rs.getBoolean("encrypted");
            String groupId = rs.getString("group_id");
            LOGGER.D().debugLog(Logger.T, "Found updated param: {} {} {}", propName, propValue, groupId);
            if (configMap.get(groupId) == null) {
                configMap.put(groupId, new HashMap<String, String>());
            }
            // Encrypted rows are decrypted before storing; a property updated more than once keeps
            // its newest value because rows arrive oldest first and later puts overwrite earlier
            // ones.
            configMap.get(groupId).put(propName, encrypted ? EncryptDecryptText.decryptText(propValue) : propValue);
            // Ends as the newest updated_date among the rows read.
            reloadedTime = rs.getTimestamp("updated_date");
        }
        return reloadedTime;
    }

    /**
     * Includes applications still loading as well as deployed ones.
     */
    private static String getAllServiceIdsQuery() {
        StringBuilder query = new StringBuilder();
        query.append("select ").append("ai.").append("application_id").append(", ").append("ai.")
                .append("app_version").append(", ").append("ai.").append("updated_date").append(" from ").append("app_info").append(" ai ");
        query.append(" where (ai.app_status ='deployed'").append(" or ai.app_status ='app_loading_inprogress')")
                .append(" and ai.updated_date <= ?  order by ai.updated_date asc");
        return query.toString();
    }

    /**
     * The subquery must yield a single app_id for the application id and version pair for the =
     * comparison to work.
     */
    private static String getAssetTypeListQuery() {
        return new StringBuilder("select ").append("asi.").append("asset_type").append(" from ")
                      .append("asset_info").append(" asi").append(" inner join ").append("app_asset_info").append(" aai").
                                       append("  on asi.asset_id = aai.asset_id ")
                      .append("where aai.app_id = (select ai.app_id from app_info ai where ai.application_id = ? AND ai.app_version = ?)").toString();
    }

    private static String getAssetsContentQuery() {
        return new StringBuilder("select ").append("asi.").append("col1").append(", ").append("asi.")
                      .append("asset_content").append(", ").append("asi.").append("asset_name").append(", ")
                      .append("asi.").append("asset_type").append(" from ").append("asset_info").append(" asi").
                                           append(" inner join ").append("app_asset_info").append(" aai").append(" on asi.asset_id = aai.asset_id ")
                      .append(" where aai.app_id =  ? ").toString();
    }

    /**
     * select * pulls every column; getConfigByGroup reads prop_name, prop_value, encrypted,
     * group_id and updated_date.
     */
    private static String getUpdatedConfigsQuery() {
        return new StringBuilder("select * from ").append("USER_CONFIGURATION")
                .append(" where ").append("updated_date").append(" > ? ").append(" order by ")
                .append("updated_date").append(" asc ").toString();
    }

    private static String getAllConfigsQuery() {
        return new StringBuilder("select ").append("prop_name").append(", ").append("group_id")
                .append(" from ").append("USER_CONFIGURATION").toString();
    }

    /**
     * The left join keeps applications without a server_app_config row, leaving their
     * configuration column null.
     */
    private static String getAllDeployedAppQuery() {
        StringBuilder SELECT_ALL_DEPLOYED_APPS_QUERY = new StringBuilder();
        SELECT_ALL_DEPLOYED_APPS_QUERY.append("select ").append("ai.").append("app_content").append(", ")
                .append("ai.").append("col1").append(", ").append("ai.").append("app_version").append(", ")
                .append("ai.").append("application_id").append(", ").append("ai.").append("updated_date")
                .append(", ").append("ac.").append("configuration").append(", ").append("ai.").append("jar_module")
                .append(", ").append("ai.").append("app_id").append(" from ").append("app_info")
                .append(" ai left join ").append("server_app_config").append(" ac on ac.app_id=ai.app_id")
                .append(" where ai.app_status in ('deployed','app_loading_inprogress') ");
        return SELECT_ALL_DEPLOYED_APPS_QUERY.toString();
    }
}
