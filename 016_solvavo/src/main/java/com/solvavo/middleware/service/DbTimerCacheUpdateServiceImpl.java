/*
 * Reloads one tenant's application cache and the server jar files from database tables. Most
 * loaders copy a static base query, append optional updated_date bounds and an ascending order,
 * then run it through MiddlewareDbManager.executeQueryAndCloseConnection with a row handler. The
 * handlers walk the result set and return the last row's updated_date, which callers keep as the
 * watermark for the next reload. reloadUpdateServicesAndRemoveDeletedServices chains these steps:
 * load applications changed since the stored date, read app diffs in that same window, list
 * current services, then drop those no longer present. tenantEnvManager and tenantIdentifier come
 * from the superclass, and servicesInfoDAO is shared by the process-id based loaders.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.ServicesInfoDAO;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.ClassLoaderProperties;
import com.solvavo.middleware.classloader.MiddlewareClassloader;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.objservices.metadata.MetadataUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.TimerDataObject;
import com.solvavo.middleware.timer.TimerUtils;

import java.io.IOException;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Database-backed timer cache updater; every query opens its own connection through
 * getConnection() and closes it after the handler returns.
 */
public class DbTimerCacheUpdateServiceImpl extends AbstractTimerCacheUpdateService {

    private static final Logger LOGGER = LogManager.getLogger(DbTimerCacheUpdateServiceImpl.class);

    /**
     * Looked up once per instance from DAOFactory and used by loadServices and deleteServices to
     * fetch services by process id.
     */
    private final ServicesInfoDAO servicesInfoDAO;

    /**
     * Base query strings are built once when the class initialises; methods copy them into a
     * StringBuilder before appending clauses, so the constants are never changed.
     */
    private static final String APP_DIFF_QUERY = getAppDiffQuery();

    private static final String JARS_TO_COPY_QUERY = getJarsToCopyQuery();

    private static final String ALL_ASSETS_BY_ASSET_TYPE_QUERY = getAllAssetsByAssetTypeQuery();

    private static final String ALL_APP_CONFIGS_QUERY = getAllAppConfigsQuery();

    public DbTimerCacheUpdateServiceImpl(WritableTenantEnvManager<AppCache> tenantEnvManager) {
        super(tenantEnvManager);
        servicesInfoDAO = DAOFactory.getDAO(ServicesInfoDAO.class);
    }

    /**
     * Binds the service to the given tenant identifier; the third superclass argument is passed as
     * null.
     */
    public DbTimerCacheUpdateServiceImpl(WritableTenantEnvManager<AppCache> tenantEnvManager, String tenantIdentifier) {
        super(tenantEnvManager, tenantIdentifier, null);
        servicesInfoDAO = DAOFactory.getDAO(ServicesInfoDAO.class);
    }

    public void calculateAppDiffoInfo(Timestamp startReloadTime, Timestamp lastReloadedTime)
            throws TenantException, MiddlewareDbException, SQLException {

        // The cast requires the tenant's app cache to be a ModifiableAppCache; any other
        // implementation throws ClassCastException here.
        final ModifiableAppCache appCache = (ModifiableAppCache) tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantIdentifier).getAppCache();

        // Each non-null bound adds its clause, so only diffs with start < updated_date <= last are
        // read. A null bound leaves that side of the window open.
        StringBuilder query = new StringBuilder(APP_DIFF_QUERY);
        if (startReloadTime != null) {
            query.append(" and adi.updated_date > ? ");
        }
        if (lastReloadedTime != null) {
            query.append(" and adi.updated_date <= ? ");
        }
        query.append(" order by adi.updated_date asc");
        // The parameter array keeps only the non-null bounds, in the same order their placeholders
        // were appended. For example, start null and last T gives one placeholder and the array
        // [T].
        MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(), appDiffResultSet -> calculateAppDiffoInfo(appDiffResultSet, appCache), null, query.toString(),
                Stream.of(startReloadTime, lastReloadedTime).filter(Objects::nonNull).toArray());
    }

    @Override
    public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject existingServiceAndAssets)
            throws SQLException, MiddlewareException {
        Timestamp servicesLastUpdatedTimeStamp = existingServiceAndAssets.getDate();
        // Loads applications updated after the stored date and returns the newest updated_date
        // seen, which becomes the upper bound for the diff and service steps below.
        Timestamp lastUpdatedTime = putApplicationsTocachebyGivenTime(servicesLastUpdatedTimeStamp);
        // Reads app diffs in the window (stored date, lastUpdatedTime], so diffs match the
        // applications just loaded.
        calculateAppDiffoInfo(servicesLastUpdatedTimeStamp, lastUpdatedTime);
        TimerDataObject totalServicesinDb = getAllServiceIdsBeforeGivenTimestamp(lastUpdatedTime);
        // Compares the services currently in the database with the ones held before this reload
        // and removes those that are gone.
        removeDeletedServices(totalServicesinDb, existingServiceAndAssets);
        // The returned object carries lastUpdatedTime as the date that the next call will use as
        // its lower bound.
        return new TimerDataObject(null, totalServicesinDb.getServicesList(), lastUpdatedTime,
                totalServicesinDb.getAssetTypeMap());
    }

    public Timestamp copyJarsToFileSystem(String jarsPath) throws IOException, MiddlewareDbException, SQLException {
        // A null bound adds no where clause, so every jar row is copied.
        return copyJarsToFileSystem(null, jarsPath);
    }

    @Override
    public Timestamp copyJarsToFileSystem(Timestamp lastReloadedTime, String jarsPath)
            throws IOException, MiddlewareDbException, SQLException {

        StringBuilder query = new StringBuilder(JARS_TO_COPY_QUERY);

        if (lastReloadedTime != null) {
            query.append(" where updated_date > ? ");
        }

        query.append(" order by updated_date asc");

        // Two calls are needed because the bound parameters must match the number of placeholders
        // in the query.
        if (lastReloadedTime != null) {
           return MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(),
                    rs -> copyToFileSystem(rs, jarsPath), null, query.toString(), lastReloadedTime);
        } else {
           return MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(),
                    rs -> copyToFileSystem(rs, jarsPath), null, query.toString());
        }
    }

    @Override
    public Timestamp loadAllAssetsFromDatabaseByAssetType(String assetType, final ModifiableAppCache appCache)
            throws SQLException, MiddlewareDbException {

        // The asset type is the only bound parameter; the base query already orders by
        // updated_date, so the returned time is the newest asset's.
        return MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(),
                rs -> loadAllAssets(rs, assetType, appCache), null, ALL_ASSETS_BY_ASSET_TYPE_QUERY, assetType);
    }

    @Override
    public Timestamp loadAllAppConfigFromDatabase(Timestamp lastReloadedTime)
            throws SQLException, TenantException, MiddlewareDbException {

        StringBuilder query = new StringBuilder(ALL_APP_CONFIGS_QUERY);

        if (lastReloadedTime != null) {
            query.append("  and ac.updated_date > ? ");
        }

        query.append(" order by ac.updated_date asc");
      // Binds lastReloadedTime only when its placeholder was appended; the base query already has
      // a where clause, so the bound is added with "and".
      return lastReloadedTime != null
                ? MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(),
                        this::loadAllConfigs, null, query.toString(), lastReloadedTime)
                : MiddlewareDbManager.executeQueryAndCloseConnection(getConnection(),
                        this::loadAllConfigs, null, query.toString());
    }

    @Override
    public void reloadJars() throws IOException, SQLException, MiddlewareException {
        final MiddlewareClassloaderManager classLoaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();
        // Resources of the current library class loader are captured before refresh() so they can
        // be added back to the rebuilt loader.
        final Map<String, Object> existingClassLoaderResources = ((MiddlewareClassloader) classLoaderManager.getMiddlewareLibClassLoader()).getResources();
        classLoaderManager.refresh();
        // Copies every jar from the database, with no lower bound, into the default jar location
        // before the new loader is built.
        copyJarsToFileSystem(classLoaderManager.getDefaultJarLocation());
        // The refresher is built only after the jars are on disk and the earlier resources are
        // re-added.
        classLoaderManager.getRefresher().addResources(existingClassLoaderResources).build();
    }

    @Override
    public void loadAllServices() throws MiddlewareException, SQLException {
        // With no notification, a null process id goes to the DAO and the diff read has no window
        // bounds, so all diffs are loaded.
        loadServices(null, null);
    }

    @Override
    public void loadServices(final TimerNotification timerNotification, final Timestamp lastReloadedUpdatedTime)
            throws MiddlewareException, SQLException {
        // The process id is read from the notification details as a Long; each returned service is
        // passed to populateAppCache.
        servicesInfoDAO.getServicesWithProcessId(
                timerNotification != null ? (Long) timerNotification.getNotificationDetail("process_id", Long.class)
                        : null,
                this::populateAppCache);
        // The diff window runs from the last reload time up to the notification's updated date;
        // either bound may be null and is then left open.
        calculateAppDiffoInfo(lastReloadedUpdatedTime,
                timerNotification != null ? timerNotification.getUpdatedDate() : null);
    }

    @Override
    public void deleteServices(final TimerNotification timerNotification, final String singleTenantIdentifier) throws TenantException, SQLException {

        final ModifiableAppCache appCache = getModifiableAppCacheFromTenantManager(singleTenantIdentifier);

        // Failures are logged and not rethrown, so an exception while deleting one service does
        // not escape this callback.
        Consumer<AppVersion> ServiceRemover = appVersion -> {
            try {
                LOGGER.debug("Deleting Service {} from cache", appVersion);
                deleteService(appCache, appVersion);
            } catch (TenantException | MiddlewareDbException | SQLException e) {
                LOGGER.error("Failed to delete service ", e);
            }
        };
        // timerNotification is dereferenced here, so this method needs a non-null notification.
        servicesInfoDAO
                .getDeletedServiceFromProcessId((Long) timerNotification.getNotificationDetail("process_id", Long.class), ServiceRemover);

    }

    /**
     * Applies each row's configuration to its application and version; because rows arrive in
     * ascending updated_date order, the returned value is the newest date, or null when no row
     * matched.
     */
    private Timestamp loadAllConfigs(final ResultSet resultSet) throws SQLException, TenantException {

        Timestamp latestReloadedTime = null;

        while (resultSet.next()) {
            latestReloadedTime = resultSet.getTimestamp("updated_date");
            final AppVersion tenantAppVersion = new AppVersion(resultSet.getString("application_id"),
                    resultSet.getString("app_version"));
            updateApplicationConfiguration(tenantAppVersion, resultSet);
        }
        return latestReloadedTime;
    }

    /**
     * Loads each asset row into appCache, using column col1 as the content type; it returns the
     * last row's updated_date, or null for an empty result.
     */
    private Timestamp loadAllAssets(final ResultSet resultSet, final String assetType,
            final ModifiableAppCache appCache) throws SQLException {

        Timestamp updatedDate = null;

        while (resultSet.next()) {
            final Blob assetBlob = resultSet.getBlob("asset_content");
            final String assetName = resultSet.getString("asset_name");
            final String contentType = resultSet.getString("col1");
            updatedDate = resultSet.getTimestamp("updated_date");
            final AppVersion tenantAppVersion = new AppVersion(resultSet.getString("application_id"),
                    resultSet.getString("app_version"));
            loadAssetByContentAndName(assetBlob, assetName, assetType, tenantAppVersion, contentType,
                    appCache);
        }
        return updatedDate;
    }

    /**
     * Stores each diff under its application id and version with its created time; both timestamps
     * pass through MetadataUtils.getTimeTillSeconds before use, and the method returns true once
     * all rows are stored.
     */
    private static boolean calculateAppDiffoInfo(ResultSet appDiffResultSet, ModifiableAppCache appCache)
            throws SQLException {

        while (appDiffResultSet.next()) {
            final String applicationId = appDiffResultSet.getString("application_id");
            final String applicationVersion = appDiffResultSet.getString("app_version");
            final Blob publishedAppDiffBlob = appDiffResultSet.getBlob("app_diff_object");
            final Timestamp createdTimestamp = new Timestamp(
                    MetadataUtils.getTimeTillSeconds(appDiffResultSet.getTimestamp("created_date")));
            final Timestamp updatedTimestamp = new Timestamp(
                    MetadataUtils.getTimeTillSeconds(appDiffResultSet.getTimestamp("updated_date")));
            final String metadataResponse = MetadataUtils.getMetadataFromAppDiffBean(publishedAppDiffBlob,
                    updatedTimestamp);
            appCache.putAppDiffResult(new AppVersion(applicationId, applicationVersion), createdTimestamp,
                    metadataResponse);
        }
        return true;
    }

    /**
     * Writes each jar blob under jarsPath + module + "/", so jarsPath must end with a separator.
     * For example, "/lib/" with module "core" gives "/lib/core/". A blank module falls back to the
     * default module name.
     */
    private static Timestamp copyToFileSystem(final ResultSet rs, final String jarsPath) throws SQLException, IOException {

        Timestamp updatedDate = null;

        while (rs.next()) {
            final Blob jarBlob = rs.getBlob("jar_content");
            final String jarName = rs.getString("jar_name");
            String jarModuleName = rs.getString("jar_module");
            jarModuleName = StringUtils.isNotBlank(jarModuleName) ? jarModuleName
                    : ClassLoaderProperties.DEFAULT_MODULE_NAME.getName();
            LOGGER.debug("Found jar {} with module {} in DB", jarName, jarModuleName);
            updatedDate = rs.getTimestamp("updated_date");
            TimerUtils.copyBlobToFile(jarBlob, jarsPath.concat(jarModuleName).concat("/"), jarName);
        }
        return updatedDate;
    }

    private static String getAppDiffQuery() {

        // The exclusive lower and inclusive upper updated_date bounds are appended per call.
        return new StringBuilder("select adi.*, ").append("ai.")
                .append("application_id").append(", ai.app_version").append(" from ")
                .append("server_app_diff_info").append(" adi, ").append("app_info")
                .append(" ai").append(" where adi.app_id=ai.app_id").toString();
    }

    /**
     * Has no where clause, so copyJarsToFileSystem starts its optional bound with "where".
     */
    private static String getJarsToCopyQuery() {

        return new StringBuilder("select ").append("jar_content").append(",")
                .append("jar_name").append(",").append("jar_module").append(",")
                .append("updated_date").append(" from ")
                .append("server_jar_info").toString();
    }

    /**
     * Already holds its asset_type placeholder and order by, so callers use it unchanged with one
     * parameter.
     */
    private static String getAllAssetsByAssetTypeQuery() {

        return new StringBuilder("select ").append("ai.")
                .append("application_id").append(",").append("ai.app_version")
                .append(",").append("asi.col1").append(",").append("asi.asset_content").append(",")
                .append("asi.asset_name").append(",").append("asi.asset_type").append(" ,")
                .append("asi.updated_date").append(" from ").append("app_asset_info").append(" aai")
                .append(",").append("app_info").append(" ai ").append(",")
                .append("asset_info").append(" asi ")
                .append(" where aai.app_id = ai.app_id and aai.asset_id = asi.asset_id ").append("  and ")
                .append("asi.").append("asset_type").append(" = ? ").append(" order by updated_date asc")
                .toString();
    }

    /**
     * Only applications in the deployed or app_loading_inprogress state are read; the where clause
     * is already present, so appended bounds start with "and".
     */
    private static String getAllAppConfigsQuery() {

        return new StringBuilder("select ").append("ai.")
                .append("application_id").append(",").append("ai.app_version")
                .append(",").append("ac.configuration").append(",").append("ac.updated_date").append(" from ")
                .append("app_info").append(" ai").append(",")
                .append("server_app_config").append(" ac ")
                .append(" where ai.app_status in ('deployed','app_loading_inprogress') and ai.app_id = ac.app_id ")
                .toString();
    }

}
