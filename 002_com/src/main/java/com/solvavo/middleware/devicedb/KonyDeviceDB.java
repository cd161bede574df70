/*
 * Reads device profiles from the device database, either by user agent string or by device ID.
 * Both lookups borrow a connection from DBUtil and bind one parameter into a join of USERAGENTS
 * and ATTRIBUTES. They pass the rows to getDeviceProfile, which flattens them into one
 * DeviceProfile keyed by column and attribute names. Errors are logged and give a null profile
 * instead of being thrown. init must have succeeded before any lookup, since DBUtil has no data
 * source until then.
 */
package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.common.Closer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KonyDeviceDB implements IDeviceDB {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	static KonyDeviceDB deviceDB = null;
	private static final Logger LOGGER = LogManager.getLogger(KonyDeviceDB.class);

	/**
	 * default constructor must be private for a singleton to work
	 */
	private KonyDeviceDB() {

	}

	/**
	 * Static method that returns the KonyDeviceDB instance.
	 * 
	 * @return KonyDeviceDB
	 */
	public static KonyDeviceDB getInstance() {
		if (deviceDB == null) {
			deviceDB = new KonyDeviceDB();

		}
		return deviceDB;

	}

	/**
	 * This method initializes the DB pool.
	 */
	public static boolean init() {
		// Returns true on success and false if DBUtil.init throws. After one success, later calls
		// return true without another data source lookup.
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Start Initializing the device database");
			}
			DBUtil.init();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Completed Initializing the device database");
			}
			return true;
		} catch (DeviceDBException e) {
			LOGGER.error("Error initializing the db pool", e);
		}
		return false;
	}

	// SELECT all the columns for the device user agent profile table
	static final String DEVICE_PROFILE_FOR_USER_AGENT_QUERY = "SELECT a.UAGENTID , a.OS,a.USES_STYLUS, a.USERAGENT,b.NAME,b.VALUE "
			+ "FROM DBCLIENT.USERAGENTS a , DBCLIENT.ATTRIBUTES b "
			+ "WHERE a.UAGENTID = b.UAGENTID and a.USERAGENT = ?";

	// SELECT all the columns for the device user agent profile table
	static final String DEVICE_PROFILE_FOR_DEVICE_ID_QUERY = "SELECT a.UAGENTID , a.OS,a.USES_STYLUS, a.USERAGENT,b.NAME,b.VALUE "
			+ "FROM DBCLIENT.USERAGENTS a , DBCLIENT.ATTRIBUTES b "
			+ "WHERE a.UAGENTID = b.UAGENTID AND a.UAGENTID = ?";

	public static final String COLUMN_DEVICEID = "UAGENTID";
	public static final String COLUMN_USES_STYLUS = "USES_STYLUS";
	public static final String COLUMN_OS = "OS";
	public static final String ATTRIBUTE_NAME = "NAME";
	public static final String ATTRIBUTE_VALUE = "VALUE";
	/**
	 * getDeviceProfile stores each NAME value from ATTRIBUTES as a profile key, so these names are
	 * used to read attributes back out of a profile.
	 */
	public static final String ATTRIBUTE_OS_DETAILS = "osd";
	public static final String ATTRIBUTE_MEMORY = "mem";
	public static final String ATTRIBUTE_OTA_JAD_SIGNING = "ota_jad_signing";
	public static final String ATTRIBUTE_OTA_JAR_ONLY = "ota_jar_only";
	public static final String ATTRIBUTE_SPECIAL_JAD_ATTRIBUTES = "special_jad_attributes";
	public static final String ATTRIBUTE_IMAGE_FORMAT_SUPPORT = "img";
	public static final String ATTRIBUTE_SUPPORTS_NOKIA_UI = "supports_nokia_ui";
	public static final String ATTRIBUTE_JAR_ARCHIVE_FORMAT = "jar_archive_format";
	public static final String ATTRIBUTE_BLACKBERRY_ISTRACKWHEEL = "blackberry_istrackwheel";
	public static final String OS_J2ME = "j2me";
	public static final String OS_BLACKBERRY = "blackberry";
	public static final String OS_WINDOWS = "windows";
	public static final String OS_BREW = "brew";
	public static final String OS_ANDROID = "android";

	// @see IDeviceDB#getDeviceProfileForUserAgent(java.lang.String)
	@Override
	public DeviceProfile getDeviceProfileForUserAgent(String userAgent) {
		DeviceProfile profile = null;

		PreparedStatement stmt = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			conn = DBUtil.getConnection();
			// DBUtil.getConnection throws rather than returning null when it cannot connect, so
			// this check only matters if the data source itself returns null.
			if (conn != null) {

				stmt = conn.prepareStatement(DEVICE_PROFILE_FOR_USER_AGENT_QUERY);
				stmt.setString(1, userAgent);

				rs = DBUtil.execQuery(conn, stmt);
				// Stays null when no row matches the user agent.
				profile = getDeviceProfile(rs);

			}
		} catch (SQLException se) {
			LOGGER.error("Error executing the query : ", se);
		} catch (DeviceDBException ddbe) {
			LOGGER.error("Error executing the query : ", ddbe);
		} finally {
			// Releases the result set, statement and connection on both the success path and the
			// error path.
			Closer.closeAllQuietly(rs, stmt, conn);
		}
		return profile;
	}

	// @see IDeviceDB#getDeviceProfileForDeviceID(java.lang.String)
	@Override
	public DeviceProfile getDeviceProfileForDeviceID(String deviceID) {
		DeviceProfile profile = null;
		String query = null;
		PreparedStatement stmt = null;
		Connection conn = null;

		try {
			query = DEVICE_PROFILE_FOR_DEVICE_ID_QUERY;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Firing the query {}", query);
			}

			conn = DBUtil.getConnection();
			// This path has no null check on the connection and calls executeQuery directly
			// instead of DBUtil.execQuery. A SQLException here is therefore logged as it is, not
			// wrapped with code 9009.
			stmt = conn.prepareStatement(query);
			stmt.setString(1, deviceID);
			ResultSet rs = stmt.executeQuery();
			profile = getDeviceProfile(rs);

		} catch (DeviceDBException sqe) {
			LOGGER.error("Error executing the query : ", sqe);
		} catch (SQLException ex) {
			LOGGER.error("Error executing the query : ", ex);
		} finally {
			// The statement and connection are closed on every path.
			Closer.closeAllQuietly(stmt, conn);
		}// end try...catch...finally
		return profile;
	}

	// Helper method to build the DeviceProfile instance.
	private DeviceProfile getDeviceProfile(ResultSet rs) {
		DeviceProfile profile = null;
		String tempName = null;
		String tempValue = null;

		try {
			if (rs != null) {
				// Each row carries one attribute of the same device, because the join repeats the
				// USERAGENTS columns on every row.
				while (rs.next()) {

					// The device columns are read from the first row only, and every row adds its
					// NAME/VALUE pair. For example, two rows with NAME "mem" and "img" produce
					// UAGENTID, OS, USES_STYLUS, mem and img: five entries.
					if (profile == null) {

						profile = new DeviceProfile();
						profile.put(COLUMN_DEVICEID, rs.getString(COLUMN_DEVICEID));
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Device ID : {}", profile.get(COLUMN_DEVICEID));
						}
						profile.put(COLUMN_OS, rs.getString(COLUMN_OS));
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Device OS : {}", profile.get(COLUMN_OS));
						}
						profile.put(COLUMN_USES_STYLUS, rs.getString(COLUMN_USES_STYLUS));
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Device Uses Stylus : {}", profile.get(COLUMN_USES_STYLUS));
						}

					}

					tempName = rs.getString(ATTRIBUTE_NAME);
					tempValue = rs.getString(ATTRIBUTE_VALUE);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Device Attribute : {} Value :{}", tempName, tempValue);
					}

					profile.put(tempName, tempValue);
				}
			}

		} catch (SQLException sqe) {
			// Rows read before the failure stay in the returned profile.
			LOGGER.error("Error executing the query : ", sqe);
		}

		// Null when rs is null or has no rows.
		return profile;
	}
}
