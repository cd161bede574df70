package com.solvavo.devicecentral.api;

import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides Database access to tables of Kony Device Central.
 */
public final class DeviceCentralAccess {
	
    /**
     * Kony Device Central Logger 
     */
    private static final Logger LOGGER = LogManager.getLogger(DeviceCentralAccess.class);

	/**
	 * Data Source for DB connection
	 */
    private static DataSource dbDataSource  = null;
    

	/**
	 * Creates new Connection object.
	 * 
	 * @return Connection - connection object, or null if it could not be obtained.
	 */
	public static Connection getConnection() {
		LOGGER.debug("Inside Kony Central Server Mode");
		try {
			// Reassigns the shared field on each call; the synchronized getDatasource only looks
			// the source up while the field is null.
			dbDataSource = getDatasource();
			LOGGER.debug("Connection obtained.");
			// Each call returns a new connection that the caller must close.
			return dbDataSource.getConnection();
		}
		catch (NamingException  ne){
			LOGGER.error("12001 - Unable to make connection to device db ", ne);
		} catch (SQLException sqe) {
			LOGGER.error("12001 - Unable to make connection to device db ", sqe);
		}
		// Null on lookup or connection failure, so callers must check before use.
		return null;
	}

    /**
     * Initializes the DataSource named by the 'konycentral.datasource'
     * property, if not yet initialized.
     */
    private static synchronized DataSource getDatasource() throws NamingException, SQLException {
        // Lazy lookup guarded by synchronized so concurrent first calls perform a single lookup.
        if (dbDataSource == null) {
            String strDSName =
            		ConfigUtility.getProperty("konycentral.datasource");
            dbDataSource = MiddlewareDbManager.getDataSource(strDSName);
        }
        return dbDataSource;
    }

	/**
	 * Private constructor to prevent instantiating utility class
	 */
	private DeviceCentralAccess() {
		
	}
}
