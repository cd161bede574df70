package com.solvavo.middleware.environment;

import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
    * Utility class to get the DataSource and the Connection Object
*/
public class MiddlewareDbManager {

	private static final Logger logger = Logger.getLogger(MiddlewareDbManager.class);
	
	private static DataSource knoyAdminDS = null;
	
	
	/**
	 * Returns the DataSource object if present, otherwise it return null to the called section
	 * @return DataSource
	 */
	public static DataSource getDataSource(String dataSourceName) {
		
		DataSource dataSourceObject = null;
		// The unmodified name is kept so the fallback lookup below can try it exactly as given.
		String actualJndiName = dataSourceName;
		
		MiddlewareUtils.logDebug(logger," Inside Kony Central Server Mode");
		if (StringUtils.isNotBlank(dataSourceName)) {
			// The data source could be defined at either the application level (using <resource-ref>
			// in web.xml) or at the server level. If a fully qualified DS name like
			// "java:datasources/abc" is used, then that should be used to lookup the DS.  If its a short DS 
			// name like "jdbc/abc", then the prefix "java:comp/env/" is tried first.
			// If that lookup fails, the name is looked up as given.
			if(!dataSourceName.startsWith("java:comp/env/") && dataSourceName.indexOf(':')==-1) {
				// Only names with no colon and no "java:comp/env/" prefix reach here; a failure on
				// this prefixed name is swallowed so the plain name can still be tried.
				dataSourceName = "java:comp/env/" + dataSourceName;
				try {
					dataSourceObject = getDataSourceObject(dataSourceName);
				} catch (NamingException ne) {}
			}
			// Reached when the prefixed lookup failed or returned null, or when the name was fully
			// qualified from the start.
			if (dataSourceObject == null) {
				try {
					dataSourceObject = getDataSourceObject(actualJndiName);
				} catch (NamingException ne) {
					MiddlewareUtils.logError(logger," Unable to make connection to Middleware DB ",ne);
				}
			}
		}
		
		// Null for a blank name or when both lookups fail; callers must check before use.
		return dataSourceObject;
	}
	
    
    
	/**
	 * Returns a connection to the database using the data source
	 * @param dataSource
	 * @return SQLConnection
	 * @throws SQLException 
	 */
	public static Connection getConnection(DataSource dataSource) throws SQLException {
		
		Connection dbConnection = null;
		
		MiddlewareUtils.logDebug(logger, " Getting DB connection");
		
		if(null != dataSource) {
			MiddlewareUtils.logDebug(logger, " Datasource obtained: "+dataSource);	
			try {
				// Failures are logged and rethrown, while a null data source yields a null
				// connection instead of an exception.
				dbConnection = dataSource.getConnection();
			} catch (SQLException e) {
				MiddlewareUtils.logError(logger, "Error getting the connection Object for the provided data source",e);
				throw e;
			}
		} 
		//Don't throw an exception return the null object to caller section
		return dbConnection;
	}
	
	
	/**
	 * Returns the DataSource Object on success, null if the lookup yields nothing.
	 * @param dataSourceName
	 * @return DataSource
	 * @throws NamingException
	 */
	private static DataSource getDataSourceObject(String dataSourceName) throws NamingException {
		
		DataSource dsObject = null;
		InitialContext context = new InitialContext();
		MiddlewareUtils.logDebug(logger, " Initial Context"+context);
		try {
			MiddlewareUtils.logDebug(logger, " DS NAME"+dataSourceName);
			// The name is looked up twice; a null result leaves dsObject null rather than failing
			// the cast.
			if (context.lookup(dataSourceName) != null) {
				dsObject = (DataSource) context.lookup(dataSourceName);
			}
			MiddlewareUtils.logDebug(logger, "Middleware DB Connection Obtained ");
		} finally {
			// The context is closed even when the lookup throws, and a close failure is only
			// logged so the lookup exception is not masked.
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					logger.error("Exception encountered while closing the context");
				}
			}
		}
		return dsObject;
	}


	/**
	 * Closes the JDBC Resultset,Statement, Connection Gracefully
	 * @param resultSet
	 * @param statement
	 * @param connection
	 */
	public static void close(ResultSet resultSet,Statement statement,Connection connection) {
		// Each resource is closed in its own try so one failing close does not stop the rest; any
		// of them may be null.
		try {
			if(resultSet!=null) {
				resultSet.close();
			}
		} catch (Exception e) {
			MiddlewareUtils.logError(logger, "Error Closing the closable objects", e);
		}
		try {
			if(statement!=null) {
				statement.close();
			}
		} catch (Exception e) {
			MiddlewareUtils.logError(logger, "Error Closing the closable objects", e);
		}
		try {
			if(connection!=null) {
				connection.close();
			}
		} catch (Exception e) {
			MiddlewareUtils.logError(logger, "Error Closing the closable objects", e);
		}
	}
	
	public static DataSource getAdminDataSource()
	{
		// A failed lookup leaves the field null, so the lookup is repeated on the next call.
		if(knoyAdminDS == null)
		{
			knoyAdminDS = getDataSource(ConfigUtility.getServerConsoleProperty("admindb.jndi.name"));
		}
		return knoyAdminDS;
	}
}
