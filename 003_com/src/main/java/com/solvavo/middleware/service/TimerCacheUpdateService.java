/*
 * Declares the operations for loading, reloading and deleting applications, services, jars,
 * assets, app configuration and HTTP client certificates between a database and in-memory caches.
 * It has seventeen methods: eight return a Timestamp, four return a TimerDataObject and five
 * return nothing. No order of calls is fixed by the interface itself.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.db.exceptions.DatabaseException;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.timer.TimerDataObject;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public interface TimerCacheUpdateService {

    /**
     * Takes a Timestamp and returns one; what the returned value marks is set by the
     * implementation, so callers should not assume it equals the input.
     */
    public Timestamp putApplicationsTocachebyGivenTime(Timestamp timestmp) throws SQLException, MiddlewareException;

    public TimerDataObject getAllServiceIdsBeforeGivenTimestamp(Timestamp timestamp) throws SQLException, DatabaseException;

    public Timestamp copyJarsToFileSystem(Timestamp timestamp, String host) throws DatabaseException, IOException, SQLException;

    public TimerDataObject getAllJarIds(Timestamp timestamp) throws SQLException, DatabaseException;

    /**
     * Unlike the other loaders, this takes its time as a String, so the caller supplies it already
     * formatted; the format expected is set by the implementation.
     */
    public Timestamp loadAllAssetsFromDatabaseByAssetType(String timestmp, ModifiableAppCache modifiableAppCache)
            throws SQLException, TenantException, DatabaseException;

    public Timestamp loadAssetFromDatabaseByAssetName(String timestmp, ModifiableAppCache modifiableAppCache) throws SQLException;

    public Timestamp loadAllAppConfigFromDatabase(Timestamp timestamp) throws SQLException, TenantException, DatabaseException;

    public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject input) throws SQLException, MiddlewareException;

    /**
     * Works on a caller-supplied list of ids plus a timestamp, rather than finding ids itself as
     * getAllJarIds does.
     */
    public TimerDataObject reloadUpdatedJarsAndRemoveDeletedJars(List<String> ids, Timestamp stamp) throws SQLException, IOException, MiddlewareException;

    public Timestamp reloadUpdatedConfigServiceParams(Timestamp timestmp) throws SQLException, TenantException;

    public Timestamp reloadHttpClientWithCerts() throws SQLException;

    /**
     * Reads rows from a JDBC ResultSet the caller opened; the interface does not say who closes it
     * or where the cursor must start.
     */
    public Timestamp populateAppCache(ResultSet rs) throws TenantException, SQLException;

    public void deleteService(ModifiableAppCache modifiableAppCache, AppVersion trimmedAppVersion)
            throws SQLException, TenantException, DatabaseException;

    public void reloadJars() throws DatabaseException, IOException, SQLException, MiddlewareException;

    public void deleteServices(TimerNotification message, String trimmedAppVersion) throws TenantException, SQLException;

    /**
     * Declares plain Exception, so any caller must catch or rethrow Exception in general, not only
     * SQLException.
     */
    public void loadServices(TimerNotification message, Timestamp api_Version) throws SQLException, Exception;

    public void loadAllServices() throws MiddlewareException, SQLException;

}
