/*
 * Refreshes one tenant's in-memory application cache, asset cache, configuration bean and HTTP
 * client certificates from the tenant's database. Each query method gets a connection from
 * getConnection, which switches it to the tenant schema, and hands it to
 * MiddlewareDbManager.executeQueryAndCloseConnection along with a result-set callback; checked
 * exceptions thrown inside those callbacks escape through rethrow. Deployed application rows
 * become ApplicationInfo objects, are built into ApplicationMetadata and stored in the
 * ModifiableAppCache together with the app's assets, timestamp and processor metadata. The removal
 * paths compare service lists from the database with those held in memory, drop stale entries and
 * reload shared asset types. Several reload methods return the last updated_date they saw, so the
 * caller can pass it back as the next lower bound.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.ServerCertificateDAO;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.jsonpath.JsonUtil;
import com.solvavo.middleware.asset.AssetManager;
import com.solvavo.middleware.asset.AssetType;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.classloader.resources.ConfigurationPropertiesManager;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterTask;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.ApplicationInfo;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.TimerDataObject;
import com.solvavo.middleware.utilities.DBUtils;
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
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the tenant identity and schema that every query and cache lookup here depends on; the
 * three constructors fill different subsets of these fields.
 */
public abstract class AbstractTimerCacheUpdateService implements TimerCacheUpdateService {

    private static final Logger LOGGER = LogManager.getLogger(AbstractTimerCacheUpdateService.class);

    /**
     * Each SQL string is built once, when the class loads, by a static builder that uses only
     * literals, so the order of these initializers does not matter.
     */
    private static final String ALL_SERVICE_IDS_QUERY = getAllServiceIdsQuery();

    private static final String ASSET_TYPE_LIST_QUERY = getAssetTypeListQuery();

    private static final String ASSETS_CONTENT_QUERY = getAssetsContentQuery();

    private static final String UPDATED_CONFIGS_QUERY = getUpdatedConfigsQuery();

    private static final String ALL_DEPLOYED_APPS_QUERY = getAllDeployedAppQuery();

    private static final String ALL_CONFIGS_QUERY = getAllConfigsQuery();

    /**
     * Used to reach the tenant bean and to load into the cache; the schema-only constructor leaves
     * it null, so such an instance cannot use those paths.
     */
    protected WritableTenantEnvManager tenantEnvManager;

    protected String tenantIdentifier;

    /**
     * When blank, getConnection issues no USE statement and queries run in the admin data source's
     * default schema.
     */
    protected String schemaName;

    public AbstractTimerCacheUpdateService(WritableTenantEnvManager tenantEnvManager, String tenantIdentifier, String schemaName) {
        this.tenantEnvManager = tenantEnvManager;
        this.schemaName = schemaName;
        this.tenantIdentifier = tenantIdentifier;
    }

    /**
     * Leaves tenantIdentifier and schemaName null, so connections stay on the default schema and
     * tenant-bean lookups receive a null identifier.
     */
    public AbstractTimerCacheUpdateService(WritableTenantEnvManager tenantEnvManager) {
        this.tenantEnvManager = tenantEnvManager;
    }

    /**
     * Leaves tenantEnvManager and tenantIdentifier null, so only the plain query paths apply to an
     * instance built this way.
     */
    public AbstractTimerCacheUpdateService(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Kept apart from getConnection so the raw connection source can be overridden within the
     * package; it always uses the admin data source.
     */
    Connection getConnectionCore() throws MiddlewareDbException {
        return MiddlewareDbManager.getConnection(MiddlewareDbManager.getAdminDataSource());
    }

    /**
     * Returns an admin connection switched to the tenant schema, or null after logging when the
     * connection cannot be obtained. A SQLException, for example from USE on a dropped schema,
     * lets TenantUtilities evict the tenant and aborts the run with a RuntimeException. The caller
     * owns the returned connection; every caller here passes it straight to
     * executeQueryAndCloseConnection.
     */
    protected Connection getConnection() {
        Connection connection = null;
	Statement stmt = null;
	try {
	    connection = getConnectionCore();
	    if (StringUtils.isNotBlank(schemaName)) {
		if (LOGGER.isDebugEnabled())
		    LOGGER.debug("Getting connection with schema name : {}", schemaName);
		stmt = connection.createStatement();
		// After this switch, the unqualified table names in the query strings, such as app_info,
		// resolve within the tenant schema.
		stmt.execute("USE " + schemaName);
	    }
        } catch (SQLException sqlException) {
	    // here check if the exception is thrown because schema for given tenant has been deleted, in such case, remove the tenant from tenant manager cache/memory
	    TenantUtilities.removeTenantFromCacheIfSchemaDoesNotExist(tenantEnvManager, tenantIdentifier, sqlException);
	    // The caller never receives this connection, so it has to be closed here before throwing.
	    Closer.closeAllQuietly(connection);
	    connection = null;
	    throw new RuntimeException(String.format("Tenant : [%s] is deleted. So skipping this thread execution.", tenantIdentifier));
	} catch (MiddlewareDbException e) {
	    LOGGER.error("Exception while getting connection with schema {} for tenant {}", schemaName, tenantIdentifier, e);
	    Closer.closeAllQuietly(connection);
	    connection = null;
	} finally {
	    // Only the USE statement is closed here; the connection stays open and keeps its schema
	    // for the caller.
	    Closer.closeAllQuietly(stmt);
	}
        return connection;
    }

    public String getTenantIdentifier() {
	return tenantIdentifier;
    }

    /**
     * Loads every deployed or loading-in-progress application when lastReloadedTime is null,
     * otherwise only those updated after it. Returns the updated_date of the last row handled, or
     * the argument unchanged when no row matches. Example: with 10:00 passed in and rows at 10:05
     * and 10:07, both rows are loaded and 10:07 is returned.
     */
    @Override
    public Timestamp putApplicationsTocachebyGivenTime(Timestamp lastReloadedTime) throws SQLException, MiddlewareException {
        LOGGER.debug("Storing application in database.");
        StringBuilder query = new StringBuilder(ALL_DEPLOYED_APPS_QUERY);
        // The extra filter adds one placeholder, so only the first branch below binds
        // lastReloadedTime; the second branch passes no parameters.
        if (lastReloadedTime != null) {
            query.append("  and ai.updated_date > ? ");
        }
        // Ascending order makes the timestamp of the last row handled also the newest one.
        query.append(" order by ai.updated_date asc");
        return lastReloadedTime != null ?
                MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(), rs -> {
                    try {
                        // rethrow lets a SQLException or TenantException leave the lambda
                        // unwrapped, so the method's declared checked exceptions reach the caller.
                        return populateAppCache(rs, lastReloadedTime);
                    } catch (Throwable thrown) {
                        throw rethrow(thrown);
                    }
                }, null, query.toString(), lastReloadedTime) :
                MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(), rs -> {
                    try {
                        return populateAppCache(rs, lastReloadedTime);
                    } catch (Throwable thrown) {
                        throw rethrow(thrown);
                    }
                }, null, query.toString());
    }

    /**
     * Lists the deployed or loading services updated at or before the given time, each paired with
     * its asset types; the method reference resolves to the private ResultSet overload below.
     */
    @Override
    public TimerDataObject getAllServiceIdsBeforeGivenTimestamp(Timestamp lastUpdatedTime) throws SQLException, MiddlewareDbException {
        return MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(),
                this::getAllServiceIdsBeforeGivenTimestamp, null, ALL_SERVICE_IDS_QUERY, lastUpdatedTime);
    }

    @Override
    public Timestamp copyJarsToFileSystem(Timestamp lastReloadedTime, String jarspath) throws IOException, MiddlewareDbException, SQLException {
        return null;
    }

    @Override
    public TimerDataObject getAllJarIds(Timestamp lastReloadedTime) throws SQLException, MiddlewareDbException {
        return null;
    }

    @Override
    public Timestamp loadAllAssetsFromDatabaseByAssetType(String assetType, ModifiableAppCache appCache) throws SQLException, TenantException, MiddlewareDbException {
        return null;
    }

    @Override
    public Timestamp loadAllAppConfigFromDatabase(Timestamp lastUpdatedTime) throws SQLException, TenantException, MiddlewareDbException {
        return null;
    }

    @Override
    public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject timerDataObject) throws SQLException, MiddlewareException {
        return null;
    }

    @Override
    public TimerDataObject reloadUpdatedJarsAndRemoveDeletedJars(List<String> loadedJars, Timestamp jarUpdatedTime) throws SQLException, IOException, MiddlewareException {
        return null;
    }

    /**
     * Handles only the row the cursor is on now; advancing the cursor is left to the caller. It
     * reads the row's identity and timestamp, then tenantEnvManager.loadIntoCache chooses per
     * environment between a full rebuild in updateCache and the lighter doNotUpdate path. Returns
     * the row's updated_date, and a SQLException from reading columns is wrapped as a
     * TenantException with TENANT_DB_CONNECTION_ERROR.
     */
    @Override
    public Timestamp populateAppCache(ResultSet rs) throws TenantException {
        try {
            String version = rs.getString("app_version");
            String appId = rs.getString("application_id");
            Timestamp lastReloadedTime = rs.getTimestamp("updated_date");
            AppVersion appVersion = new AppVersion(appId, version);
            ModifiableAppCache appCache = getModifiableAppCacheFromTenantManager(tenantIdentifier);
            // Both handler methods read columns from rs themselves, so they rely on running while
            // rs still points at this row.
            tenantEnvManager.loadIntoCache(tenantIdentifier, appVersion, new CacheUpdateHandler() {
                @Override
                public void updateCache(String envGuid) throws TenantException, SQLException {
                    LOGGER.debug("Started updating the cache with AppVersion : {}", appVersion);
                    decompressAndPutApplicationToCache(rs, appVersion, envGuid, appCache);
                    LOGGER.debug("Finished updating the cache with AppVersion : {}", appVersion);
                }

                @Override
                public void doNotUpdate(String envGuid) {
                    // Metadata is rebuilt only when the service-version cache already holds this
                    // app id, and it is not passed to addAppMetadata here. Errors are logged and
                    // swallowed so that the caller's row loop goes on.
                    if (appCache.getServiceVersionCache().contains(appVersion.getAppId())) {
                        try {
                            ApplicationInfo appInfo = getAppInfoFromResultSet(rs);
                            ApplicationHelper.buildAppMetadataFromAppInfo(appInfo, appVersion, appCache, envGuid);
                        } catch(Exception e) {
                            LOGGER.error("Exception occured while putting service {} into cache", appVersion.toString(), e);
                        }
                    }
                }
            });
            return lastReloadedTime;
        } catch (SQLException e) {
            throw new TenantException(e, Opstatus.TENANT_DB_CONNECTION_ERROR, new Object[]{tenantIdentifier, e.getMessage()});
        }
    }

    /**
     * Returns null when reading the row fails. Otherwise it returns prepareApplicationMetadata's
     * result, which may also be null or only partly loaded.
     */
    public ApplicationMetadata decompressAndPutApplicationToCache(ResultSet rs,
                                                                  AppVersion appVersion,
                                                                  String envGuid,
                                                                  ModifiableAppCache appCache) {
        LOGGER.debug("Started building app metadata with app version: {}", appVersion);
        try {
            ApplicationInfo appInfo = getAppInfoFromResultSet(rs);
            return prepareApplicationMetadata(appVersion, envGuid, appCache, appInfo);
        } catch(Exception e) {
            LOGGER.error("Exception occured while putting service {} into cache", appVersion.toString(), e);
            return null;
        }
    }

    /**
     * Columns 1 and 2 are read by position, so app_content and col1 must stay the first two
     * columns of ALL_DEPLOYED_APPS_QUERY; col1 is stored as the content type.
     */
    private ApplicationInfo getAppInfoFromResultSet(ResultSet rs) throws SQLException {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.setAppContent(rs.getBlob(1));
        appInfo.setContentType(rs.getString(2));
        appInfo.setAppID(rs.getInt("app_id"));
        appInfo.setLastReloadedTime(rs.getTimestamp("updated_date"));
        appInfo.setJarModuleName(rs.getString("jar_module"));
        return appInfo;
    }

    /**
     * Adds the metadata to the cache first, then the jar module, processor metadata, timestamp and
     * assets, and finally records the service in the data adapter cache's updated-or-created list.
     * Any exception stops the remaining steps and is only logged. Example: if asset loading fails,
     * the metadata and timestamp stay cached but the service is never added to
     * getUpdatedOrCreatedServices.
     */
    public ApplicationMetadata prepareApplicationMetadata(AppVersion appVersion, String envGuid, ModifiableAppCache appCache, ApplicationInfo appInfo) {
        ApplicationMetadata appMetadata = null;
        try {
            appMetadata = ApplicationHelper.buildAppMetadataFromAppInfo(appInfo, appVersion, appCache, envGuid);
            appCache.addAppMetadata(appVersion, appMetadata);
            appMetadata.setJarModuleName(appInfo.getJarModuleName());
            appCache.addProcessorMetadata(appVersion, ApplicationHelper.preparePrePostProcessorsMetadata(appMetadata, appInfo.getJarModuleName()));
            LOGGER.debug("Successfully loaded the app metadata into cache with app version {}", appVersion);
            appCache.putTimestamp(appVersion, appInfo.getLastReloadedTime());
            loadAssetsByAppInfoPk(appCache, appVersion, appInfo.getAppID());
            appCache.getDataAdapterCache().getUpdatedOrCreatedServices().add(appVersion);
        } catch (Exception e) {
            LOGGER.error("exception occured while preparing app metadata", e);
        }
        return appMetadata;
    }

    /**
     * Opens its own connection through getConnection, separate from any result set the caller may
     * still be iterating, and loads every asset linked to the given app_info primary key.
     */
    private void loadAssetsByAppInfoPk(ModifiableAppCache appCache, final AppVersion tenantAppVersion, int appInfoPk) throws SQLException, MiddlewareDbException {
        MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(), rs -> {
            try {
                // Scripts under this version's namespace are cleared before the loop, so assets no
                // longer linked in the database do not outlive the reload.
                appCache.getJavaScriptEngineWrapper().removeScriptsByNamespace(tenantAppVersion.toString());
                while (rs.next()) {
                    Blob assetBlob = rs.getBlob("asset_content");
                    String assetName = rs.getString("asset_name");
                    String assetType = rs.getString("asset_type");
                    // col1 is passed on as the content type that tells
                    // DBUtils.uncompressAndDecrypt how to unpack the blob.
                    String contentType = rs.getString("col1");
                    loadAssetByContentAndName(assetBlob, assetName, assetType, tenantAppVersion, contentType, appCache);
                }
                return true;
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }, null, ASSETS_CONTENT_QUERY, appInfoPk);
    }

    /**
     * The blob is unpacked before the type check, so it is read even when the type's AssetManager
     * reports that loading is not supported and the asset is skipped.
     */
    public void loadAssetByContentAndName(Blob assetBlob, String assetName, String assetType,
            AppVersion appVersion, String contentType, ModifiableAppCache appCache) throws SQLException {
        LOGGER.debug("Started loading asset :{}", assetName);
        byte[] assetData = DBUtils.uncompressAndDecrypt(assetBlob, contentType);
        AssetManager assetManager = AssetType.getAssetManager(assetType);
        if (assetManager.isLoadingSupported()) {
            assetManager.loadAsset(assetName, appVersion, assetData, appCache);
        }
        LOGGER.debug("Done with loading asset : {}", assetName);
    }

    /**
     * Parses the configuration column's JSON into a string map and applies it to the metadata
     * already cached for appVersion; that metadata must be present before this is called.
     */
    protected void updateApplicationConfiguration(AppVersion appVersion, ResultSet resultSet)
            throws TenantException, SQLException {
        String configuration = resultSet.getString("configuration");
        Map<String, String> configMap = JsonUtil.jsonToMap(configuration);
        ApplicationMetadata appMetadata = (ApplicationMetadata) getModifiableAppCacheFromTenantManager(tenantIdentifier)
                .getAppMetadata(appVersion);
        appMetadata.populateAppConfig(configMap);
    }

    /**
     * removeAll keeps in existingServices only those services missing from the database list,
     * matched by AppVersion equality. Example: existing [A:1, B:1] and database [A:1] leave [B:1],
     * whose adapter, cache entry and shared assets are then removed.
     */
    protected void removeDeletedServices(TimerDataObject totalServicesinDb, TimerDataObject existingServiceAndAssets)
            throws SQLException, TenantException, MiddlewareDbException {
        List<AppVersion> existingServices = existingServiceAndAssets.getServicesList();
        Map<AppVersion, List<AssetType>> assetTypeMap =  existingServiceAndAssets.getAssetTypeMap();
        List<AppVersion> totalServicesInDb = totalServicesinDb.getServicesList();
        ModifiableAppCache konyAppCache = getModifiableAppCacheFromTenantManager(tenantIdentifier);
        if (existingServices != null && totalServicesInDb != null) {
            existingServices.removeAll(totalServicesInDb);
            if (!existingServices.isEmpty()) {
                for (AppVersion appVersion : existingServices) {
                    if (appVersion != null && konyAppCache != null) {
                        new DataAdapterTask(konyAppCache).destroyAdapterIfExists(appVersion);
                        konyAppCache.remove(appVersion);
                        if (assetTypeMap != null) {
                            List<AssetType> assetTypeList = assetTypeMap.get(appVersion);
                            if (assetTypeList != null) {
                                for (AssetType assetTypeEnum : assetTypeList) {
                                    // Shared asset types other than data adapter ones are cleared
                                    // for this service and then reloaded by type through
                                    // loadAllAssetsFromDatabaseByAssetType; a type shared by
                                    // several removed services is reloaded once for each of them.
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
     * Reads the service's asset types from the database before touching the cache. If its app_info
     * row is already gone, the subquery matches nothing, the list is empty and no shared type is
     * reloaded. Unlike removeDeletedServices, it also drops the processor metadata.
     */
    @Override
    public void deleteService(final ModifiableAppCache konyAppCache, AppVersion appVersion)
            throws SQLException, TenantException, MiddlewareDbException {
        List<AssetType> assetTypeList = getAssetTypeListByTenantAppVersion(appVersion);
        if (appVersion != null && konyAppCache != null) {
            new DataAdapterTask(konyAppCache).destroyAdapterIfExists(appVersion);
            konyAppCache.removeProcessorMetadata(appVersion);
            konyAppCache.remove(appVersion);
            for (AssetType assetType : assetTypeList) {
                if (assetType.isShared() && !assetType.isDataAdapterType()) {
                    AssetType.getAssetManager(assetType.getType()).clearAssetCache(konyAppCache, appVersion);
                    loadAllAssetsFromDatabaseByAssetType(assetType.getType(), konyAppCache);
                }
            }
        }
    }

    /**
     * Maps each asset_type string through AssetType.getByType and keeps duplicates, so a service
     * with two assets of one type lists that type twice, and callers clear and reload it twice.
     */
    private List<AssetType> getAssetTypeListByTenantAppVersion(AppVersion appVersion) throws SQLException {
        return MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(), rs -> {
            try {
                List<AssetType> assetTypeList = new ArrayList<>();
                while (rs.next()) {
                    String assetType = rs.getString(1);
                    AssetType assetTypeEnum = AssetType.getByType(assetType);
                    assetTypeList.add(assetTypeEnum);
                }
                return assetTypeList;
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }, null, ASSET_TYPE_LIST_QUERY, appVersion.getAppId(), appVersion.getVersion());
    }

    /**
     * Runs two queries: the rows changed after lastUpdatedTimeStamp, grouped into configMap by
     * group_id, and the names of all current properties per group. Both sets are passed for the SC
     * and CC groups to ConfigurationPropertiesManager. Returns the updated_date of the last
     * changed row, or null when nothing changed.
     */
    @Override
    public Timestamp reloadUpdatedConfigServiceParams(Timestamp lastUpdatedTimeStamp)
            throws SQLException, TenantException {
        LOGGER.debug("Reloading Config Service Params in timer..");
        // map for prop group id and prop name, and value map
        final Map<String, Map<String, String>> configMap = new HashMap<>();
        // The callback fills configMap as a side effect and returns only the timestamp.
        Timestamp latestReloadedTime = MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(), rs -> {
            try {
                return getConfigByGroup(rs, configMap);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }, null, UPDATED_CONFIGS_QUERY, lastUpdatedTimeStamp);

        final Map<String, List<String>> currentPropNamesPerGroupMap = MiddlewareDbManager.executeQueryAndCloseConnection(
                getConnection(), AbstractTimerCacheUpdateService::getPropertyNamesByGroup, null, ALL_CONFIGS_QUERY);
        // Only the SC and CC groups are passed on; a group with no changed rows yields null from
        // configMap.get. Example: if only SC rows changed, the client-side argument is null while
        // its full name list is still given.
        final String serverConfigGroupId = "SC";
        final String clientConfigGroupId = "CC";
        final ConfigurationProperties configProperties = getConfigServicesBean(tenantIdentifier);
        ConfigurationPropertiesManager.analyzeDbChangesAndUpdateConfigBean(configProperties,
                configMap.get(serverConfigGroupId), currentPropNamesPerGroupMap.get(serverConfigGroupId),
                configMap.get(clientConfigGroupId), currentPropNamesPerGroupMap.get(clientConfigGroupId));
        return latestReloadedTime;
    }

    /**
     * Collects every certificate through the DAO and reinitializes the connector HTTP client with
     * the full list, even when it is empty. Returns the updated timestamp of the last certificate
     * consumed, or Timestamp(-1), one millisecond before the epoch, when there are none.
     */
    @Override
    public Timestamp reloadHttpClientWithCerts() throws SQLException {
        List<ServerCertificate> allCerts = new ArrayList<>();
        LOGGER.debug("Reading the certificates as changes are deteced in {}", "server_certificate");
        DAOFactory.getDAO(ServerCertificateDAO.class).consumeAllCerts(allCerts::add);
        ConnectorUtils.reinitializeWith(allCerts);
        return CollectionUtils.isNotEmpty(allCerts)
                ? allCerts.get(allCerts.size() - 1).getUpdatedTimestamp()
                : new Timestamp(-1);
    }

    /**
     * Both lookups go from the readable tenant manager to the tenant bean, so the tenant must
     * still be registered there.
     */
    protected ConfigurationProperties getConfigServicesBean(String tenantIdentifier) throws TenantException {
        return tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantIdentifier).getConfigurationProperties();
    }

    /**
     * The cast requires the tenant bean's app cache to be a ModifiableAppCache; any other type
     * fails here with a ClassCastException.
     */
    protected ModifiableAppCache getModifiableAppCacheFromTenantManager(String tenantIdentifier) throws TenantException {
        return (ModifiableAppCache) tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantIdentifier).getAppCache();
    }

    @Override
    public void reloadJars() throws MiddlewareDbException, IOException, SQLException, MiddlewareException {

    }

    @Override
    public void deleteServices(TimerNotification timerNotification, String singleTenantIdentifier) throws TenantException, SQLException {

    }

    @Override
    public void loadServices(TimerNotification timerNotification, Timestamp lastUpdatedTime) throws SQLException, Exception {

    }

    @Override
    public void loadAllServices() throws MiddlewareException, SQLException {

    }

    /**
     * For each service row it runs getAssetTypeListByTenantAppVersion, which opens another
     * connection, so there is one extra query per service. The timestamp returned comes from the
     * last row, which is the newest given the ascending order, or null when no row matches.
     */
    private TimerDataObject getAllServiceIdsBeforeGivenTimestamp(ResultSet rs) throws SQLException {
        List<AppVersion> serviceIdList = new ArrayList<>();
        Map<AppVersion, List<AssetType>> assetTypeListByAppVersion = new HashMap<>();
        Timestamp updatedDate = null;
        while (rs.next()) {
            AppVersion appVersion = new AppVersion(rs.getString(1), rs.getString(2));
            updatedDate = rs.getTimestamp(3);

            List<AssetType> assetTypeList = getAssetTypeListByTenantAppVersion(appVersion);
            assetTypeListByAppVersion.put(appVersion, assetTypeList);

            serviceIdList.add(appVersion);
        }
        return new TimerDataObject(null, serviceIdList, updatedDate, assetTypeListByAppVersion);
    }

    /**
     * Returns the input unchanged when the result set is empty, otherwise the updated_date of the
     * last row.
     */
    private Timestamp populateAppCache(ResultSet rs, Timestamp lastReloadedTime) throws SQLException, TenantException {
        while (rs.next()) {
            lastReloadedTime = populateAppCache(rs);
        }
        return lastReloadedTime;
    }

    /**
     * Groups property names by group_id; rows (SC,a), (SC,b), (CC,c) give {SC=[a,b], CC=[c]}.
     */
    private static Map<String, List<String>> getPropertyNamesByGroup(ResultSet rs) throws SQLException {
        Map<String, List<String>> currentPropNamesPerGroup = new HashMap<>();
        while (rs.next()) {
            String group = rs.getString("group_id"), propName = rs.getString("prop_name");
            if (currentPropNamesPerGroup.get(group) == null) {
                currentPropNamesPerGroup.put(group, new ArrayList<>());
            }
            currentPropNamesPerGroup.get(group).add(propName);
        }
        return currentPropNamesPerGroup;
    }

    /**
     * A later row for the same group and name overwrites the earlier value; rows (SC,x=1,10:00)
     * then (SC,x=2,10:05) leave SC x=2 and return 10:05.
     */
    private static Timestamp getConfigByGroup(ResultSet rs, Map<String, Map<String, String>> configMap)
            throws SQLException {
        Timestamp reloadedTime = null;
        while (rs.next()) {
            String propName = rs.getString("prop_name"), propValue = rs.getString("prop_value"),
                    group = rs.getString("group_id");
            LOGGER.debug("Found updated param: {} {} {}", propName, propValue, group);
            if (configMap.get(group) == null) {
                configMap.put(group, new HashMap<String, String>());
            }
            configMap.get(group).put(propName, propValue);
            reloadedTime = rs.getTimestamp("updated_date");
        }
        return reloadedTime;
    }

    /**
     * Uses <= so that services updated exactly at the given time are included, unlike the strict >
     * used by the incremental queries.
     */
    private static String getAllServiceIdsQuery() {
        return new StringBuilder("select ")
                .append("ai.").append("application_id").append(", ")
                .append("ai.").append("app_version").append(", ")
                .append("ai.").append("updated_date")
                .append(" from ").append("app_info").append(" ai ")
                .append(" where (ai.app_status ='deployed'")
                .append(" or ai.app_status ='app_loading_inprogress')")
                .append(" and ai.updated_date <= ?  order by ai.updated_date asc").toString();
    }

    /**
     * The = subquery requires at most one app_info row per application_id and version; the
     * database rejects the query if more rows match.
     */
    private static String getAssetTypeListQuery() {
        return new StringBuilder("select ")
                .append("asi.asset_type")
                .append(" from ").append("asset_info")
                .append(" asi inner join ").append("app_asset_info")
                .append(" aai  on asi.asset_id = aai.asset_id ")
                .append("where aai.app_id = (select ai.app_id from app_info ai where ai.application_id = ? AND ai.app_version = ?)")
                .toString();
    }

    /**
     * The single parameter is the numeric app_info primary key, not the application_id string.
     */
    private static String getAssetsContentQuery() {
        return new StringBuilder("select ")
                .append("asi.col1").append(", ")
                .append("asi.asset_content").append(", ")
                .append("asi.asset_name").append(", ")
                .append("asi.asset_type")
                .append(" from ").append("asset_info")
                .append(" asi inner join ").append("app_asset_info")
                .append(" aai on asi.asset_id = aai.asset_id ")
                .append(" where aai.app_id =  ? ").toString();
    }

    /**
     * The strict > plus ascending order let the returned last timestamp serve as the next
     * exclusive lower bound.
     */
    private static String getUpdatedConfigsQuery() {
        return new StringBuilder("select * from ").append("USER_CONFIGURATION")
                .append(" where ").append("updated_date").append(" > ? ")
                .append(" order by ").append("updated_date").append(" asc ").toString();
    }

    /**
     * Has no time filter, so it lists every property currently stored, including ones that did not
     * change.
     */
    private static String getAllConfigsQuery() {
        return new StringBuilder("select ")
                .append("prop_name").append(", ")
                .append("group_id").append(" from ")
                .append("USER_CONFIGURATION").toString();
    }

    /**
     * The left join keeps apps that have no server_app_config row, with a null configuration. The
     * WHERE clause comes last so callers can append "and ..." filters and an order by.
     */
    private static String getAllDeployedAppQuery() {
        return new StringBuilder("select ")
                .append("ai.").append("app_content").append(", ")
                .append("ai.").append("col1").append(", ")
                .append("ai.").append("app_version").append(", ")
                .append("ai.").append("application_id").append(", ")
                .append("ai.").append("updated_date").append(", ")
                .append("ac.").append("configuration").append(", ")
                .append("ai.").append("jar_module").append(", ")
                .append("ai.app_id").append(" from ").append("app_info").append(" ai left join ")
                .append("server_app_config ac on ac.app_id=ai.app_id")
                .append(" where ai.app_status in ('deployed','app_loading_inprogress') ")
                .toString();
    }

    // Rethrows checked exceptions from inside lambdas without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the cast never fails and the
        // original throwable propagates as it is. The RuntimeException return type lets callers
        // write throw rethrow(...), so the compiler sees the lambda end there.
        throw (T) thrown;
    }
}
