/*
 * Keeps a tenant's in-memory caches and the middleware class loader in step with the admin
 * database by polling its tables. Most query methods fetch rows newer than a stored timestamp.
 * Each one opens a connection from the admin data source, walks rows in ascending updated_date
 * order and returns the newest timestamp it saw; callers keep that timestamp and pass it back next
 * round as the lower bound. Jar handling compares database ids with ids already loaded and, on any
 * change, rebuilds the class loader from every jar blob copied to disk. Service reloads chain
 * application loading, app-diff caching and removal of services no longer in the database.
 */
package com.solvavo.middleware.service;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.MiddlewareClassloader;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.impl.AbstractEnvironment;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.objservices.metadata.MetadataUtils;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.TimerDataObject;
import com.solvavo.middleware.utilities.MiddlewareIOUtils;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class DbTimerCacheUpdateServiceImpl extends AbstractTimerCacheUpdateService {

    /**
     * @param tenantEnvManager -{@link WritableTenantEnvManager}
     */
    public DbTimerCacheUpdateServiceImpl(WritableTenantEnvManager tenantEnvManager) {
        super(tenantEnvManager);
    }

    public DbTimerCacheUpdateServiceImpl(WritableTenantEnvManager tenantEnvManager, String tenantIdentifier) {
        super(tenantEnvManager, tenantIdentifier, null);
    }

    /**
     * Caches published app diffs whose updated_date lies in the half-open window (startReloadTime,
     * lastReloadedTime]. For example, a stored time of 10:00 and a newest application time of
     * 10:05 picks up a diff stamped 10:05 but not one stamped 10:00. Nothing is cached when no
     * data source or connection is available.
     */
    public void calculateAppDiffoInfo(Timestamp startReloadTime, Timestamp lastReloadedTime) throws TenantException, MiddlewareDbException, SQLException {
        DataSource dataSource = getAdminDataSource();
        Connection connection = null;
        PreparedStatement appDiffPreparedStatement = null;
        ResultSet appDiffResultSet = null;
        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                if (connection != null) {
                    StringBuilder appDiffQuery = new StringBuilder("select ");
                    appDiffQuery.append("adi.*, ");
                    appDiffQuery.append("ai.").append(OnPremiseMobileFabricEnvironment.APP_ID);
                    appDiffQuery.append(", ai.").append(OnPremiseMobileFabricEnvironment.APP_VERSION);
                    appDiffQuery.append(" from ").append(AbstractEnvironment.APP_DIFF_INFO_TABLE).append(" adi, ");
                    appDiffQuery.append(OnPremiseMobileFabricEnvironment.APP_INFO_TABLE).append(" ai");
                    // The join on app_id supplies the app id and version columns that key each
                    // cache entry.
                    appDiffQuery.append(" where adi.app_id=ai.app_id");
                    appDiffQuery.append(" and adi.updated_date > ? ");
                    appDiffQuery.append(" and adi.updated_date <= ? ");
                    // Ascending order means that when one app version has several diffs in the
                    // window, they are put into the cache oldest first.
                    appDiffQuery.append(" order by adi.updated_date asc");
                    appDiffPreparedStatement = connection.prepareStatement(appDiffQuery.toString());
                    appDiffPreparedStatement.setTimestamp(1, startReloadTime);
                    appDiffPreparedStatement.setTimestamp(2, lastReloadedTime);
                    appDiffResultSet = appDiffPreparedStatement.executeQuery();
                    // The cast requires the tenant's app cache to be a ModifiableAppCache; any
                    // other implementation fails here with ClassCastException.
                    ModifiableAppCache appCahce = (ModifiableAppCache) tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantIdentifier).getAppCache();
                    while (appDiffResultSet.next()) {
                        String applicationId = appDiffResultSet.getString(OnPremiseMobileFabricEnvironment.APP_ID);
                        String applicationVersion = appDiffResultSet.getString(OnPremiseMobileFabricEnvironment.APP_VERSION);
                        Blob publishedAppDiffBlob = appDiffResultSet.getBlob(AbstractEnvironment.APP_DIFF_OBJECT);
                        // Both dates go through MetadataUtils.getTimeTillSeconds before being
                        // wrapped in new Timestamp objects. The updated one is handed to the
                        // metadata builder, and the created one is stored with the cache entry.
                        Timestamp createdTimestamp = new Timestamp(MetadataUtils.getTimeTillSeconds(appDiffResultSet.getTimestamp(AbstractEnvironment.CREATED_DATE)));
                        Timestamp updatedTimestamp = new Timestamp(MetadataUtils.getTimeTillSeconds(appDiffResultSet.getTimestamp(AbstractEnvironment.UPDATED_DATE)));
                        String metadataResponse = MetadataUtils.getMetadataFromAppDiffBean(publishedAppDiffBlob,
                                updatedTimestamp);
                        appCahce.putAppDiffResult(
                                new AppVersion(applicationId, applicationVersion),
                                createdTimestamp,
                                metadataResponse);
                    }
                }
            }
        } finally {
            // Runs even when the query or a cache put throws, so the connection is released on
            // every path.
            Closer.closeAllQuietly(appDiffResultSet, appDiffPreparedStatement, connection);
        }
    }

    @Override
    public TimerDataObject reloadUpdatedJarsAndRemoveDeletedJars(List<String> jarsAlreadyLoadeIncache, Timestamp lastReloadedTime) throws IOException, SQLException, MiddlewareException {
        MiddlewareClassloaderManager classLoaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();
        TimerDataObject allJarsData = getAllJarIds(null);
        List<String> totalJarInDb = allJarsData.getJarIdsList();
        TimerDataObject updatejars = getAllJarIds(lastReloadedTime);
        List<String> updatedjars = updatejars.getJarIdsList();
        // Any new or updated jar forces a full reload rather than a partial one.
        if (updatedjars != null && !updatedjars.isEmpty()) {
            return reloadAllJarsFromDb(classLoaderManager, totalJarInDb);
        } else if (jarsAlreadyLoadeIncache != null && totalJarInDb != null) {
            // What is left after removing every id still in the database are deleted jars. For
            // example, a cache of [1, 2, 3] against database ids [1, 2] leaves [3] and triggers a
            // reload. Ids are compared as the decimal strings built by getAllJarIds, so the cached
            // list must use that form.
            jarsAlreadyLoadeIncache.removeAll(totalJarInDb);
            if (!jarsAlreadyLoadeIncache.isEmpty()) {
                return reloadAllJarsFromDb(classLoaderManager, totalJarInDb);
            }
        }
        // When nothing changed, the result carries all database jar ids and the updated_date of
        // the newest jar, or a null date when the table is empty.
        return allJarsData;
    }

    /**
     * Rebuilds the class loader from the full jar table.
     */
    private TimerDataObject reloadAllJarsFromDb(MiddlewareClassloaderManager classLoaderManager, List<String> jarIdsInDb) throws SQLException, IOException, MiddlewareException {
        // Resources registered on the current library loader are captured before refresh, so they
        // can be added to the loader fetched again after load.
        Map<String, Object> existingClassLoaderResources = ((MiddlewareClassloader) classLoaderManager.getMiddlewareLibClassLoader()).getResources();
        classLoaderManager.refresh();
        //load the jar file available in db to file location, This include new jar and updated jar files
        Timestamp lastUpdatedTime = copyJarsToFileSystem(null, classLoaderManager.getDefaultJarLocation());
        classLoaderManager.load();
        ((MiddlewareClassloader) classLoaderManager.getMiddlewareLibClassLoader()).addResources(existingClassLoaderResources);
        // The date returned is that of the newest jar written, which the next poll uses as its
        // lower bound.
        return new TimerDataObject(jarIdsInDb, null, lastUpdatedTime);
    }

    @Override
    public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject existingServiceAndAssets, DataAdapterCache dataAdapterCache) throws SQLException, MiddlewareException {
        Timestamp servicesLastUpdatedTimeStamp = existingServiceAndAssets.getDate();
        Timestamp lastUpdatedTime = putApplicationsTocachebyGivenTime(servicesLastUpdatedTimeStamp, dataAdapterCache);
        calculateAppDiffoInfo(servicesLastUpdatedTimeStamp, lastUpdatedTime);
        TimerDataObject totalServicesinDb = getAllServiceIdsBeforeGivenTimestamp(lastUpdatedTime);
        removeDeletedServices(totalServicesinDb, existingServiceAndAssets, dataAdapterCache);
        return new TimerDataObject(null, totalServicesinDb.getServicesList(), lastUpdatedTime, totalServicesinDb.getAssetTypeMap());
    }

    @Override
    public Timestamp copyJarsToFileSystem(Timestamp lastReloadedTime, String jarsPath) throws IOException, MiddlewareDbException, SQLException {
        DataSource dataSource = getAdminDataSource();
        Connection connection = null;
        PreparedStatement prepareStatement = null;
        Statement statement = null;
        ResultSet rs = null;
        Timestamp updatedDate = null;
        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                if (connection != null) {
                    statement = connection.createStatement();
                    String jarInfoTable = OnPremiseMobileFabricEnvironment.JAR_INFO_TABLE;
                    String jarContent = OnPremiseMobileFabricEnvironment.JAR_CONTENT;
                    String jarNameInDb = OnPremiseMobileFabricEnvironment.JAR_NAME;
                    StringBuilder query = new StringBuilder("select ");
                    query.append(jarContent).append(",").append(jarNameInDb).append(" , updated_date from ").append(jarInfoTable);
                    // The placeholder is added only when a bound exists, so that case needs a
                    // prepared statement and the other a plain statement.
                    if (lastReloadedTime != null) {
                        query.append(" where updated_date > ? ");
                    }
                    query.append(" order by updated_date asc");
                    if (lastReloadedTime != null) {
                        prepareStatement = connection.prepareStatement(query.toString());
                        prepareStatement.setTimestamp(1, lastReloadedTime);
                        rs = prepareStatement.executeQuery();
                    } else {
                        rs = statement.executeQuery(query.toString());
                    }

                    // Rows arrive oldest first, so updatedDate ends as the newest date among the
                    // rows written.
                    while (rs.next()) {
                        Blob jarBlob = rs.getBlob(OnPremiseMobileFabricEnvironment.JAR_CONTENT);
                        String jarName = rs.getString(jarNameInDb);
                        updatedDate = rs.getTimestamp("updated_date");
                        MiddlewareIOUtils.copyBlobToFile(jarBlob, jarsPath, jarName);
                    }
                }
            }
        } finally {
            Closer.closeAllQuietly(rs, prepareStatement, connection, statement);
        }
        return updatedDate;
    }

    @Override
    public TimerDataObject getAllJarIds(Timestamp lastReloadedTime) throws SQLException, MiddlewareDbException {
        DataSource dataSource = getAdminDataSource();
        List<String> jarIdList = new ArrayList<String>();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        TimerDataObject dataObject = null;
        PreparedStatement prepareStatement = null;
        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                if (connection != null) {
                    statement = connection.createStatement();
                    String jarInfoTable = OnPremiseMobileFabricEnvironment.JAR_INFO_TABLE;
                    String jarId = OnPremiseMobileFabricEnvironment.JAR_ID;
                    StringBuilder query = new StringBuilder("select ");
                    query.append(jarId).append(", updated_date from ").append(jarInfoTable);
                    if (lastReloadedTime != null) {
                        query.append(" where updated_date > ? ");
                    }
                    query.append(" order by updated_date asc");
                    if (lastReloadedTime != null) {
                        prepareStatement = connection.prepareStatement(query.toString());
                        prepareStatement.setTimestamp(1, lastReloadedTime);
                        rs = prepareStatement.executeQuery();
                    } else {
                        rs = statement.executeQuery(query.toString());
                    }
                    while (rs.next()) {
                        // Ids are read as integers and turned into decimal strings, the form
                        // reloadUpdatedJarsAndRemoveDeletedJars compares against the cached list.
                        jarIdList.add(String.valueOf(rs.getInt(jarId)));
                        lastReloadedTime = rs.getTimestamp("updated_date");
                    }
                    dataObject = new TimerDataObject(jarIdList, null, lastReloadedTime);
                }
            }
        } finally {
            Closer.closeAllQuietly(rs, statement, connection, prepareStatement);
        }
        return dataObject;
    }

    @Override
    public Timestamp loadAllAssetsFromDatabaseByAssetType(String assetType, ModifiableAppCache appCache, DataAdapterCache dataAdapterCache) throws SQLException, MiddlewareDbException {
        DataSource dataSource = getAdminDataSource();
        Connection connection = null;
        PreparedStatement prepareStatement = null;
        ResultSet resultSet = null;
        Timestamp updatedDate = null;
        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                if (connection != null) {
                    String assetInfoTable = OnPremiseMobileFabricEnvironment.ASSET_INFO_TABLE;
                    String appInfoTable = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
                    String app_asset_info = OnPremiseMobileFabricEnvironment.APP_ASSET_INFO;
                    String assetContent = OnPremiseMobileFabricEnvironment.ASSET_CONTENT;
                    String assetNameInDb = OnPremiseMobileFabricEnvironment.ASSET_NAME;
                    String assetTypeInDb = OnPremiseMobileFabricEnvironment.ASSET_TYPE;
                    String contentTypeInDb = OnPremiseMobileFabricEnvironment.APP_CONTENT_TYPE;
                    String updated_date = "updated_date";
                    String application_id = OnPremiseMobileFabricEnvironment.APP_ID;
                    String appVersion = OnPremiseMobileFabricEnvironment.APP_VERSION;
                    StringBuilder query = new StringBuilder("select ");
                    query.append("ai." + application_id).append(",").append("ai." + appVersion).append(",");
                    query.append("asi." + contentTypeInDb).append(",");
                    query.append("asi." + assetContent).append(",").append("asi." + assetNameInDb).append(",")
                            .append("asi." + assetTypeInDb).append(" ,").append("asi." + updated_date).append(
                                    " from ").append(app_asset_info).append(" aai").append(",").append(appInfoTable).append(" ai ").append(",").append(assetInfoTable).append(" asi ");
                    // The three-table join links assets to applications through the app-asset
                    // table. An asset shared by several apps therefore yields one row, and one
                    // load, per app version.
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
                        updatedDate = resultSet.getTimestamp("updated_date");
                        AppVersion tenantAppVersion = new AppVersion(resultSet.getString(OnPremiseMobileFabricEnvironment.APP_ID), resultSet.getString(OnPremiseMobileFabricEnvironment.APP_VERSION));
                        // Each row is handed over with its app id and version, so the asset lands
                        // under the matching application.
                        loadAssetByContentAndName(assetBlob, assetName, assetType, tenantAppVersion, contentType, appCache, dataAdapterCache);
                    }
                }
            }
        } finally {
            Closer.closeAllQuietly(resultSet, prepareStatement, connection);
        }
        return updatedDate;
    }

    @Override
    public Timestamp loadAllAppConfigFromDatabase(Timestamp lastReloadedTime) throws SQLException, TenantException, MiddlewareDbException {
        DataSource dataSource = getAdminDataSource();
        Connection connection = null;
        PreparedStatement prepareStatement = null;
        ResultSet resultSet = null;
        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                if (connection != null) {
                    String appInfoTable = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
                    String appConfigTable = OnPremiseMobileFabricEnvironment.SERVER_APP_CONFIG;
                    String configuration = OnPremiseMobileFabricEnvironment.CONFIGURATION;
                    String updatedDate = OnPremiseMobileFabricEnvironment.UPDATED_DATE;

                    String applicationId = OnPremiseMobileFabricEnvironment.APP_ID;
                    String appVersion = OnPremiseMobileFabricEnvironment.APP_VERSION;
                    StringBuilder query = new StringBuilder("select ");
                    query.append("ai." + applicationId).append(",").append("ai." + appVersion).append(",");
                    query.append("ac." + configuration).append(",")
                            .append("ac." + updatedDate).append(
                                    " from ").append(appInfoTable).append(" ai").append(",").append(appConfigTable).append(" ac ");
                    query.append(" where ai.app_status in ('deployed','app_loading_inprogress') and ai.app_id = ac.app_id ");
                    if (lastReloadedTime != null) {
                        query.append("  and ac.updated_date > ? ");
                    }
                    query.append(" order by ac.updated_date asc");
                    // Unlike the jar queries, one prepared statement serves both forms, with the
                    // parameter bound only when the clause was added.
                    prepareStatement = connection.prepareStatement(query.toString());
                    if (lastReloadedTime != null) {
                        prepareStatement.setTimestamp(1, lastReloadedTime);
                    }
                    resultSet = prepareStatement.executeQuery();
                    while (resultSet.next()) {
                        // Ends as the newest configuration date. If no row matched, the value
                        // passed in comes back unchanged, so a non-null bound is never turned into
                        // null.
                        lastReloadedTime = resultSet.getTimestamp(updatedDate);
                        AppVersion tenantAppVersion = new AppVersion(resultSet.getString(applicationId), resultSet.getString(appVersion));
                        // The callee gets the result set positioned on the current row; advancing
                        // the cursor there would skip rows in this loop.
                        updateApplicationConfiguration(tenantAppVersion, resultSet);
                    }
                }
            }
        } finally {
            Closer.closeAllQuietly(resultSet, prepareStatement, connection);
        }
        return lastReloadedTime;
    }
}
