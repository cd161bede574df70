/*
 * Declares the operations of a timer cache update service: putting applications into a cache from
 * a given time, listing service and jar ids, copying jars to the file system for a schema, loading
 * assets and app configuration, and reloading changed services, jars and configuration parameters.
 * Each method returns either a Timestamp or a TimerDataObject, and failures surface as SQL,
 * database, tenant, middleware or IO exceptions.
 */
package com.solvavo.middleware.service;

import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.timer.TimerDataObject;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public interface TimerCacheUpdateService {

	public Timestamp putApplicationsTocachebyGivenTime(Timestamp ts,
			DataAdapterCache cache) throws SQLException, MiddlewareException;

	TimerDataObject getAllServiceIdsBeforeGivenTimestamp(Timestamp ts)
			throws SQLException, MiddlewareDbException;

	/**
	 * The only method here scoped by a schema name, and one of two that can also fail with
	 * IOException.
	 */
	Timestamp copyJarsToFileSystem(Timestamp lastTimeStamp, String schemaName)
			throws MiddlewareDbException, IOException, SQLException;

	TimerDataObject getAllJarIds(Timestamp timestamp) throws SQLException,
			MiddlewareDbException;

	/**
	 * This method is for loading all assets of the specified type.
	 * 
	 * @param type
	 * @param appCache
	 * @param dataAdapterCache
	 * @return
	 * @throws SQLException
	 * @throws TenantException
	 * @throws MiddlewareDbException
	 */

	public Timestamp loadAllAssetsFromDatabaseByAssetType(String type,
			ModifiableAppCache appCache, DataAdapterCache dataAdapterCache)
					throws SQLException, TenantException, MiddlewareDbException;

	/**
	 * To load all app configurations from the database.
	 * 
	 * @param fromTImeStamp
	 * @return
	 * @throws SQLException
	 * @throws TenantException
	 * @throws MiddlewareDbException
	 */

	public Timestamp loadAllAppConfigFromDatabase(Timestamp fromTImeStamp)
			throws SQLException, TenantException, MiddlewareDbException;

	/**
	 * Takes a TimerDataObject, the type getAllServiceIdsBeforeGivenTimestamp returns, along with
	 * the adapter cache to update.
	 */
	public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(
			TimerDataObject timerDataObject, DataAdapterCache dataAdapterCache)
					throws SQLException, MiddlewareException;

	/**
	 * The only method here that takes a list, pairing previously known jar ids with the last run
	 * time.
	 */
	TimerDataObject reloadUpdatedJarsAndRemoveDeletedJars(
			List<String> oldIds, Timestamp lastRunTimeStamp)
					throws SQLException, IOException, MiddlewareException;

	Timestamp reloadUpdatedConfigServiceParams(Timestamp lastTimeStamp)
			throws SQLException, TenantException;

}
