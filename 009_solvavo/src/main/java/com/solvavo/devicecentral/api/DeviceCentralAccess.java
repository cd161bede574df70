/*
 * Supplies JDBC connections to the device database from a DataSource that is looked up through
 * JNDI and cached in a static field. getConnection asks the synchronized getDatasource for that
 * source, and getDatasource does the lookup only while the cache is empty, using the context from
 * MiddlewareValidationListener and the name in property konycentral.datasource. Lookup and
 * connection errors are logged, and getConnection then returns null, so callers must check for
 * null.
 */
package com.solvavo.devicecentral.api;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DeviceCentralAccess {

	private static final Logger logger = Logger.getLogger(DeviceCentralAccess.class);
	/**
	 * Read once at class load, so a later change of log level does not switch these debug messages
	 * on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();
	
	/**
	 * Shared by all callers; stays null until a lookup succeeds, so a failed lookup is retried on
	 * the next call.
	 */
	private static  DataSource dbDataSource = null;

	
	public static Connection getConnection() {
				
    	Connection dbConnection = null;
    	
    	if (isDebug)
    		logger.debug(" Inside Kony Central Server Mode");
    	try {
    		dbDataSource = getDatasource( dbConnection);
    		// A null context or a null lookup result leaves the source null, and null is returned
    		// with no exception.
    		if (dbDataSource != null)
    			dbConnection = dbDataSource.getConnection();
    		
    		if (isDebug)
    			logger.debug(" Connection Obtained: ");
   
    	} catch (NamingException ne) {
    		logger.error(" 12001 - Unable to make connection to device db ", ne);
    	} catch (SQLException sqe) {
    		logger.error(" 12001 - Unable to make connection to device db ", sqe);
    	}
    	
    	return dbConnection;
    }
	private synchronized static DataSource getDatasource(Connection dbConnection) throws NamingException, SQLException {
		
		
		// Because the method is synchronized, concurrent first calls perform one lookup and later
		// calls reuse the cached source.
		if (dbDataSource == null) {		
			
			InitialContext ctx = MiddlewareValidationListener.getInitialContext();
			
				if (isDebug)
					logger.debug(" Initial Context"+ctx);
	    		
        		if (ctx != null) {            			         		
        			String strDSName = ConfigUtility.getProperty("konycentral.datasource");	        			
        			
        			if (isDebug)
        				logger.debug(" DS NAME"+strDSName);
        			
        			Object obj = ctx.lookup(strDSName);
        			if (obj != null) {        
        				dbDataSource = (DataSource) obj;       		                  
        				if (isDebug)
        					logger.debug(" Datasource obtained: " + dbDataSource);
		            }
		        }
		}

        return dbDataSource;
				
	}

	
	
}
