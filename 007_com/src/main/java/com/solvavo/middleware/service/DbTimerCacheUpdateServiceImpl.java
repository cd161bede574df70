/*
 * Refreshes the in-memory application cache and a jar directory from the admin database, and also
 * returns lists of application, jar and asset ids. Each public method gets the admin data source
 * and a connection through two package-private hooks, then builds SQL from table and column name
 * constants. Most methods optionally keep only rows whose updated_date is later than a timestamp
 * passed in, order rows by that date ascending, and hand each row to TimerHelper or KonyAppCache.
 * Because rows arrive oldest first, the date on the last row read is the newest, and it is
 * returned so the caller can pass it back on the next run and load only newer rows. A missing data
 * source or connection makes a method skip the database entirely, and every method closes its
 * result set, statements and connection in a finally block.
 */
package com.solvavo.middleware.service;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.jsonpath.JsonUtil;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.timer.TimerDataObject;
import com.solvavo.middleware.timer.TimerHelper;

import java.io.IOException;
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

import org.apache.log4j.Logger;

/**
 * Database implementation for loading all sort of data to
 * KonyAppCache. Any specific implementation must implement
 * the {@link TimerCacheUpdateService} interface and provide it's
 * own implementation logic
 */
public class DbTimerCacheUpdateServiceImpl implements TimerCacheUpdateService {

    /**
     * One logger shared by every instance of this class.
     */
    private static final Logger LOGGER = Logger.getLogger(DbTimerCacheUpdateServiceImpl.class);

    /**
     * @see TimerCacheUpdateService#isEnvironmentRegistered
     */
    @Override
    public Boolean isEnvironmentRegistered() throws SQLException {

        LOGGER.debug("Checking if environment is already registered with MobileFabric or not.");
        // A null data source skips the query, so the method falls through and reports FALSE.
        DataSource dataSource = getAdminDataSource();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                // A null connection is only logged, not thrown, so the caller still gets FALSE
                // rather than an error.
                if (connection == null) {
                    LOGGER.warn("Unable get connection object to reload cache timer service");
                } else {
                    // Registration is judged only by server_environment holding at least one row;
                    // no column of that row is read, so the first row is enough.
                    statement = connection.createStatement();
                    // Check if details already exists for this environment in
                    // given DB
                    rs = statement.executeQuery("SELECT * FROM server_environment");
                    // Environment already registered with MF
                    if (rs.next()) {
                        LOGGER.debug("Environment already registered with Mobilefabric.");
                        // Returning from inside the try still runs the finally block, so the
                        // result set, statement and connection are closed on this path too.
                        return Boolean.TRUE;
                    }
                }
            }
        } finally {
            // The finally block runs on both return paths and when the query throws, so the
            // connection is released in every case.
            Closer.closeAllQuietly(rs, statement, connection);
        }
        // FALSE covers three cases: no data source, no connection, or an empty server_environment
        // table.
        return Boolean.FALSE;
    }
    
    /**
     * @return the admin data source
     */
    DataSource getAdminDataSource() {
        // Package-private and non-final, so a subclass in the same package can supply a different
        // data source; every public method reads it through this hook.
        return MiddlewareDbManager.getAdminDataSource();
    }

    /**
     * Worker method to put the application specific data to KonyAppCache.
     * 
     * @param lastReloadedTime The date from which the loading should start.
     * @return The maximum date that was last loaded at.
     * @throws SQLException Throws SQLException if any SQL execution went wrong.
     * @throws AppRegistryException Throws AppRegistryException for any exception
     * occurring while loading the data to KonyAppCache.
     */
    @Override
    public Timestamp putApplicationsTocachebyGivenTime(Timestamp lastReloadedTime) throws SQLException,
            AppRegistryException {

        LOGGER.debug("Storing application in database.");
        DataSource dataSource = getAdminDataSource();
        Connection connection = null;
        PreparedStatement prepareStatement = null;
        ResultSet rs = null;
        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                if (connection != null) {
                    

                    // Table and column names come from constants and are concatenated into the
                    // SQL, so each must be a plain identifier; only the timestamp is bound as a
                    // parameter.
                    String appInfoTable = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
                    String appContent = OnPremiseMobileFabricEnvironment.APP_CONTENT;
                    String appContentType = OnPremiseMobileFabricEnvironment.APP_CONTENT_TYPE;
                    String appVersion = OnPremiseMobileFabricEnvironment.APP_VERSION;
                    String appIdColumnName = OnPremiseMobileFabricEnvironment.APP_ID;
                    String appConfigRuntimeTable = OnPremiseMobileFabricEnvironment.SERVER_APP_CONFIG;
                    String configuration = OnPremiseMobileFabricEnvironment.CONFIGURATION;
                    String updatedDate = OnPremiseMobileFabricEnvironment.UPDATED_DATE;


                    // if lastReloadedTime is not null, we have to reload
                    // only those application data which are stored later than
                    // lastReloadedTime. Otherwise we have to take all the data
                    // from DB
                    StringBuilder query = new StringBuilder("select ")
                    		.append("ai.").append(appContent).append(",")
                    		.append("ai.").append(appContentType).append(",")
                    		.append("ai.").append(appVersion).append(",")
                    		.append("ai.").append(appIdColumnName).append(",")
                    		.append("ai.").append(updatedDate).append(",")
                    		.append("ac.").append(configuration).append(" from ").append(appInfoTable).append(" ai ")
                    		// left join keeps applications without a configuration row
                    		.append(" left join " + appConfigRuntimeTable + " ac on ac.app_id=ai.app_id")
                    		.append(" where ai.app_status in ('deployed','app_loading_inprogress') ");
                    		
                    // The filter is strictly greater-than, so a row whose updated_date equals the
                    // timestamp from the last run is not loaded again; with a null timestamp every
                    // deployed or loading application is read.
                    if(lastReloadedTime != null) {
                    	query.append("  and ai.updated_date > ? ");
                    }
                    // Ascending order is what makes the loop's final assignment the newest date,
                    // for example rows at 10:00 and 10:05 leave lastReloadedTime at 10:05.
                    query.append(" order by ai.updated_date asc");
                    // A prepared statement is used on both paths; the single placeholder exists
                    // only when a timestamp was given, so index 1 is bound only then.
                    prepareStatement = connection.prepareStatement(query.toString());
                    if(lastReloadedTime != null) {
                        prepareStatement.setTimestamp(1, lastReloadedTime);
                    }
                    rs = prepareStatement.executeQuery();
                    while (rs.next()) {
                        // Columns are read by their bare names; the ai and ac prefixes in the
                        // select list are aliases for tables and do not become part of the column
                        // labels.
                        Blob compressedBlob = rs.getBlob(appContent);
                        String contentType = rs.getString(appContentType);
                        String version = rs.getString(appVersion);
                        String appId = rs.getString(appIdColumnName);
                        // The parameter is reused as the running result; if no rows match, the
                        // value passed in, even null, is returned unchanged.
                        lastReloadedTime = rs.getTimestamp(updatedDate);
                        // Application id and version together form the key for the metadata entry
                        // and for the updated-services set.
                        AppVersion appVersionObj = new AppVersion(appId, version);
                        // decompress and put to cache
                        TimerHelper.decompressAndPutApplicationToCache(compressedBlob, contentType, version);
                        // update the in-memory application configuration map with
                        // app config from database
                        updateApplicationConfiguration(appVersionObj, rs.getString(configuration));
                        // The app is recorded as updated only after its content and configuration
                        // have both been applied to the cache.
                        KonyAppCache.getInstance().getDataAdapterCache().getUpdatedOrCreatedServices().add(appVersionObj);
                        
                    }
                }
            }
        } finally {
            // The result set and statement are closed on success and on exception alike, together
            // with the connection.
            Closer.closeAllQuietly(rs, prepareStatement, connection);
        }
        // The newest updated_date seen, or the argument when nothing newer was found; the caller
        // should pass this back on the next call.
        return lastReloadedTime;
    }

    /**
     * Make a new connection using the <code>DataSource</code> object passed.
     * 
     * @param dataSource
     *            The dataSource to working with
     * @return The connection {@link Connection} object
     * @throws SQLException
     *             throws SQLException if any SQL exception occurs.
     */
    Connection getConnection(DataSource dataSource) throws SQLException {
        // Package-private hook, like getAdminDataSource, so a subclass in the same package can
        // change how connections are obtained.
        return MiddlewareDbManager.getConnection(dataSource);
    }

    /**
     * @see TimerCacheUpdateService#getAllServiceIds
     */
    @Override
    public TimerDataObject getAllServiceIds() throws SQLException {
        // This method takes no timestamp, so it always lists every deployed or loading
        // application.
        DataSource dataSource = getAdminDataSource();
        List<AppVersion> serviceIdList = new ArrayList<>();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        Timestamp updatedDate = null;
        TimerDataObject dataObject = null;
        try {
            if (dataSource != null) {
                connection = getConnection(dataSource);
                if (connection != null) {
                    statement = connection.createStatement();
                    
                    String appInfoTable = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
                    String appId = OnPremiseMobileFabricEnvironment.APP_ID;
                    String appVersion = OnPremiseMobileFabricEnvironment.APP_VERSION;
                    
                    // get all loaded or currently loading application
                    StringBuilder query = new StringBuilder("select ")
                    		.append(appId).append(", ")
                    		.append(appVersion)
                    		.append(", updated_date from ").append(appInfoTable)
                    		.append(" where app_status ='deployed' or app_status ='app_loading_inprogress' order by updated_date asc");
                    // A plain Statement is enough here because the query has no parameters.
                    rs = statement.executeQuery(query.toString());
                    while (rs.next()) {
                        // creating application version object
                        serviceIdList.add(new AppVersion(rs.getString(appId), rs.getString(appVersion)));
                        // Column 3 is updated_date; with ascending order the value kept after the
                        // loop is the newest, or null when there are no rows.
                        updatedDate = rs.getTimestamp(3); 
                    }
                    // The id list is empty when no rows match; the object is built only when a
                    // connection was obtained.
                    dataObject = new TimerDataObject(null, serviceIdList, updatedDate);
                }
            }
        } finally {
            Closer.closeAllQuietly(rs, statement, connection);
        }
        // Null when there was no data source or connection, so callers must tell this apart from
        // an empty list.
        return dataObject;
    }

    /**
     * @see TimerCacheUpdateService#copyJarsToFileSystem
     */
    @Override
    public Timestamp copyJarsToFileSystem(Timestamp lastReloadedTime, String jarspath) throws SQLException,
            IOException {
    	
        // Unlike putApplicationsTocachebyGivenTime, the result starts as null rather than as the
        // argument, so a run with no newer jars returns null, not the previous timestamp.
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
                	
                    // if lastReloadedTime is not null, we have to reload
                    // only those jars which are stored later than
                    // lastReloadedTime. Otherwise we have to take all the data
                    // from DB
                    StringBuilder query = new StringBuilder("select ")
                    		.append(jarContent).append(",")
                    		.append(jarNameInDb).append(" , updated_date from ").append(jarInfoTable);
                    // Strict greater-than keeps a jar stored at exactly the previous timestamp
                    // from being copied again.
                    if (lastReloadedTime != null) {
                        query.append(" where updated_date > ? ");
                    }
                    query.append(" order by updated_date asc");
                    if (lastReloadedTime != null) {
                        // The prepared statement exists only when a timestamp was given; otherwise
                        // the plain statement runs the unparameterised query.
                        prepareStatement = connection.prepareStatement(query.toString());
                        prepareStatement.setTimestamp(1, lastReloadedTime);
                        rs = prepareStatement.executeQuery();
                    } else {
                        rs = statement.executeQuery(query.toString());
                    }
                    while (rs.next()) {
                        // JAR_CONTENT is the same constant held in jarContent, so this reads the
                        // blob column selected above.
                        Blob jarBlob = rs.getBlob(OnPremiseMobileFabricEnvironment.JAR_CONTENT);
                        String jarName = rs.getString(jarNameInDb);
                        // Rows come in ascending date order, so after the loop this holds the date
                        // of the newest jar copied.
                        updatedDate = rs.getTimestamp("updated_date"); 
                        // copy the jar from db to file system
                        TimerHelper.copyJarsToFilesystem(jarspath, jarBlob, jarName);
                    }

                }
            }
        } finally {
            // Both statement objects are passed, since either one may have been used to run the
            // query.
            Closer.closeAllQuietly(rs, prepareStatement, connection, statement);
        }
        return updatedDate;
    }

    /**
     * @see TimerCacheUpdateService#getAllJarIds
     */
    @Override
    public TimerDataObject getAllJarIds(Timestamp lastReloadedTime) throws SQLException {
        // Gathers ids only; no jar content is read or written.
        DataSource dataSource = getAdminDataSource();
        List<String> jarIdList = new ArrayList<>();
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
                    StringBuilder query = new StringBuilder("select ")
                    		.append(jarId).append(", updated_date from ").append(jarInfoTable);
                    // With a timestamp only jars updated after it are listed; with null every jar
                    // is listed.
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
                        // collecting jar id
                        jarIdList.add(String.valueOf(rs.getInt(jarId)));
                        // The parameter is overwritten with each row's date, so with no rows the
                        // timestamp passed in is returned inside the data object unchanged.
                        lastReloadedTime = rs.getTimestamp("updated_date");
                    }
                    // Jar ids go in the first slot and the service list stays null, the reverse of
                    // getAllServiceIds.
                    dataObject = new TimerDataObject(jarIdList, null, lastReloadedTime);
                }
            }
        } finally {
            // The statement, prepared statement and connection are all released here, whichever
            // query path ran.
            Closer.closeAllQuietly(rs, statement, connection, prepareStatement);
        }
        return dataObject;
    }

    /**
     * @see TimerCacheUpdateService#getAllAssetIds
     */
    @Override
    public TimerDataObject getAllAssetIds(Timestamp lastReloadedTime) throws SQLException {
        // Follows the same pattern as getAllJarIds, but reads the asset table.
        DataSource ds = getAdminDataSource();
        List<String> assetIdList = new ArrayList<>();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        TimerDataObject dataObject = null;
        PreparedStatement prepareStatement = null;
        try {
            if (ds != null) {
                connection = getConnection(ds);
                if (connection != null) {
                    statement = connection.createStatement();
                    
                    String assetInfoTable = OnPremiseMobileFabricEnvironment.ASSET_INFO_TABLE;
                    String assetId = OnPremiseMobileFabricEnvironment.ASSET_ID;
                    StringBuilder query = new StringBuilder("select ")
                    		.append(assetId).append(", updated_date from ").append(assetInfoTable);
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
                        // collecting asset id
                        assetIdList.add(String.valueOf(rs.getInt(assetId)));
                        // With no rows the input timestamp is kept, so the returned date never
                        // moves backward.
                        lastReloadedTime = rs.getTimestamp("updated_date");
                    }
                    // This uses the four-argument constructor with the asset list in the third
                    // slot and the other two lists null.
                    dataObject = new TimerDataObject(null, null, assetIdList, lastReloadedTime);
                }
            }
        } finally {
            Closer.closeAllQuietly(rs, statement, connection, prepareStatement);
        }
        return dataObject;
    }

    /**
     * @see TimerCacheUpdateService#loadAllAssetsFromDatabase
     */
    @Override
    public Timestamp loadAllAssetsFromDatabase(Timestamp lastReloadedTime) throws SQLException {
        // The result starts as null, so a run with no newer assets returns null instead of the
        // previous timestamp.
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
                	
                    // select all assets linked to applications
                    StringBuilder query = new StringBuilder("select ");
                    // Selects the owning application's id and version with each asset, so every
                    // row can be tied to one app version.
                    query.append("ai."+ application_id).append(",").append("ai."+appVersion).append(",");
                    query.append("asi."+ contentTypeInDb).append(",");
                    query.append("asi."+ assetContent).append(",")
                    		.append("asi."+ assetNameInDb).append(",")
                    		.append("asi." + assetTypeInDb).append(" ,")
                    		.append("asi." + updated_date).append(" from ")
                    		.append(app_asset_info).append(" aai")
                    		.append(",").append(appInfoTable).append(" ai ")
                    		.append(",").append(assetInfoTable).append(" asi ");
                    // The joins are written in the WHERE clause: an asset linked to two
                    // applications yields two rows and is loaded once for each app version.
                    query.append(" where aai.app_id = ai.app_id and aai.asset_id = asi.asset_id ");
                    if(lastReloadedTime != null) {
                        // Only the asset's own updated_date is compared, so changes to an
                        // application row alone do not bring its assets back in.
                        query.append("  and asi.updated_date > ? ");
                    }
                     
                    
                    query.append(" order by updated_date asc");
                    // One placeholder exists only when a timestamp was given, matching the
                    // conditional bind below.
                    prepareStatement = connection.prepareStatement(query.toString());
                    if (lastReloadedTime != null) {
                        prepareStatement.setTimestamp(1, lastReloadedTime);
                    }
                    resultSet = prepareStatement.executeQuery();
                    while (resultSet.next()) {
                        // ASSET_CONTENT is the same constant held in assetContent, so this reads
                        // the selected blob column.
                        Blob assetBlob = resultSet.getBlob(OnPremiseMobileFabricEnvironment.ASSET_CONTENT);
                        String assetName = resultSet.getString(assetNameInDb);
                        String assetType = resultSet.getString(assetTypeInDb);
                        String contentType = resultSet.getString(contentTypeInDb);
                        // Rows are sorted by date, so the last value kept is the newest asset date
                        // of this run.
                        updatedDate = resultSet.getTimestamp("updated_date");
                        // load the asset by content and name
                        AppVersion appIdVersion = new AppVersion(
                                resultSet.getString(OnPremiseMobileFabricEnvironment.APP_ID),
                                resultSet.getString(OnPremiseMobileFabricEnvironment.APP_VERSION));
                        // Each asset is loaded against the application version it belongs to, with
                        // its name, type and content type.
                        TimerHelper.loadAssetByContentAndName(assetBlob, assetName, assetType, appIdVersion, contentType);
                    }
                }
            }
        } finally {
            Closer.closeAllQuietly(resultSet, prepareStatement, connection);
        }
        // return the maximum updated date
        return updatedDate;
    }

    /**
     * @see TimerCacheUpdateService#loadAllAssetsFromDatabaseByAssetType
     */
    @Override
    public Timestamp loadAllAssetsFromDatabaseByAssetType(String assetType) throws SQLException {
        // No timestamp filter applies here, so every asset of the given type that is linked to an
        // application is loaded on each call.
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
                    query.append("ai."+ application_id).append(",").append("ai."+appVersion).append(",");
                    query.append("asi."+ contentTypeInDb).append(",");
                    query.append("asi."+ assetContent).append(",")
                    		.append("asi."+ assetNameInDb).append(",")
                    		.append("asi." + assetTypeInDb).append(" ,")
                    		.append("asi." + updated_date).append(" from ")
                    		.append(app_asset_info).append(" aai")
                    		.append(",").append(appInfoTable).append(" ai ")
                    		.append(",").append(assetInfoTable).append(" asi ");
                    query.append(" where aai.app_id = ai.app_id and aai.asset_id = asi.asset_id ");
                    // The asset type is bound as a parameter rather than concatenated into the
                    // SQL.
                    query.append("  and asi.").append(assetTypeInDb).append(" = ? ");
                    query.append(" order by updated_date asc");
                    prepareStatement = connection.prepareStatement(query.toString());
                    // Under SQL's equality rule, a null assetType matches no rows, so the method
                    // then returns null without loading anything.
                    prepareStatement.setString(1, assetType);
                    resultSet = prepareStatement.executeQuery();
                    while (resultSet.next()) {
                        Blob assetBlob = resultSet.getBlob(OnPremiseMobileFabricEnvironment.ASSET_CONTENT);
                        String assetName = resultSet.getString(assetNameInDb);
                        // The type column is not read back; the filter guarantees every row has
                        // the requested type.
                        String contentType = resultSet.getString(contentTypeInDb);
                        updatedDate = resultSet.getTimestamp("updated_date");
                        // load the asset by content and name
                        AppVersion appIdVersion = new AppVersion(resultSet.getString(OnPremiseMobileFabricEnvironment.APP_ID), resultSet.getString(OnPremiseMobileFabricEnvironment.APP_VERSION));

                        // The method argument is passed as the type, and it equals each row's
                        // stored type because of the filter.
                        TimerHelper.loadAssetByContentAndName(assetBlob, assetName, assetType, appIdVersion, contentType);
                    }
                }
            }
        } finally {
            Closer.closeAllQuietly(resultSet, prepareStatement, connection);
        }
        // The newest updated_date among the loaded assets, or null if none matched.
        return updatedDate;
    }

    /**
     * @see TimerCacheUpdateService#loadAllAppConfigFromDatabase
     */
    @Override
    public Timestamp loadAllAppConfigFromDatabase(Timestamp lastReloadedTime) throws SQLException {
        // The parameter doubles as the running result, so with no newer configuration the value
        // passed in is returned.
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
                	 
                    // select only those application for which the config has been stored after the date
                    // specified in lastReloadedTime in SQL query
                    StringBuilder query = new StringBuilder("select ");
                    query.append("ai."+ applicationId).append(",").append("ai."+appVersion).append(",");
                    query.append("ac."+ configuration).append(",");
                    query.append("ac."+ updatedDate).append(" from ")
                    		.append(appInfoTable).append(" ai ")
                    		.append(",").append(appConfigTable).append(" ac ");
                    // Unlike the left join in putApplicationsTocachebyGivenTime, this inner join
                    // skips applications that have no configuration row.
                    query.append(" where ai.app_status in ('deployed','app_loading_inprogress') and ai.app_id = ac.app_id ");
                    if (lastReloadedTime != null) {
                        // The filter and the ordering use the configuration row's date, not the
                        // application's, so only changed configurations are reapplied.
                        query.append("  and ac.updated_date > ? ");
                    }
                    query.append(" order by ac.updated_date asc");
                    prepareStatement = connection.prepareStatement(query.toString());
                    if (lastReloadedTime != null) {
                        prepareStatement.setTimestamp(1, lastReloadedTime);
                    }
                    resultSet = prepareStatement.executeQuery();
                    while (resultSet.next()) {
                        // Ascending order on ac.updated_date leaves the newest configuration date
                        // here after the last row.
                        lastReloadedTime = resultSet.getTimestamp(updatedDate);
                        AppVersion appIdVersion = new AppVersion(resultSet.getString(applicationId), resultSet.getString(appVersion));
                        // update the application config the KonyAppCache
                        updateApplicationConfiguration(appIdVersion, resultSet.getString(configuration));
                    }
                }
            }
        } finally {
            Closer.closeAllQuietly(resultSet, prepareStatement, connection);
        }
        return lastReloadedTime;
    }

    /**
     * Update the in-memory application configuration map.
     * 
     * @param appIdVersion
     *            {@link AppVersion} class object representing application id and its version.
     * @param jsonString
     *            The JSON string representing the application configuration.
     */
    private void updateApplicationConfiguration(AppVersion appIdVersion, String jsonString) {
        // The configuration JSON is turned into a string-to-string map; with the left join above,
        // the JSON string may be null for apps without a configuration row.
        Map<String, String> configMap = JsonUtil.jsonToMap(jsonString);
        if (configMap == null) {
            // A null map is treated as empty, so the clear below still runs and the app ends up
            // with no configuration entries.
            configMap = new HashMap<>();
        }
        // The metadata for this app version is looked up in the shared cache singleton and its
        // config map is changed in place.
        ApplicationMetadata appMetadata = KonyAppCache.getInstance().getAppMetadata(appIdVersion);
        // The map is cleared before the new entries are added, so stale keys do not survive and
        // the result matches the database row exactly.
        appMetadata.getAppConfig().clear();
        appMetadata.getAppConfig().putAll(configMap);
    }
}
