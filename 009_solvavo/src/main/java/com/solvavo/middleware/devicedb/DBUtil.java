/*
 * Keeps one DataSource for the device database in static fields shared across the class loader,
 * and hands out connections from it. init runs startDatabase once, and startDatabase looks up
 * konydeviceDS through the shared initial context only while nothing is cached. getConnection and
 * execQuery use that cached DataSource and turn each SQLException into a DeviceDBException with a
 * fixed code. stopDatabase shuts down embedded Derby and acts only while started_ is true.
 */
package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.common.MiddlewareValidationListener;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * This class deals with all interactions with device db.
 */
public class DBUtil {

	static final Logger log = Logger.getLogger(DBUtil.class);
	/**
	 * Set only after startDatabase returns normally, so a failed lookup leaves it false and the
	 * next init call tries again.
	 */
	private static boolean initialized_ = false;
	private static String database_ = null;
	private static boolean started_ = false;
	private static DataSource datasource_ = null;

	public static void init() throws DeviceDBException {
		if (initialized_) {
			return;
		}
		startDatabase();
		initialized_ = true;
	}

	/**
	 * This method sets up the device db datasource if the database is not
	 * already started.
	 * 
	 * @throws DeviceDBException
	 */
	public static void startDatabase() throws DeviceDBException {
		if (log.isDebugEnabled())
			log.debug("Setting up the device db");

		if (started_) {
			if (log.isDebugEnabled())
				log.debug(database_ + "is already started");
			return;
		}

		if (datasource_ == null) {
			setupDataSource();
		}

		started_ = false;

	}

	/**
	 * Any failure is logged as fatal and rethrown as DeviceDBException 9010 with only a code and
	 * message, including a ClassCastException when the bound object is not a DataSource.
	 */
	private static void setupDataSource() throws DeviceDBException {

		try {

			if(log.isDebugEnabled()){
				log.debug("Creating the initial context");
			}
			InitialContext iniCtx = MiddlewareValidationListener.getInitialContext();

			if(log.isDebugEnabled()){
				log.debug("Looking up the datasource konydeviceDS in the initial context : " + iniCtx);
			}
			Object obj = iniCtx.lookup("konydeviceDS");

			if(log.isDebugEnabled()){
				log.debug("Initialized the data source to  : "+obj);
			}
			datasource_ = (javax.sql.DataSource) obj;

		} catch (Exception e) {

			log.fatal("Exception creating the device db datasource", e);
			throw new DeviceDBException("9010",
					"Exception creating the device db datasource");

		}

	}

	/**
	 * This method stops the database inside Middleware if the database is not
	 * already stopped.
	 * 
	 * @throws DeviceDBException
	 */
	public static void stopDatabase() throws DeviceDBException {

		if (!started_) {
			if (log.isDebugEnabled())
				log.debug(database_ + "is already stopped");
			return;
		}
		// In embedded mode, an application should shut down Derby.
		// Shutdown throws the XJ015 exception to confirm success.
		Connection dbConnection = null;
		try {
			dbConnection = DriverManager
					.getConnection("jdbc:derby:;shutdown=true");

		} catch (SQLException se) {
			// Only error code 50000 together with SQL state XJ015 counts as a clean shutdown; any
			// other combination becomes DeviceDBException 9007.
			if (se.getErrorCode() != 50000 || !"XJ015".equals(se.getSQLState())) {
				log.error("DBUtil error:", se);
				log.error("database did not shut down normally");
				throw new DeviceDBException("9007",
						"Database is not shutdown properly");
			} else {
				if (log.isDebugEnabled())
					log.debug("database shut down normally");
			}
		} finally {

			// Because a successful shutdown throws instead of returning, dbConnection is normally
			// still null here.
			if (dbConnection != null)
				try {
					dbConnection.close();
				} catch (SQLException ex) {
					log.error("Error closing the database connection.");
				}
		}

		started_ = false;
	}

	public static Connection getConnection() throws DeviceDBException {

		if (datasource_ == null) {

		}

		Connection conn = null;
		try {
			// The caller owns the returned connection and must close it.
			conn = datasource_.getConnection();

		} catch (SQLException sqle) {
			log.error("DBUtil error:", sqle);
			throw new DeviceDBException("9008",
					"Can not get an active connection to the database.");
		}

		return conn;

	}

	public static ResultSet execQuery(String sql, Connection conn, Statement stmnt) throws DeviceDBException{

		ResultSet rs = null;
		return rs;
	}

	public static ResultSet execQuery(Connection conn, PreparedStatement stmnt)
			throws DeviceDBException {

		ResultSet rs = null;
		try {
			// The ResultSet comes back open, so the caller closes it along with the statement; on
			// failure only a fixed message is logged and the SQLException is not passed on.
			rs = stmnt.executeQuery();
		} catch (SQLException ex) {
			log.error("Cannot execute the query");
			throw new DeviceDBException("9009", "Cannot execute the query");
		}
		return rs;
	}

	

}
