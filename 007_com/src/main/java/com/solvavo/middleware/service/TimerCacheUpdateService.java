package com.solvavo.middleware.service;

import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.timer.TimerDataObject;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Represents an interface for all the sort of data loading happens to
 * KonyAppCache.
 * It provides methods used for loading up the in-memory KonyAppCache.
 */
public interface TimerCacheUpdateService {

    /**
     * Checks if environment is registered to MobileFabric or not.
     * 
     * @return Returns true if the environment is registered to MobileFabric
     * @throws SQLException Throws SQLException if any SQL execution goes wrong
     */
    Boolean isEnvironmentRegistered() throws SQLException;

    /**
     * Load the application data and updates KonyAppCache.
     * 
     * @param lastReloadedTime
     *            The {@link Timestamp} from which the loading of application data should happen.
     * @return The last {@link Timestamp} when data has been loaded
     * @throws SQLException
     *             Throws SQLException if any SQL execution went wrong.
     * @throws AppRegistryException
     *             Throws AppRegistryException for any exception occurring while loading the data to
     *             KonyAppCache
     */
    Timestamp putApplicationsTocachebyGivenTime(Timestamp lastReloadedTime) throws SQLException, AppRegistryException;

    /**
     * Load all the application ids and versions and returns them in a
     * {@link TimerDataObject}.
     * 
     * @return The {@link TimerDataObject} holding the application ids and versions.
     * @throws SQLException
     *             Throws SQLException if any SQL execution went wrong.
     */
    TimerDataObject getAllServiceIds() throws SQLException;

    /**
     * Copy jar from the database jar info table to file system location specified by
     * parameter jarspath.
     * 
     * @param lastReloadedTime
     *            The {@link Timestamp} from which the loading of application data should happen.
     * @param jarspath
     *            The directory path on the filesystem where the jars need to be copied.
     * @return Time the latest updated jar fetched from database.
     * @throws SQLException
     *             Throws {@link SQLException} if any SQL execution(regarding copying JAR from db to
     *             filesystem) went wrong.
     * @throws IOException
     *             Throws IOException if any file operation goes wrong.
     */
    Timestamp copyJarsToFileSystem(Timestamp lastReloadedTime, String jarspath) throws SQLException, IOException;

    /**
     * Load all the jar ids from database.
     * 
     * @param lastReloadedTime
     *            The {@link Timestamp} from which the loading of application data should happen.
     * @return The {@link TimerDataObject} holding the jar ids.
     * @throws SQLException
     *             Throws {@link SQLException} if any SQL execution for loading jars goes wrong.
     */
    TimerDataObject getAllJarIds(Timestamp lastReloadedTime) throws SQLException;

    /**
     * create Asset info list.
     * 
     * @param lastReloadedTime
     *            The {@link Timestamp} from which the loading of application data should happen.
     * @return The {@link TimerDataObject} holding the asset ids.
     * @throws SQLException
     *             Throws {@link SQLException}if any SQL execution for loading assets goes wrong.
     */
    TimerDataObject getAllAssetIds(Timestamp lastReloadedTime) throws SQLException;

    /**
     * Loads all assets from database to KonyAppCache.
     * 
     * @param lastReloadedTime
     *            The {@link Timestamp} from which the loading of application data should happen.
     * @return The max {@link Timestamp} the assets were loaded at.
     * @throws SQLException
     *             Throws {@link SQLException} if any SQL execution for loading assets goes wrong.
     */
    Timestamp loadAllAssetsFromDatabase(Timestamp lastReloadedTime) throws SQLException;

    /**
     * Loads all assets from database by asset type.
     * 
     * @param assetType
     *            The {@link String} representing the type of asset.
     * @return The max {@link Timestamp} the assets were loaded at.
     * @throws SQLException
     *             Throws SQLException if any SQL execution for loading assets goes wrong.
     */
    Timestamp loadAllAssetsFromDatabaseByAssetType(String assetType) throws SQLException;

    /**
     * Loads all app configuration from database.
     * 
     * @param lastReloadedTime
     *            The {@link Timestamp} from which the loading of application data should happen.
     * @return The max {@link Timestamp} the app configuration was loaded at.
     * @throws SQLException
     *             Throws SQLException if any SQL execution for loading app config goes wrong.
     */
    Timestamp loadAllAppConfigFromDatabase(Timestamp lastReloadedTime) throws SQLException;

}
