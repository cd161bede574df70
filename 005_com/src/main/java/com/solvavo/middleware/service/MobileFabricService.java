/*
 * Reads the MobileFabric admin database to do four jobs: check whether an environment row exists,
 * load deployed application definitions into the app cache, list deployed service ids, and copy
 * stored jar blobs to disk or list their ids. Each method opens its own connection from
 * MiddlewareDbManager's admin data source. Each releases its result set, statements and connection
 * in a finally block, so no state is shared between calls. The incremental methods sort by
 * updated_date ascending and return the last row's timestamp. A caller can pass that timestamp
 * back as the next lower bound so that only newer rows are read.
 */
package com.solvavo.middleware.service;

import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.timer.TimerDataObject;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * The {@code MobileFabricService} is used to perform operations like
 * copying jar and Application deployment when environment type is
 * MobileFabric.
 *
 */
public class MobileFabricService {

    /**
     * log4j logger instance
     */
    private static final Logger logger = Logger.getLogger(MobileFabricService.class);

    /**
     * Check if there is any available record in mobilefabric_environment table
     *
     * @return Returns true if there are any existing records in mobilefabric_environment table.
     * @throws Exception If any exception occurs during db access.
     */
    public Boolean isEnvironmentRegistered() throws Exception
    {
    	 DataSource dataSource = MiddlewareDbManager.getAdminDataSource();
    	 Connection connection = null;
    	 Statement statement = null;
    	 ResultSet rs = null;
    	 try {
		     if (dataSource != null) {
		     connection = MiddlewareDbManager.getConnection(dataSource);
		     if (connection == null) {
			      logger.warn("unable get connection object to reload cache timer service");
			      } else {
			      statement = connection.createStatement();
                  rs = statement.executeQuery("SELECT * FROM mobilefabric_environment");
                  // Only the first row matters; finding one is enough to return TRUE, and the
                  // finally block still closes the result set, statement and connection before the
                  // method returns.
                  if(rs.next())
                  {
                	 return  Boolean.TRUE;
                  }
		      }
		     }
    	 }finally {
             Closer.closeAllQuietly(rs, statement, connection);
         }
    	 // Reached when there is no admin data source, no connection, or an empty table, so a
    	 // missing setup reads as not registered rather than as an error.
    	 return Boolean.FALSE;
    }
    /**
     * Get all applications updated after the given time from Database and put them in cache
     *
     * @param lastReloadedTime the last reloaded time
     * @return the update timestamp of the last loaded application, or null if none was loaded
     * @throws AppRegistryException If there is any error occurs in {@code IRegistryManager#buildApplication(InputStream)}
     * @throws SQLException If any SQLException occurs during db access.
     */
    public Timestamp putApplicationsTocachebyGivenTime(Timestamp lastReloadedTime) throws SQLException, AppRegistryException, MiddlewareDbException {
        DataSource dataSource = MiddlewareDbManager.getAdminDataSource();
        Connection connection = null;
        PreparedStatement prepareStatement=null;
        ResultSet rs = null;
        // Stays null when no row is read, so the caller gets null back instead of the bound it
        // passed in.
        Timestamp updatedDate=null;
        try {
            if (dataSource != null) {
                connection = MiddlewareDbManager.getConnection(dataSource);
                if (connection != null) {
                	  String appInfoTable = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
                      String appContent = OnPremiseMobileFabricEnvironment.APP_CONTENT;
                      // Selects rows with status deployed or app_loading_inprogress that were
                      // updated strictly after the bound. The strict comparison keeps a row whose
                      // time equals the previous return value from being loaded twice. Ascending
                      // order makes the last row read the newest one.
                      StringBuilder query = new StringBuilder("select ");
                      query.append(appContent).append(", updated_date from ").append(appInfoTable)
                          .append(" where (app_status ='deployed' or app_status ='app_loading_inprogress') and updated_date > ? ")
                          .append("order by updated_date asc");
                      prepareStatement = connection.prepareStatement(query.toString());
                      prepareStatement.setTimestamp(1,lastReloadedTime);
                      rs = prepareStatement.executeQuery();
                    while (rs.next()) {
                        Blob blob = rs.getBlob(OnPremiseMobileFabricEnvironment.APP_CONTENT);
                        // Column 2 is updated_date in the select list, and it is overwritten on
                        // every row; rows at 10:00 and 10:05 after a bound of 9:59 leave 10:05 as
                        // the result.
                        updatedDate=rs.getTimestamp(2);
                        InputStream inputStream = null;
                        try {
                            inputStream = blob.getBinaryStream();
                            IKonyCache cache = KonyAppFactory.getKonyCacheInstance();
                            // The registry manager is fetched for each row; if it is not an
                            // IRegistryManager the row is not cached, but its timestamp has
                            // already been taken and still counts as read.
                            Object manager = EnvironmentFactory.getEnvironment().getRegistryManager();
                            if (manager instanceof IRegistryManager) {
                                IRegistryManager registryManager = (IRegistryManager) manager;
                                Application application = registryManager.buildApplication(inputStream);
                                // Rows arrive oldest first, so a newer row for the same
                                // application id is put after the older one.
                                cache.put(application.getId(), application);
                            }
                        } finally {
                            // The blob stream is closed even when building the application throws;
                            // the exception then propagates and later rows are not read.
                            MiddlewareUtils.closeStreams(inputStream);
                        }
                    }
                }
            }
        } finally {
            Closer.closeAllQuietly(rs, prepareStatement, connection);
        }
        return updatedDate;
    }
    
    /**
     * Get the ids of all deployed applications from Database
     *
     * @return the service ids together with the update timestamp of the last one
     * @throws SQLException If any SQLException occurs during db access.
     */
    public TimerDataObject getAllServiceIds() throws SQLException, MiddlewareDbException {
        DataSource dataSource = MiddlewareDbManager.getAdminDataSource();
        List<String> serviceIdList=new ArrayList<String>();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        Timestamp updatedDate=null;
        // Left null when there is no data source or connection, so callers must handle a null
        // return. With a connection but no matching rows, it holds an empty list and a null
        // timestamp.
        TimerDataObject dataObject=null;
        try {
            if (dataSource != null) {
                connection = MiddlewareDbManager.getConnection(dataSource);
                if (connection != null) {
                    statement = connection.createStatement();
                    String appInfoTable = OnPremiseMobileFabricEnvironment.APP_INFO_TABLE;
                    String appId = OnPremiseMobileFabricEnvironment.APP_ID;
                    StringBuilder query = new StringBuilder("select ");
                    // Unlike the cache loader, this query has no time bound, so every deployed or
                    // loading application is listed on each call.
                    query.append(appId).append(", updated_date from ").append(appInfoTable)
                    .append(" where app_status ='deployed' or app_status ='app_loading_inprogress' order by updated_date asc");
                    rs = statement.executeQuery(query.toString());
                    while (rs.next()) {
                        // The id is read by the APP_ID column name and the timestamp by position
                        // 2, the updated_date column.
                        serviceIdList.add(rs.getString(appId));
                        updatedDate=rs.getTimestamp(2);
                    }
                    dataObject=new TimerDataObject(serviceIdList,null,updatedDate);
                }
            }
        } finally {
            Closer.closeAllQuietly(rs, statement, connection);
        }
        return dataObject;
    }
    
    /**
     * Copy all Jars updated after the given time (all Jars if it is null) to the file system.
     * @param lastReloadedTime
     * @param jarspath
     * @return the update timestamp of the last copied jar, or null if none was copied
     * @throws Exception
     */
    public  Timestamp copyJarsToFileSystem(Timestamp lastReloadedTime, String jarspath ) throws Exception{
        DataSource dataSource = MiddlewareDbManager.getAdminDataSource();
        Connection connection =null;
        PreparedStatement prepareStatement=null;
        Statement statement = null;
        ResultSet rs = null;
        Timestamp updatedDate=null;
        try {
        	 if (dataSource != null) {
        		       connection = MiddlewareDbManager.getConnection(dataSource);   
                    if (connection != null) {
                          // A plain statement is always created for the unbounded query, while the
                          // prepared statement is created only when a bound is given; the finally
                          // block closes both.
                          statement= connection.createStatement();
                            String jarInfoTable = OnPremiseMobileFabricEnvironment.JAR_INFO_TABLE;
                            String jarContent = OnPremiseMobileFabricEnvironment.JAR_CONTENT;
                            String jarname = OnPremiseMobileFabricEnvironment.JAR_NAME;
                            StringBuilder query = new StringBuilder("select ");
                            query.append(jarContent).append(",").append(jarname).append(" , updated_date from ").append(
                                jarInfoTable);
                            // A null bound adds no where clause, so every stored jar is copied,
                            // for example on a first load.
                            if(null != lastReloadedTime) {
                                query.append(" where updated_date > ? ");
                            }
                            query.append(" order by updated_date asc");
                            if(null != lastReloadedTime) {
                            	 prepareStatement = connection.prepareStatement(query.toString());
                                 prepareStatement.setTimestamp(1,lastReloadedTime);
                                 rs = prepareStatement.executeQuery();
                            } else {
                                 rs = statement.executeQuery(query.toString());
                            }
                            while (rs.next()) {
                                Blob blob = rs.getBlob(OnPremiseMobileFabricEnvironment.JAR_CONTENT);
                                String name = rs.getString(jarname);
                                // The last copied jar's time is the return value, and ascending
                                // order makes it the newest.
                                updatedDate=rs.getTimestamp("updated_date");
                                InputStream inputStream = null;
                                FileOutputStream fos = null;
                                try {
                                    inputStream = blob.getBinaryStream();
                                    // The path is plain string concatenation, so jarspath must end
                                    // with a separator: "/opt/jars/" plus "a.jar" gives
                                    // /opt/jars/a.jar. FileOutputStream truncates an existing file
                                    // with that name.
                                    fos = new FileOutputStream(jarspath + name);
                                    IOUtils.copy(inputStream, fos);
                                } finally {
                                    MiddlewareUtils.closeStreams(inputStream);
                                    // Both streams are closed for each jar even when the copy
                                    // throws; the exception then stops the loop.
                                    MiddlewareUtils.closeStreams(fos);
                                } 
                            
                         }
                    }
        	 }
        }finally {
            Closer.closeAllQuietly(rs, prepareStatement, connection);  
            // The unbounded-case statement is closed separately, because the first call closes
            // only the prepared statement.
            Closer.closeAllQuietly(null, statement, null);  
        }
        return updatedDate;
    }
    /**
     * Get the ids of all Jars updated after the given time (all Jars if it is null).
     * @param lastReloadedTime
     * @return the jar ids together with the update timestamp of the last one
     * @throws Exception 
     */
    
    public TimerDataObject getAllJarIds(Timestamp lastReloadedTime) throws Exception {
        DataSource dataSource = MiddlewareDbManager.getAdminDataSource();
        List<String> jarIdList=new ArrayList<String>();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        Timestamp updatedDate=null;
        TimerDataObject dataObject=null;
        PreparedStatement prepareStatement=null;
        try {
            if (dataSource != null) {
                connection = MiddlewareDbManager.getConnection(dataSource);
                if (connection != null) {
                    statement = connection.createStatement();
                    String jarInfoTable = OnPremiseMobileFabricEnvironment.JAR_INFO_TABLE;
                    String jarId = OnPremiseMobileFabricEnvironment.JAR_ID;
                    StringBuilder query = new StringBuilder("select ");
                    query.append(jarId).append(", updated_date from ").append(jarInfoTable);
                    // A null bound lists every jar; otherwise only jars updated strictly after it
                    // are listed.
                    if(null != lastReloadedTime) {
                        query.append(" where updated_date > ? ");
                    }
                    query.append(" order by updated_date asc");
                    if(null != lastReloadedTime) {
                   	 prepareStatement = connection.prepareStatement(query.toString());
                        prepareStatement.setTimestamp(1,lastReloadedTime);
                        rs = prepareStatement.executeQuery();
                   } else {
                        rs = statement.executeQuery(query.toString());
                   }
                    while (rs.next()) {
                        // Integer ids are turned into strings, for example 42 becomes "42", so the
                        // list holds strings as in getAllServiceIds.
                        jarIdList.add(String.valueOf(rs.getInt(jarId)));
                        updatedDate=rs.getTimestamp("updated_date");
                    }
                    // As in getAllServiceIds, this stays null without a data source or connection,
                    // and holds an empty list and a null timestamp when no row matches.
                    dataObject=new TimerDataObject(jarIdList,null,updatedDate);
                }
            }
        } finally {
            Closer.closeAllQuietly(rs, statement, connection);
            Closer.closeAllQuietly(null, prepareStatement, null);
        }
        return dataObject;
    }
    
    
    
}
