/*
 * Hands out JDBC connections from a DataSource that is looked up by JNDI name on first use and
 * cached in a static field for later calls. The name comes from a configuration property, and the
 * naming context comes from MiddlewareValidationListener. Lookup and connection failures are
 * logged and turned into a null return rather than thrown.
 */
package com.solvavo.devicecentral.api;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DeviceCentralAccess {

	private static final Logger logger = Logger.getLogger(DeviceCentralAccess.class);
	/**
	 * Read once when the class loads, so changing the log level later does not switch these debug
	 * messages on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();
	
	/**
	 * Shared by all callers and null until the first lookup that finds something.
	 */
	private static DataSource dbDataSource = null;

	/**
	 * Each call asks the cached DataSource for a new connection, which the caller then owns and
	 * closes. Returns null when the lookup or getConnection fails.
	 */
	public static Connection getConnection() {
		Connection  conn =   null;
		if (isDebug) {
			MiddlewareUtils.logDebug(logger, " Inside Kony Central Server Mode");
		}
			try {
				dbDataSource = (DataSource) getDatasource();
				if (isDebug) {
					MiddlewareUtils.logDebug(logger, " Connection Obtained: ");
				}
				conn = dbDataSource.getConnection();
				return conn;
			} catch (NamingException ne) {
				MiddlewareUtils.logError(logger,
				        " 12001 - Unable to make connection to device db ", ne);
			} catch (SQLException sqe) {
				MiddlewareUtils.logError(logger,
				        " 12001 - Unable to make connection to device db ", sqe);
			} 			
		return null;
	}

	
	 /* 
	   * Looks up the DataSource named in the configuration
	   * and caches it
	   */ 
	 
	  private static synchronized DataSource getDatasource() throws
	  NamingException,SQLException {
	    InitialContext ctx = null;
	    // Only a call that finds the cache empty does the JNDI work. If the context or the lookup
	    // result is null, nothing is cached, so the next call tries again.
	    if (dbDataSource == null) {
	        ctx = MiddlewareValidationListener.getInitialContext();
	        if (isDebug){
	        	MiddlewareUtils.logDebug(logger, " Initial Context"+ctx);
	        }
	      if (ctx != null) {

	        String strDSName = ConfigUtility.getProperty("konycentral.datasource");
	        if (isDebug){
	        	MiddlewareUtils.logDebug(logger, " DS NAME"+strDSName);
	        }
	        
	        Object obj=ctx.lookup(strDSName);
	       
	        if(obj != null) {
	          dbDataSource=(DataSource)obj;
	          if (isDebug){
	        	  MiddlewareUtils.logDebug(logger, " Datasource obtained: "
	      	        + dbDataSource);
	          }
	        }
	         
	        }
	      }
	   return dbDataSource;
	  }

}
