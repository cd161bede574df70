/*
 * Holds two process-wide JNDI data sources, one for the device database and one for the tenant
 * database, plus helpers that run prepared statements and turn SQL errors into coded exceptions.
 * init or startDatabase must run first: they look up the device data source and set the started
 * flag, after which getConnection hands out connections from it. stopDatabase shuts down an
 * embedded Derby system through DriverManager and clears the started flag. The tenant source is
 * looked up again on every getTenantDBConnection call.
 */
package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MiddlewareValidationListener;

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
 * Provides access to the device database and the tenant database through
 * data sources looked up in the initial context obtained from
 * MiddlewareValidationListener. All members are static and shared by all
 * clients.
 *
 * @see MiddlewareValidationListener
 *
 */
final public class DBUtil {

	private static final Logger LOGGER = Logger.getLogger(DBUtil.class);

	/**
	 * Set only after startDatabase succeeds; stopDatabase does not clear it, so init() after a
	 * stop returns at once and startDatabase must be called directly to restart.
	 */
	private static boolean initialized_ = false;
	private static String database_ = null;
	private static boolean started_ = false;
	private static DataSource datasource_ = null;
	/**
	 * Overwritten by every getTenantDBConnection call; null when the last lookup failed.
	 */
	private static DataSource tenantdatasource_ = null;

	/**
	 * Initializes the database for the application. Start the database
	 */
	public static void init() throws DeviceDBException {

		if (initialized_) {
			return;
		}

		startDatabase();

		initialized_ = true;
	}

	public static void startDatabase() throws DeviceDBException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Setting up the device db");
		}

		if (started_) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(database_ + "is already started");
			}

			return;
		}
		// A data source kept from before a stop is reused, so a restart skips the JNDI lookup.
		if (datasource_ == null) {
			setupDataSource();
		}
		started_ = true;
	}

	private static void setupDataSource() throws DeviceDBException {

		try {

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Creating the initial context");
			}

			InitialContext iniCtx = MiddlewareValidationListener
					.getInitialContext();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Looking up the datasource konydeviceDS in the initial context : "
						+ iniCtx);
			}

			// Lookup the data source for obtaining database connections

			Object obj = iniCtx.lookup("konydeviceDS");

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Initialized the data source to  : " + obj);

			}

			// The cast throws ClassCastException if the bound object is not a DataSource, which
			// the catch below reports as code 9010, leaving started_ false.
			datasource_ = (DataSource) obj;
		} catch (Exception e) {
			LOGGER.fatal("Exception creating the device db datasource", e);
			throw new DeviceDBException("9010",
					"Exception creating the device db datasource");
		}
	}

	/**
	 * Shutdown the database
	 */
	public static void stopDatabase() throws DeviceDBException {

		/* Database is already stopped */
		if (started_ == false) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(database_ + "is already stopped");
			}
			return;
		}

		Connection dbConnection = null;

		try {
			// Derby signals a successful system-wide shutdown by throwing an SQLException with
			// error code 50000 and SQLState XJ015, so a normal stop always ends up in the catch
			// block.
			dbConnection = DriverManager
					.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException se) {
			// Any other error code or state means the shutdown failed; the exception propagates
			// and started_ stays true.
			if (se.getErrorCode() != 50000
					|| !("XJ015".equals(se.getSQLState()))) {
				LOGGER.error("database did not shut down normally ", se);
				throw new DeviceDBException("9007",
						"Database is not shutdown properly");
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("database shut down normally");
				}
			}
		} finally {
			Closer.closeQuietly(dbConnection);
		}

		started_ = false;

	}

	public static Connection getConnection() throws DeviceDBException {
		Connection conn = null;

		try {
			// Precondition: init or startDatabase has already set datasource_; before that the
			// field is null and this call throws NullPointerException.
			conn = datasource_.getConnection();
		} catch (SQLException sqle) {
			LOGGER.error("DBUtil error:", sqle);
			throw new DeviceDBException("9008",
					"Can not get an active connection to the database.");
		}

		return conn;
	}

	public static ResultSet execQuery(String sql, Connection conn,
			Statement stmnt) throws DeviceDBException {
		return null;

	}

	/**
	 * 
	 * @param stmnt
	 *            The prepared statement for the sql statement.
	 * @return the result set obtained by executing the query
	 * @throws DeviceDBException
	 */
	public static ResultSet execQuery(Connection conn, PreparedStatement stmnt)
			throws DeviceDBException {

		try {
			// The result set is returned open and the statement is not closed here, so the caller
			// closes both; conn is not used.
			ResultSet rs = stmnt.executeQuery();
			return rs;
		} catch (SQLException ex) {
			LOGGER.error("Cannot execute the query", ex);
			throw new DeviceDBException("9009", "Cannot execute the query");

		}

	}

	public static int execTenantUpdate(Connection conn, PreparedStatement stmnt)
			throws TenatRegistryException {

		try {
			// Returns the row count from executeUpdate; unlike the query helpers, this one closes
			// the statement in every case, so the caller must not reuse it.
			int rs = stmnt.executeUpdate();
			return rs;
		} catch (SQLException ex) {
			LOGGER.error("Cannot execute the query", ex);
			throw new TenatRegistryException("9009", "Cannot execute the query");
		} finally {
			Closer.closeQuietly(stmnt);
		}

	}

	public static ResultSet execTenantQuery(PreparedStatement stmnt)
			throws TenatRegistryException {
		ResultSet rs = null;
		try {
			rs = stmnt.executeQuery();
			return rs;
		} catch (SQLException ex) {
			LOGGER.error("Cannot execute the query", ex);
			throw new TenatRegistryException("9009", "Cannot execute the query");
		}
	}

	/**
	 * Looks up the tenant data source and returns a connection from it. Any
	 * failure, including one to obtain the connection, is reported as a
	 * data source error.
	 */
	public static Connection getTenantDBConnection()
			throws TenatRegistryException {
		try {
			getTenantDatasource();
			Connection conn = null;
			try {
				// If the lookup failed, tenantdatasource_ is null here and the
				// NullPointerException is caught by the outer handler as code 9010.
				conn = tenantdatasource_.getConnection();
				return conn;
			} catch (SQLException sqle) {
				LOGGER.error("DBUtil error:", sqle);
				throw new TenatRegistryException("9008",
						"Can not get an active connection to the database.");
			}
		} catch (Exception e) {
			LOGGER.fatal("Exception creating the device db datasource", e);
			throw new TenatRegistryException("9010",
					"Exception creating the  db datasource");
		}
	}

	private static void getTenantDatasource() throws NamingException {
		LOGGER.debug("Creating the initial context");
		InitialContext iniCtx = MiddlewareValidationListener
				.getInitialContext();
		Object obj = null;
		try {
			// A failed lookup is only logged; obj stays null and the field is set to null rather
			// than an exception being thrown.
			obj = iniCtx.lookup("java:comp/env/jdbc/KDTDB");
			LOGGER.debug("Initialized the data source ");
		} catch (Exception e) {
			LOGGER.error("Exception in looking up for the tenant db", e);
		}
		tenantdatasource_ = (DataSource) obj;
	}

	private DBUtil() {

	}

}
