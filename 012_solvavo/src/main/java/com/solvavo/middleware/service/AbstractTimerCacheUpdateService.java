/*
 * Refreshes a tenant's in-memory application cache, asset caches and configuration properties from
 * the admin database on a timer. Each database method opens its own connection through
 * getConnection, which switches to schemaName when one is set. The loaders read rows changed after
 * a given timestamp in ascending updated_date order and return the newest timestamp seen, so the
 * next run can resume from it. For each changed app, populateAppCache hands a callback to
 * tenantEnvManager; the callback decompresses the stored app, builds its metadata, loads its
 * assets with a further query, then copies its configuration. removeDeletedServices compares
 * cached versions with those in the database, drops the missing ones and reloads shared asset
 * types, using the tenant fields set by the constructors.
 */
package com.solvavo.middleware.service;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.jsonpath.JsonUtil;
import com.solvavo.middleware.asset.AssetManager;
import com.solvavo.middleware.asset.AssetManagerFactory;
import com.solvavo.middleware.asset.AssetManagerFactory.AssetType;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.classloader.resources.ConfigurationPropertiesManager;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterTask;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.MiddlewareException;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Declared abstract. Several interface methods only return null here, and removeDeletedServices
 * calls loadAllAssetsFromDatabaseByAssetType, so a subclass's override of it decides what a
 * shared-asset reload actually does.
 */
public abstract class AbstractTimerCacheUpdateService implements TimerCacheUpdateService {

    private static final Logger LOGGER = Logger.getLogger(AbstractTimerCacheUpdateService.class);

    /**
     * Gives access to the tenant bean, from which both the app cache and the configuration
     * properties are fetched, and runs the cache-load callback in populateAppCache.
     */
    protected WritableTenantEnvManager tenantEnvManager;

    /**
     * Key used with tenantEnvManager to look up this tenant's bean and cache; it is also used in
     * error messages.
     */
    protected String tenantIdentifier;

    /**
     * When not blank, every connection from getConnection runs a USE on this schema before it is
     * handed out.
     */
    protected String schemaName;

    /**
     * @param schemaName
     */
    public AbstractTimerCacheUpdateService(String schemaName) {
        // tenantEnvManager and tenantIdentifier stay null with this constructor, so only code
        // paths that never read the tenant bean or cache can run on such an instance.
        this.schemaName = schemaName;
    }

    /**
     * @param tenantEnvManager
     */
    public AbstractTimerCacheUpdateService(WritableTenantEnvManager tenantEnvManager) {
        // schemaName stays null here, so getConnection skips the USE statement and connections
        // keep the data source's default schema.
        this.tenantEnvManager = tenantEnvManager;
    }

    public AbstractTimerCacheUpdateService(WritableTenantEnvManager tenantEnvManager, String tenantIdentifier, String schemaName) {
        this.tenantEnvManager = tenantEnvManager;
        this.schemaName = schemaName;
        this.tenantIdentifier = tenantIdentifier;
    }

    /**
     * Every query in this class goes through this admin data source; a null result makes each
     * loader skip its query and return its default.
     */
    DataSource getAdminDataSource() {
        return MiddlewareDbManager.getAdminDataSource();
    }

    /**
     * Returns an open connection that the caller must close; only the helper Statement used for
     * USE is closed here, in the finally block.
     */
    Connection getConnection(DataSource dataSource) {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = MiddlewareDbManager.getConnection(dataSource);
            if (StringUtils.isNotBlank(schemaName)) {
                LOGGER.debug(String.format("Getting connection with schema name : %s", schemaName));
                statement = connection.createStatement();
                // The schema name is concatenated into the statement text rather than bound, since
                // USE takes an identifier, not a parameter.
                statement.execute(new StringBuilder("USE ").append(schemaName).toString());
            }
        } catch (SQLException sqlException) {
            // An SQLException from connecting or switching schema is handed to TenantUtilities
            // together with the tenant, then the connection is closed and a RuntimeException
            // aborts the whole timer run instead of returning.
            TenantUtilities.removeTenantFromCacheIfSchemaDoesNotExist(tenantEnvManager, tenantIdentifier, sqlException);
            Closer.closeAllQuietly(connection);
            throw new RuntimeException(String.format("Tenant : [%s] is deleted. So skipping this thread execution.", tenantIdentifier));
        } catch (MiddlewareDbException e) {
            LOGGER.error(String.format("Exception while getting connection with schema %s for tenant %s", schemaName, tenantIdentifier), e);
            Closer.closeAllQuietly(connection);
        } finally {
            Closer.closeAllQuietly(statement);
        }
        return connection;
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }

    /**
     * 
     * @param lastReloadedTime
     */
    @Override
    public Timestamp putApplicationsTocachebyGivenTime(Timestamp lastReloadedTime, DataAdapterCache dataAdapterCache) throws SQLException, MiddlewareException {
        // The query joins app info with its runtime configuration, and each matching row is loaded
        // into the tenant cache through populateAppCache.
        LOGGER.debug("Storing application in database.");
        DataSource dataSource = getAdminDataSource();
        Connection connection = null;
        PreparedStatement prepareStatement = null;
        ResultSet rs = null;
        // Starts as the caller's value so that when no row is newer, or there is no data source or
        // connection, the same checkpoint is returned.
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
                    StringBuilder query = new StringBuilder("select ");
                    // The left join keeps apps that have no configuration row; for them the
                    // configuration column is null, which updateApplicationConfiguration turns
                    // into an empty config map.
                    query.append("ai.").append(appContent).append(",").append("ai.").append(appContentType).append(",").append("ai.").append(appVersion).append(",")
                        .append("ai.").append(appIdColumnName).append(",").append("ai.").append(updatedDate).append(",").append("ac.").append(configuration).append(",ai.app_id").append(" from ")
                        .append(appInfoTable).append(" ai ")
                        .append(" left join " + appConfigRuntimeTable +" ac on ac.app_id=ai.app_id")
                        .append(" where ai.app_status in ('deployed','app_loading_inprogress') ");

                    // A null timestamp drops the filter, so every app in deployed or
                    // app_loading_inprogress status is read, as on a first load.
                    if (lastReloadedTime != null) {
                        query.append("  and ai.updated_date > ? ");
                    }

                    // Ascending order makes the last row processed the newest one; for example,
                    // with rows updated at 10:05 and 10:07 after a checkpoint of 10:00, the method
                    // returns 10:07.
                    query.append(" order by ai.updated_date asc");
                    prepareStatement = connection.prepareStatement(query.toString());
                    if (lastReloadedTime != null) {
                        prepareStatement.setTimestamp(1, lastReloadedTime);
                    }

                    rs = prepareStatement.executeQuery();
                    while (rs.next()) {
                        // Overwritten per row with that row's updated_date, whether or not the
                        // callback actually updated the cache for it.
                        latestLastReloadedTime = populateAppCache(rs, dataAdapterCache);
                    }
                }
            }
        } finally {
            // Closes result set, statement and connection together, also when populateAppCache
            // throws.
            Closer.closeAllQuietly(rs, prepareStatement, connection);
        }
        return latestLastReloadedTime;
    }

    @Override
    public TimerDataObject getAllServiceIdsBeforeGivenTimestamp(Timestamp lastUpdatedTime) throws SQLException, MiddlewareDbException {
        // Builds a snapshot of every deployed or loading app version updated at or before the
        // given time, with the asset types attached to each, for later comparison in
        // removeDeletedServices.
        DataSource dataSource = getAdminDataSource();
        List<AppVersion> serviceIdList = new ArrayList<>();
        Map<AppVersion, List<AssetType>> assetTypeListByAppVersion = new HashMap<>();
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
                    // The comparison is inclusive, so an app updated exactly at lastUpdatedTime is
                    // part of the snapshot.
                    query.append("ai.").append(appId).append(", ").append("ai.").append(appVersionCol).append(", ai.updated_date ").append(" from ").append(appInfoTable)
                        .append(" ai ").append(" where (ai.app_status ='deployed' or ai.app_status ='app_loading_inprogress') and ai.updated_date <= ?  order by ai.updated_date asc");

                    prepareStatement = connection.prepareStatement(query.toString());
                    prepareStatement.setTimestamp(1, lastUpdatedTime);
                    rs = prepareStatement.executeQuery();
                    while (rs.next()) {
                        AppVersion appVersion = new AppVersion(rs.getString(appId), rs.getString(appVersionCol));
                        // Because rows are ascending, updatedDate ends as the newest timestamp;
                        // with no rows it stays null while the returned object is still created.
                        updatedDate = rs.getTimestamp(3);
                        // Runs one extra query on a separate connection for every row, while this
                        // result set is still open.
                        List<AssetType> assetTypeList = getAssetTypeListByTenantAppVersion(appVersion);
                        assetTypeListByAppVersion.put(appVersion, assetTypeList);
                        serviceIdList.add(appVersion);
                    }
                    // Without a data source or connection this line is never reached and the
                    // method returns null instead of an empty object.
                    dataObject = new TimerDataObject(null, serviceIdList, updatedDate, assetTypeListByAppVersion);
                }
            }
        } finally {
            Closer.closeAllQuietly(rs, prepareStatement, connection);
        }
        return dataObject;
    }

    @Override
    public Timestamp copyJarsToFileSystem(Timestamp lastReloadedTime, String jarspath) throws IOException, MiddlewareDbException, SQLException {
        // Returns null in this base class; the same holds for the following overridable loaders.
        return null;
    }

    @Override
    public TimerDataObject getAllJarIds(Timestamp lastReloadedTime) throws SQLException, MiddlewareDbException {
        return null;
    }

    @Override
    public Timestamp loadAllAssetsFromDatabaseByAssetType(String assetType, ModifiableAppCache appCache, DataAdapterCache dataAdapterCache) throws SQLException,
    TenantException, MiddlewareDbException {
        return null;
    }

    @Override
    public Timestamp loadAllAppConfigFromDatabase(Timestamp lastReloadedTime) throws SQLException, TenantException, MiddlewareDbException {
        return null;
    }

    @Override
    public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject timerDataObject, DataAdapterCache dataAdapterCache) throws SQLException, MiddlewareException {
        return null;
    }

    @Override
    public TimerDataObject reloadUpdatedJarsAndRemoveDeletedJars(List<String> loadedJarIds, Timestamp jarsLastUpdatedTimeStamp) throws SQLException, IOException,
    MiddlewareException {
        return null;
    }

    /**
     * The returned value is this row's updated_date, read before the callback runs, so the
     * caller's checkpoint advances even if loading the app fails.
     */
    private Timestamp populateAppCache(final ResultSet rs, final DataAdapterCache dataAdapterCache) throws TenantException, SQLException {
        String version = rs.getString(OnPremiseMobileFabricEnvironment.APP_VERSION);
        String appId = rs.getString(OnPremiseMobileFabricEnvironment.APP_ID);
        final Timestamp lastReloadedTime = rs.getTimestamp(OnPremiseMobileFabricEnvironment.UPDATED_DATE);
        final AppVersion appVersion = new AppVersion(appId, version);

        // The callback reads the result set's current row, so it gives correct data only when it
        // runs before the caller advances the cursor with rs.next().
        tenantEnvManager.loadIntoCache(tenantIdentifier, appVersion, new CacheUpdateHandler() {

            @Override
            public void updateCache(String envGuid) throws TenantException, SQLException {
                LOGGER.debug("Started updating the cache with AppVersion : " + appVersion);
                ModifiableAppCache appCache = getModifiableAppCacheFromTenantManager(tenantIdentifier);
                // A null result means the app could not be built, so its configuration is not
                // applied to a metadata entry that may not exist.
                if (decompressAndPutApplicationToCache(rs, appVersion, envGuid, appCache, dataAdapterCache) != null) {
                    updateApplicationConfiguration(appVersion, rs);
                }

            }

            @Override
            public void doNotUpdate() {
                // do nothing
            }
        });
        return lastReloadedTime;
    }

    /**
     * @param rs
     * @param appVersion
     * @param envGuid
     * @param appCache
     * @param dataAdapterCache
     */
    public ApplicationMetadata decompressAndPutApplicationToCache(ResultSet rs, AppVersion appVersion, String envGuid, ModifiableAppCache appCache, DataAdapterCache dataAdapterCache) {

        LOGGER.debug("Started building app metadata with app version: " + appVersion);

        InputStream inputStream = null;
        ApplicationMetadata appMetadata = null;
        try {
            // Content type, the numeric app_id key and updated_date are all taken from the same
            // row the caller is positioned on.
            Blob compressedBlob = rs.getBlob(OnPremiseMobileFabricEnvironment.APP_CONTENT);
            String contentType = rs.getString("col1");
            int appInfoPk = rs.getInt("app_id");
            Timestamp lastReloadedTime = rs.getTimestamp(OnPremiseMobileFabricEnvironment.UPDATED_DATE);

            // The blob is decompressed according to the row's content type before being parsed
            // into an Application.
            byte[] decompress = DBUtils.decompress(compressedBlob, contentType);
            inputStream = new ByteArrayInputStream(decompress);
            Application application = ApplicationHelper.buildApplication(inputStream);

            // An exception after this line still leaves appMetadata set, so the caller goes on to
            // apply the configuration even though assets may be partly loaded.
            appMetadata = ApplicationHelper.prepareAppMetadata(application, appCache, appVersion, envGuid);
            LOGGER.debug("Successfully loaded the app metadata into cache with app version" + appVersion);
            // The cache records the row's updated_date as this version's timestamp before its
            // assets are loaded.
            appCache.putTimestamp(appVersion, lastReloadedTime);
            // Opens a second connection while the caller's result set is still open, and loads
            // every asset linked to this app's primary key.
            loadAssetsByAppInfoPk(appCache, appVersion, appInfoPk, dataAdapterCache);
            // Recorded only after assets loaded without error, so the updated-or-created list
            // holds only fully loaded versions.
            dataAdapterCache.getUpdatedOrCreatedServices().add(appVersion);
        } catch (Exception e) {
            // Every failure is logged and swallowed here. A failure before the metadata is
            // prepared returns null, and the caller then skips updateApplicationConfiguration for
            // this version and goes on to the next row.
            LOGGER.error("exception occured while putting into cache", e);
        } finally {
            Closer.closeQuietly(inputStream);
        }
        return appMetadata;
    }

    /**
     * @param appCache
     * @param tenantAppVersion
     * @param appInfoPk
     * @param dataAdapterCache
     * @throws java.sql.SQLException
     */
    private void loadAssetsByAppInfoPk(ModifiableAppCache appCache, AppVersion tenantAppVersion, int appInfoPk, DataAdapterCache dataAdapterCache) throws SQLException,
    MiddlewareDbException {
        // Asset rows are found by joining asset info to the app-asset link table on asset_id and
        // filtering by the app's integer key.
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
                    query.append("asi." + assetContent).append(",").append("asi." + assetNameInDb).append(",").append("asi." + assetTypeInDb).append(" from ").append(assetInfoTable)
                        .append(" asi inner join ").append(appAssetInfoTable).append(" aai on asi.asset_id = aai.asset_id ").append(" where aai.app_id =  ? ");
                    prepareStatement = connection.prepareStatement(query.toString());
                    prepareStatement.setInt(1, appInfoPk);

                    resultSet = prepareStatement.executeQuery();
                    // Each asset row is decompressed and passed to the manager for its type; an
                    // exception stops the remaining assets and reaches
                    // decompressAndPutApplicationToCache, which logs it.
                    while (resultSet.next()) {
                        Blob assetBlob = resultSet.getBlob(OnPremiseMobileFabricEnvironment.ASSET_CONTENT);
                        String assetName = resultSet.getString(assetNameInDb);
                        String assetType = resultSet.getString(assetTypeInDb);
                        String contentType = resultSet.getString(contentTypeInDb);
                        loadAssetByContentAndName(assetBlob, assetName, assetType, tenantAppVersion, contentType, appCache, dataAdapterCache);
                    }
                }
            }
        } finally {
            Closer.closeAllQuietly(resultSet, prepareStatement, connection);
        }
    }

    /**
     * @param assetBlob
     * @param assetName
     * @param assetType
     * @param appVersion
     * @param contentType
     * @param appCache
     * @param dataAdapterCache
     * @throws java.sql.SQLException
     */
    public void loadAssetByContentAndName(Blob assetBlob, String assetName, String assetType, AppVersion appVersion, String contentType, ModifiableAppCache appCache,
                                          DataAdapterCache dataAdapterCache) throws SQLException {

        LOGGER.debug("Started loading asset :" + assetName);

        // The blob is decompressed before the support check, so assets of types that are not
        // loaded are still read and decompressed.
        byte[] assetData = DBUtils.decompress(assetBlob, contentType);
        // The manager is chosen from the asset type string stored in the database row.
        AssetManager assetManager = AssetManagerFactory.getAssetManager(assetType);

        // only asset types whose manager supports loading are loaded here
        if (assetManager.isLoadingSupported()) {
            assetManager.loadAsset(assetName, appVersion, assetData, appCache, dataAdapterCache);
        }

        LOGGER.debug("Done with loading asset : " + assetName);
    }

    /**
     * @param appVersion
     * @param resultSet
     * @throws TenantException
     * @throws SQLException
     */
    protected void updateApplicationConfiguration(AppVersion appVersion, ResultSet resultSet) throws TenantException, SQLException {
        // Reads from the row the caller is positioned on, so it must run inside the same callback
        // as decompressAndPutApplicationToCache.
        String configuration = resultSet.getString(OnPremiseMobileFabricEnvironment.CONFIGURATION);
        Map<String, String> configMap = JsonUtil.jsonToMap(configuration);
        // A missing configuration, for example from the left join, becomes an empty map, so the
        // app's existing config is emptied rather than kept.
        if (configMap == null) {
            configMap = new HashMap<>();
        }

        // Expects metadata for this version to exist already, which holds only after
        // decompressAndPutApplicationToCache has prepared it.
        ApplicationMetadata appMetadata = getModifiableAppCacheFromTenantManager(tenantIdentifier).getAppMetadata(appVersion);
        // after creation of app metaData for an existing app , clear the existing config key-values and set
        // them again from the db populated map
        appMetadata.getAppConfig().clear();
        appMetadata.getAppConfig().putAll(configMap);
    }

    protected void removeDeletedServices(TimerDataObject totalServicesinDb, TimerDataObject existingServiceAndAssets, DataAdapterCache dataAdapterCache) throws SQLException, TenantException,
            MiddlewareDbException {

        // Takes the cached snapshot and the database snapshot; only versions in the first and not
        // in the second are removed.
        List<AppVersion> existingServices = existingServiceAndAssets.getServicesList();
        Map<AppVersion, List<AssetType>> assetTypeMap = existingServiceAndAssets.getAssetTypeMap();
        Set<AssetType> sharedAssetSet = new HashSet<>();
        List<AppVersion> totalServicesInDb = totalServicesinDb.getServicesList();

        // Looked up before the null checks, so a failure to reach the tenant bean throws even when
        // there is nothing to remove.
        ModifiableAppCache konyAppCache = getModifiableAppCacheFromTenantManager(tenantIdentifier);
        // If either list is null nothing is removed and no shared asset type is reloaded.
        if (existingServices != null && totalServicesInDb != null) {
            // Example: cached [A1, B1, C2] and database [A1, C2] leave [B1], so only B1 is
            // destroyed and removed.
            existingServices.removeAll(totalServicesInDb);

            if (!existingServices.isEmpty()) {
                for (AppVersion appVersion : existingServices) {
                    if ((appVersion != null) && (konyAppCache != null)) {
                        // The data adapter is destroyed before the version leaves the app cache,
                        // since DataAdapterTask is built with that cache.
                        new DataAdapterTask(konyAppCache, dataAdapterCache).destroyAdapterIfExists(appVersion);
                        konyAppCache.remove(appVersion);
                        if (assetTypeMap != null) {
                            List<AssetType> assetTypeList = assetTypeMap.get(appVersion);
                            if (assetTypeList != null) {
                                for (AssetType assetTypeEnum : assetTypeList) {

                                    // Shared types are collected into a set so each is reloaded
                                    // once even when several removed versions used it; data
                                    // adapter assets are left out here.
                                    if (assetTypeEnum.isShared() && !AssetType.DATAADAPTER.equals(assetTypeEnum)) {
                                        sharedAssetSet.add(assetTypeEnum);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // if asset is shared across services reload the service into cache or dataAdapter cache
            for (AssetType sharedAsset : sharedAssetSet) {
                // Each shared asset type's cache is cleared before its reload, so assets of the
                // removed versions do not survive the reload.
                AssetManagerFactory.getAssetManager(sharedAsset.getType()).clearAssetCache();
                // Dispatches to this class's method or a subclass override; the base version
                // returns null and reloads nothing.
                loadAllAssetsFromDatabaseByAssetType(sharedAsset.getType(), konyAppCache, dataAdapterCache);
            }
        }
    }

    /**
     * Returns an empty list when there is no data source, no connection or no asset linked to the
     * version.
     */
    private List<AssetManagerFactory.AssetType> getAssetTypeListByTenantAppVersion(AppVersion appVersion) throws SQLException, MiddlewareDbException {
        List<AssetType> assetTypeList = new ArrayList<>();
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
                    // The app's integer key is resolved by a subquery on application id and
                    // version, then used to find its linked asset types.
                    query.append("asi." + assetTypeInDb).append(" from ").append(assetInfoTable).append(" asi inner join ").append(appAssetInfo)
                        .append(" aai  on asi.asset_id = aai.asset_id ").append("where aai.app_id =  ")
                        .append("(select ai.app_id from app_info ai where ai.application_id = ? AND ai.app_version = ?) ");

                    prepareStatement = connection.prepareStatement(query.toString());
                    prepareStatement.setString(1, appVersion.getAppId());
                    prepareStatement.setString(2, appVersion.getVersion());
                    resultSet = prepareStatement.executeQuery();
                    while (resultSet.next()) {
                        String assetType = resultSet.getString(assetTypeInDb);
                        // Each stored type string is mapped to its AssetType constant before being
                        // added; one entry is added per asset row.
                        AssetManagerFactory.AssetType assetTypeEnum = AssetManagerFactory.AssetType.getByType(assetType);
                        assetTypeList.add(assetTypeEnum);
                    }
                }
            }
        } finally {
            Closer.closeAllQuietly(resultSet, prepareStatement, connection);
        }

        return assetTypeList;

    }

    /**
     * 
     * @param lastUpdatedTimeStamp
     * @return
     * @throws SQLException
     * @throws TenantException
     */
    @Override
    public Timestamp reloadUpdatedConfigServiceParams(Timestamp lastUpdatedTimeStamp) throws SQLException, TenantException {
        // Merges changed configuration rows and the full list of current property names, then
        // hands both for the server and client groups to ConfigurationPropertiesManager.
        LOGGER.debug("Reloading Config Service Params in timer..");
        Map<String, Map<String, String>> configMap = new HashMap<>();
        Map<String, List<String>> currentPropNamesPerGroupMap = new HashMap<String, List<String>>();
        DataSource dataSource = getAdminDataSource();
        Connection connection = null;
        PreparedStatement newParamPrepareStatement = null;
        PreparedStatement propNamePrepareStatement = null;
        ResultSet newParamResultSet = null;
        ResultSet propNamesResultSet = null;
        // Only the SC and CC groups are passed on; rows in other groups are read but not used.
        String serverConfigGroupId = "SC";
        String clientConfigGroupId = "CC";
        String groupId = "group_id";
        String propNameCol = "prop_name";
        String propValCol = "prop_value";
        // Fetched before the try block, so a TenantException here is thrown without the error log
        // below.
        ConfigurationProperties configProperties = getConfigServicesBean(tenantIdentifier);

        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                if (connection != null) {

                    String userConfigTable = OnPremiseMobileFabricEnvironment.USER_CONFIGURATION_TABLE;
                    String updatedDate = OnPremiseMobileFabricEnvironment.UPDATED_DATE;
                    // This second query has no timestamp filter, so it lists every property name
                    // still present, which lets the config bean see names that were deleted.
                    StringBuilder propNamesInDbQuery = new StringBuilder("select ").append(propNameCol).append(", ").append(groupId).append(" from ").append(userConfigTable);

                    // The first query returns whole rows, limited to those changed after the
                    // checkpoint when one is given.
                    StringBuilder newParamsQuery = new StringBuilder("select * from ").append(userConfigTable);

                    // this will not be null always. ideally this is null on the first restart and fetches all the
                    // existing values in db
                    if (lastUpdatedTimeStamp != null) {
                        newParamsQuery.append(" where ").append(updatedDate).append(" > ? ");
                    }
                    newParamsQuery.append(" order by ").append(updatedDate).append(" asc ");

                    newParamPrepareStatement = connection.prepareStatement(newParamsQuery.toString());
                    if (lastUpdatedTimeStamp != null) {
                        newParamPrepareStatement.setTimestamp(1, lastUpdatedTimeStamp);
                    }

                    // gets the last updated time stamp
                    newParamResultSet = newParamPrepareStatement.executeQuery();
                    while (newParamResultSet.next()) {
                        String propName = newParamResultSet.getString(propNameCol);
                        String propValue = newParamResultSet.getString(propValCol);
                        String group = newParamResultSet.getString(groupId);

                        LOGGER.debug("Found updated param : " + propName + " " + group);

                        // Builds group to name to value; a name repeated within a group keeps its
                        // latest value, as rows arrive in ascending order.
                        if (configMap.get(group) == null) {
                            configMap.put(group, new HashMap<String, String>());
                        }
                        configMap.get(group).put(propName, propValue);
                        // Advances the checkpoint row by row; with no changed rows the caller's
                        // timestamp is returned unchanged.
                        lastUpdatedTimeStamp = newParamResultSet.getTimestamp(updatedDate);
                    }

                    // get only the current names in db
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
            }
            
            // Runs even without a data source or connection, then with null maps for both groups.
            ConfigurationPropertiesManager.analyzeDbChangesAndUpdateConfigBean(configProperties, configMap.get(serverConfigGroupId), currentPropNamesPerGroupMap.get(serverConfigGroupId),
                                                                                                configMap.get(clientConfigGroupId), currentPropNamesPerGroupMap.get(clientConfigGroupId));
        } catch (Exception e) {
            LOGGER.error("Exception in timer while reloading Config Services....");
            // The catch logs and rethrows; Java's precise rethrow lets this compile against the
            // declared SQLException and TenantException.
            throw e;
        } finally {
            Closer.closeAllQuietly(propNamesResultSet, newParamResultSet, propNamePrepareStatement, newParamPrepareStatement, connection);
        }
        return lastUpdatedTimeStamp;
    }

    /**
     * Each call goes through the readable tenant manager to the tenant bean and returns that
     * bean's configuration properties.
     */
    private ConfigurationProperties getConfigServicesBean(String tenantIdentifier) throws TenantException {
        return tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantIdentifier).getConfigurationProperties();
    }

    /**
     * The tenant bean's app cache is cast to ModifiableAppCache, so a cache of another type fails
     * here with a ClassCastException.
     */
    private ModifiableAppCache getModifiableAppCacheFromTenantManager(String tenantIdentifier) throws TenantException {
        return (ModifiableAppCache) tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantIdentifier).getAppCahce();
    }
}
