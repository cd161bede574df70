/*
 * Declares the operations for refreshing cached applications, services, jars, assets, app
 * configuration, service parameters and HTTP client certificates from database state. Most refresh
 * methods take a Timestamp cut-off and return a Timestamp. This lets a caller chain the returned
 * value into its next call. The interface itself does not fix which time is returned. No
 * implementation is shown here, so ordering and caching rules come entirely from the implementing
 * class.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.timer.TimerDataObject;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Each method surfaces database and tenant failures as checked SQLException, TenantException or
 * middleware exceptions. Callers must handle or rethrow them.
 */
public interface TimerCacheUpdateService {

	Timestamp putApplicationsTocachebyGivenTime(Timestamp timestamp) throws SQLException, MiddlewareException;

	TimerDataObject getAllServiceIdsBeforeGivenTimestamp(Timestamp givenTimestamp)
			throws SQLException, MiddlewareDbException;

	Timestamp copyJarsToFileSystem(Timestamp givenTime, String jarRepositoryFolder)
			throws MiddlewareDbException, IOException, SQLException;

	TimerDataObject getAllJarIds(Timestamp givenTimestamp) throws SQLException, MiddlewareDbException;

	Timestamp loadAllAssetsFromDatabaseByAssetType(String assetType, ModifiableAppCache cache)
			throws SQLException, TenantException, MiddlewareDbException;

	Timestamp loadAllAppConfigFromDatabase(Timestamp givenTime)
			throws SQLException, TenantException, MiddlewareDbException;

	TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject timerDataObject)
			throws SQLException, MiddlewareException;

	/**
	 * Takes the ids of jars to act on together with a cut-off time, and reports its outcome as a
	 * TimerDataObject rather than a Timestamp.
	 */
	TimerDataObject reloadUpdatedJarsAndRemoveDeletedJars(List<String> jarIdList, Timestamp givenTime)
			throws SQLException, IOException, MiddlewareException;

	Timestamp reloadUpdatedConfigServiceParams(Timestamp givenTimestamp) throws SQLException, TenantException;

	Timestamp reloadHttpClientWithCerts() throws SQLException;

	/**
	 * Builds cache entries from rows of an already executed query. The caller supplies the
	 * ResultSet positioned before its rows.
	 */
	Timestamp populateAppCache(ResultSet timercaheTenatdApps) throws TenantException, SQLException;

	void deleteService(ModifiableAppCache appCache, AppVersion appVersion)
			throws SQLException, TenantException, MiddlewareDbException;

	void reloadJars() throws MiddlewareDbException, IOException, SQLException, MiddlewareException;

	void deleteServices(TimerNotification timerTime, String appId) throws TenantException, SQLException;

	/**
	 * Declared with a plain Exception, so any checked exception may reach the caller.
	 */
	void loadServices(TimerNotification timeTime, Timestamp givenTimestamp) throws SQLException, Exception;

	void loadAllServices() throws MiddlewareException, SQLException;
}
