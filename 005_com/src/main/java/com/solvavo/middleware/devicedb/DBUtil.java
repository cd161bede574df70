/*
 * Gives the rest of the middleware JDBC access to two databases, a device database and a tenant
 * database. Each one's DataSource is found by a JNDI lookup through the InitialContext that
 * MiddlewareValidationListener supplies. Connections are handed out, and prepared statements are
 * run, with every SQLException turned into a DeviceDBException or a TenatRegistryException
 * carrying a numeric code. All state is static and shared by every caller: guard flags plus the
 * two cached DataSources. The device DataSource must be set up through init or startDatabase
 * before getConnection will work, while the tenant DataSource is looked up again on each
 * getTenantDBConnection call.
 */
package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * This class is responsible for
 * - Starting up the device db
 * - Setting up the datasource for connections
 * - DB related utilities.
 */
public class DBUtil {

    final static Logger log = Logger.getLogger(DBUtil.class);
    /**
     * Set only after startDatabase returns without throwing, so a failed start leaves it false and
     * a later init call tries again.
     */
    private static boolean initialized_ = false;
    private static String database_ = null;
    /**
     * Guard read by startDatabase and stopDatabase to skip work already done.
     */
    private static boolean started_ = false;
    /**
     * Stays null until setupDataSource succeeds; getConnection refuses to run while it is null.
     */
    private static DataSource datasource_ = null;
    /**
     * Replaced on every getTenantDBConnection call, and set to null whenever the lookup fails.
     */
    private static DataSource tenantdatasource_ = null;

    /**
     * Initialize the datasource and start the database.
     * 
     * @throws DeviceDBException
     */
    public static void init() throws DeviceDBException {

	// Makes repeated init calls cheap no-ops once a start has succeeded; the flag check is not
	// synchronized.
	if (initialized_) {
	    return;
	}
	startDatabase();
	initialized_ = true;
    }

    /**
     * Helper function to start the device db.
     * 
     * @throws DeviceDBException
     */
    public static void startDatabase() throws DeviceDBException {
	if (log.isDebugEnabled()) {
	    MiddlewareUtils.logDebug(log, "Setting up the device db");
	}
	if (started_ == true) {
	    if (log.isDebugEnabled()) {
		MiddlewareUtils.logDebug(log, database_
			+ "is already started");
	    }
	    return;
	}
	// The JNDI lookup runs only while no DataSource is cached, so later calls reuse the first one
	// found.
	if (datasource_ == null) {
	    setupDataSource();
	}
	started_ = false;
    }

    /**
     * Setup the datasource for the database.
     * 
     * @throws DeviceDBException
     */
    private static void setupDataSource() throws DeviceDBException {

	try {
	    if (log.isDebugEnabled()) {
		MiddlewareUtils.logDebug(log, "Creating the initial context");
	    }
	    InitialContext iniCtx = MiddlewareValidationListener
		    .getInitialContext();
	    if (log.isDebugEnabled()) {
		MiddlewareUtils.logDebug(log,
			"Looking up the datasource konydeviceDS in the initial context : " + iniCtx);
	    }
	    Object obj = iniCtx.lookup("konydeviceDS");
	    if (log.isDebugEnabled()) {
		MiddlewareUtils.logDebug(log,
			"Initialized the data source to  : " + obj);
	    }

	    // The cast sits inside the try, so an object that is not a DataSource also ends as error
	    // 9010 rather than a ClassCastException.
	    datasource_ = (DataSource) obj;
	} catch (Exception e) {
	    log.fatal("Exception creating the device db datasource", e);

	    throw new DeviceDBException(
		    "9010",
		    "Exception creating the device db datasource");
	}

    }

    /**
     * Helper function to stop the device db.
     * 
     * @throws DeviceDBException
     */
    public static void stopDatabase() throws DeviceDBException {
	if (!started_) {
	    if (log.isDebugEnabled()) {
		MiddlewareUtils.logDebug(log, database_
			+ "is already stopped");
	    }
	    return;
	}
	// the shutdown=true attribute shuts down Derby
	Connection dbConnection = null;
	try {
			// Derby's system-wide shutdown URL does not return a connection on success; it signals
			// success by throwing an SQLException, so the catch block holds the normal path.
			dbConnection = DriverManager
					.getConnection("jdbc:derby:;shutdown=true");
		    } catch (SQLException se) {
		    	
			if ((se.getErrorCode() == 50000) && ("XJ015".equals(se.getSQLState()))) {
					    // we got the expected exception
					    if(log.isDebugEnabled()) MiddlewareUtils.logDebug(log,"database shut down normally");
			} else {
					    // if the error code or SQLState is different, we have
					    // an unexpected exception (shutdown failed)
					    MiddlewareUtils.logError(log,"DBUtil error:", se);
					    MiddlewareUtils.logError(log,"database did not shut down normally");
					    throw new DeviceDBException(
						    "9007",
						    "Database is not shutdown properly");
			}

		    } finally {
			// The connection is closed only if the shutdown URL returned one instead of throwing.
			if (dbConnection != null) {
			    try {
				dbConnection.close();
			    } catch (SQLException ex) {
				MiddlewareUtils.logError(log,
					"Error closing the database connection.");
			    }
			}
		    }

	started_ = false;

    }

    /**
     * Helper function to return a connection from the datasource.
     * 
     * @return Active connection from the datasource
     * @throws DeviceDBException
     */
    public static Connection getConnection() throws DeviceDBException {
	// A null datasource is reported as DeviceDBException before any call on it.
	if (datasource_ == null) {
	    MiddlewareUtils.logError(log, "The device db datasource is not available.");
	    throw new DeviceDBException(
		    "9008",
		    "Can not get an active connection to the database.");
	}
	Connection conn = null;
	try {
	    // Each call takes a fresh connection that the caller owns and must close, for example with
	    // closeQuietly.
	    conn = datasource_.getConnection();
	    return conn;
	} catch (SQLException sqle) {
	    MiddlewareUtils.logError(log, "DBUtil error:", sqle);
	    throw new DeviceDBException(
		    "9008",
		    "Can not get an active connection to the database.");
	}
    }

    /**
     * Statement based query execution. Not implemented, always returns null.
     * 
     * @param sql
     *            The query.
     * @return always null.
     * @throws DeviceDBException
     */
    public static ResultSet execQuery(String sql, Connection conn,
	    Statement stmnt) throws DeviceDBException {
	ResultSet rs = null;

	return rs;

    }

    /**
     * Returns an open ResultSet; the caller must close it together with stmnt and conn, and conn
     * is not used here. The SQLException detail is dropped, so callers see only code 9009.
     */
    public static ResultSet execQuery(Connection conn,
    	    PreparedStatement stmnt) throws DeviceDBException {
    	ResultSet rs = null;
        try{
            rs = stmnt.executeQuery();
        }catch(SQLException ex){
        	MiddlewareUtils.logError(log,"Cannot execute the query");
		throw new DeviceDBException(
			"9009",
			"Cannot execute the query");
        }
    	return rs;
        }    
    
    /**
     * Executes the update and closes the statement.
     */
    public static int execTenantUpdate(Connection conn,
    	    PreparedStatement stmnt) throws TenatRegistryException {
    	// The statement is closed in finally on both success and failure, but conn is left open
    	// for the caller.
    	int rs =0;
        try{
            rs = stmnt.executeUpdate();
        }catch(SQLException ex){
        	MiddlewareUtils.logError(log,"Cannot execute the query" + ex);
		throw new TenatRegistryException(
				"9009",
			"Cannot execute the query");
        }finally{
        	closeQuietly(stmnt);
        }
    	return rs;
        }
    
    /**
     * The statement is not closed here, because closing a JDBC Statement also closes its
     * ResultSet; the caller closes both afterwards.
     */
    public static ResultSet execTenantQuery(PreparedStatement stmnt) throws TenatRegistryException {
    	ResultSet rs = null;
        try{
            rs = stmnt.executeQuery();
        }catch(SQLException ex){
        	MiddlewareUtils.logError(log,"Cannot execute the query");
		throw new TenatRegistryException(
			"9009",
			"Cannot execute the query");
        }
    	return rs;
        }
    
	/**
	 * Closes arguments in the order given, so closeQuietly(rs, stmt, conn) releases the result set
	 * first and the connection last. Nulls and objects of other types are skipped.
	 */
	public static void closeQuietly(Object... pToClose) {

		for (Object object : pToClose) {

			if (object == null) {
				continue;
			}

			try {
				if (object instanceof Connection) {
					((Connection) object).close();
				}

				if (object instanceof ResultSet) {
					((ResultSet) object).close();
				}
				if (object instanceof Statement) {
					((Statement) object).close();
				}
			} catch (SQLException e) {
				// The failure is printed and the loop goes on, so one close that fails does not
				// stop the remaining arguments from being closed.
				e.printStackTrace();
			}
		}

	}
	
	public static Connection getTenantDBConnection() throws TenatRegistryException{
		// The outer catch takes any Exception thrown inside. That includes a NamingException from
		// the lookup and the NullPointerException raised when a failed lookup has left
		// tenantdatasource_ null; both leave as code 9010.
		try{
		getTenantDatasource();
		if (tenantdatasource_ == null) {
		}
		Connection conn = null;
		try {
		    conn = tenantdatasource_.getConnection();
		    return conn;
		} catch (SQLException sqle) {
		    MiddlewareUtils.logError(log, "DBUtil error:", sqle);
		    throw new TenatRegistryException(
			    "9008",
			    "Can not get an active connection to the database.");
		}
		} catch (Exception e) {
		    log.fatal("Exception creating the device db datasource", e);
		    throw new TenatRegistryException(
			    "9010",
			    "Exception creating the  db datasource");
		}
	}

	private static void getTenantDatasource()throws NamingException{
		
		MiddlewareUtils.logDebug(log, "Creating the initial context");
		InitialContext iniCtx = null;
		iniCtx = MiddlewareValidationListener
				.getInitialContext();
		Object obj = null;
		try{
		// A failed lookup is logged and swallowed here, which leaves obj null.
		obj = iniCtx.lookup("java:comp/env/jdbc/KDTDB");

	    MiddlewareUtils.logDebug(log,
				"Initialized the data source " );
				}catch(Exception e){
					MiddlewareUtils.logError(log,"Exception in looking up for the tenant db",e);
				}
		
		// Assigned even when obj is null, so a failed lookup replaces any earlier tenant
		// DataSource with null.
		tenantdatasource_ = (DataSource) obj;

	}
	
}
