/*
 * Keeps one static DataSource for the device database, looked up once through MiddlewareDbManager,
 * then hands out connections and runs prepared queries over it. init must run first: until the
 * data source is set, getConnection throws code 9008. Each failure is logged and rethrown as a
 * DeviceDBException with code 9008, 9009 or 9010.
 */
package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.environment.MiddlewareDbManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final public class DBUtil {

	private static final Logger LOGGER = LogManager.getLogger(DBUtil.class);

	private static boolean initialized_ = false;

	// Database props
	private static String database_ = null;
	private static boolean started_ = false;

	private static DataSource datasource_ = null;

	public static void init() throws DeviceDBException {

		// Repeat calls return at once; initialized_ is set only after startDatabase returns
		// without throwing, so a failed lookup is tried again on the next init.
		if (initialized_) {
			return;
		}
		startDatabase();
		initialized_ = true;
	}

	/**
	 * Start the database if not already started.
	 * 
	 * @throws DeviceDBException
	 */
	private static void startDatabase() throws DeviceDBException {

		LOGGER.debug("Setting up the device db");
		if (started_) {
			LOGGER.debug("{} is already started", database_);
			return;
		}

		// The lookup runs only while no data source is held, so a successful one is kept for the
		// life of the class.
		if (datasource_ == null) {
			setupDataSource();
		}
		started_ = false;
	}

	private static void setupDataSource() throws DeviceDBException {

		try {
			// Any exception from the lookup, not only SQLException, becomes code 9010; the cause
			// is logged but not attached to the new exception.
			datasource_ = MiddlewareDbManager.getDataSource("konydeviceDS");
		} catch (Exception e) {
			LOGGER.fatal("Exception creating the device db datasource", e);
			throw new DeviceDBException("9010", "Exception creating the device db datasource");
		}
	}

	/**
	 * Obtain the database connection.
	 * 
	 * @return the connection
	 * @throws DeviceDBException
	 */
	public static Connection getConnection() throws DeviceDBException {
		Connection conn = null;
		if (datasource_ == null) {
			throw new DeviceDBException("9008", "Can not get an active connection to the database.");
		}
		try {
			conn = datasource_.getConnection();
		} catch (SQLException sqle) {
			LOGGER.error("DBUtil error:", sqle);
			throw new DeviceDBException("9008", "Can not get an active connection to the database.");
		}
		return conn;
	}

	/**
	 * Execute the query
	 * 
	 * @param conn
	 * @param stmnt
	 * @return the result set
	 * @throws DeviceDBException
	 */
	public static ResultSet execQuery(Connection conn, PreparedStatement stmnt) throws DeviceDBException {
		// conn is not read; the statement runs on the connection that prepared it, and nothing
		// here closes the statement or the returned ResultSet, so the caller must.
		try {
			return stmnt.executeQuery();
		} catch (SQLException ex) {
			LOGGER.error("Cannot execute the query", ex);
			throw new DeviceDBException("9009", "Cannot execute the query");
		}
	}

	private DBUtil() {
	}
}
