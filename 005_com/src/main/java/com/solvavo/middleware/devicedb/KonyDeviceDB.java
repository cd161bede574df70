/*
 * Reads device profiles from the joined USERAGENTS and ATTRIBUTES tables, keyed either by
 * user-agent string or by UAGENTID. Each lookup borrows a connection from DBUtil, so init must
 * have succeeded first, then binds the key into a prepared query, runs it through DBUtil.execQuery
 * and folds the rows into a DeviceProfile with getDeviceProfile. Result set, statement and
 * connection are closed in finally blocks. Failures are logged, and the caller receives null, the
 * same as for an unknown device.
 */
package com.solvavo.middleware.devicedb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Main class which interacts with the device db for
 * any query.This is the class which handles the db related queries.
 * Implementation of IDeviceDB interface.
 */

public class KonyDeviceDB implements IDeviceDB {

    /**
     * Shared instance, created by getInstance on its first call.
     */
    static KonyDeviceDB deviceDB = null;
    private final static Logger logger = Logger
	    .getLogger(KonyDeviceDB.class);
    /**
     * An inner join repeats the USERAGENTS columns once per ATTRIBUTES row, so a device with three
     * attributes yields three rows, and a device with no attributes yields none and thus a null
     * profile.
     */
    final static String DEVICE_PROFILE_FOR_USER_AGENT_QUERY = "SELECT a.UAGENTID , a.OS,a.USES_STYLUS, a.USERAGENT,b.NAME,b.VALUE FROM DBCLIENT.USERAGENTS a , DBCLIENT.ATTRIBUTES b WHERE a.UAGENTID = b.UAGENTID and a.USERAGENT = ?";
    final static String DEVICE_PROFILE_FOR_DEVICE_ID_QUERY = "SELECT a.UAGENTID , a.OS,a.USES_STYLUS, a.USERAGENT,b.NAME,b.VALUE FROM DBCLIENT.USERAGENTS a , DBCLIENT.ATTRIBUTES b WHERE a.UAGENTID = b.UAGENTID AND a.UAGENTID = ?";
    public static final String COLUMN_DEVICEID = "UAGENTID";
    public static final String COLUMN_USES_STYLUS = "USES_STYLUS";
    public static final String COLUMN_OS = "OS";
    public static final String ATTRIBUTE_NAME = "NAME";
    public static final String ATTRIBUTE_VALUE = "VALUE";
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

    private KonyDeviceDB() {

    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static KonyDeviceDB getInstance() {

	if (deviceDB == null) {
	    deviceDB = new KonyDeviceDB();
	}
	return deviceDB;

    }

    /**
     * Initializes the device database.
     * 
     * @return true on success, false if initialization failed
     */
    public static boolean init() {

	// Delegates to DBUtil.init, which does nothing after a first success, and turns
	// DeviceDBException into false so callers test the result instead of catching.
	try {

	    if (logger.isDebugEnabled()) {
		logger.debug("Start Initializing the device database");
	    }
	    DBUtil.init();

	    if (logger.isDebugEnabled()) {
		logger.debug("Completed Initializing the device database");
	    }
	    return true;
	} catch (DeviceDBException e) {
	    // Error initializing the db pool
	    logger.error("Error initializing the db pool", e);
	    return false;
	}
    }

    /**
     * Returns null when no row matches, when no connection is obtained, or when any SQL step
     * fails.
     */
    @Override
    public DeviceProfile getDeviceProfileForUserAgent(String userAgent) {
	DeviceProfile profile = null;
	PreparedStatement stmt = null;
	Connection conn = null;
	ResultSet rs = null;
	try {

	    // Throws DeviceDBException 9008 if the datasource cannot supply a connection; the catch
	    // below logs it.
	    conn = DBUtil.getConnection();
	    if (conn != null) {

		stmt = conn
			.prepareStatement(DEVICE_PROFILE_FOR_USER_AGENT_QUERY);

		if(stmt != null){
		stmt.setString(1, userAgent);
		// execQuery hands back an open ResultSet, which this method closes in its finally block.
		rs = DBUtil.execQuery(conn, stmt);
		profile = getDeviceProfile(rs);
		}
	    }
	} catch (SQLException se) {
	    logger.error("Error executing the query : ", se);
	} catch (DeviceDBException ddbe) {
	    logger.error("Error executing the query : ", ddbe);
	}

	finally {
	    // Each resource is closed in its own try, in the order result set, statement, connection,
	    // so one failing close does not skip the others.
	    if (rs != null) {
		try {
		    rs.close();
		} catch (SQLException ex) {
		    logger.error(ex.getMessage(), ex);
		}
	    }
	    if (stmt != null) {
		try {
		    stmt.close();
		} catch (SQLException ex) {
		    logger.error(ex.getMessage(), ex);
		}
	    }
	    if (conn != null) {
		try {
		    conn.close();
		} catch (SQLException ex) {
		    logger.error(ex.getMessage(), ex);
		}
	    }
	}
	return profile;

    }

    /**
     * Same flow and null results as the user-agent lookup, with deviceID bound as a string against
     * UAGENTID.
     */
    @Override
    public DeviceProfile getDeviceProfileForDeviceID(String deviceID) {
	DeviceProfile profile = null;
	PreparedStatement stmt = null;
	Connection conn = null;
	ResultSet rs = null;
	try {
	    String query = DEVICE_PROFILE_FOR_DEVICE_ID_QUERY;
	    if (logger.isDebugEnabled()) {
		logger.debug("Firing the query " + query);
	    }
	    conn = DBUtil.getConnection();
	    stmt = conn.prepareStatement(query);
	    stmt.setString(1, deviceID);
	    rs = DBUtil.execQuery(conn, stmt);
	    profile = getDeviceProfile(rs);
	} catch (DeviceDBException sqe) {
	    logger.error("Error executing the query : ", sqe);
	} catch (SQLException ex) {
	    logger.error("Error executing the query : ", ex);
	}

	finally {
	    if (rs != null) {
		try {
		    rs.close();
		} catch (SQLException ex) {
		    logger.error(ex.getMessage(), ex);
		}
	    }
	    if (stmt != null) {
		try {
		    stmt.close();
		} catch (SQLException ex) {
		    logger.error(ex.getMessage(), ex);
		}
	    }
	    if (conn != null) {
		try {
		    conn.close();
		} catch (SQLException ex) {
		    logger.error(ex.getMessage(), ex);
		}
	    }
	}
	return profile;
    }

    /**
     * The first row creates the profile and copies UAGENTID, OS and USES_STYLUS once; every row,
     * the first included, then adds its NAME to VALUE pair. Example: rows (7, android, N, mem, 64)
     * and (7, android, N, img, png) give {UAGENTID=7, OS=android, USES_STYLUS=N, mem=64, img=png}.
     * A null ResultSet or no rows returns null.
     */
    private DeviceProfile getDeviceProfile(ResultSet rs) {
	DeviceProfile profile = null;
	String tempName = null;
	String tempValue = null;
	try {
	    if (rs != null) {

		while (rs.next()) {
		    // A null profile marks the first row, since the shared columns repeat on every joined
		    // row.
		    if (profile == null) {
			profile = new DeviceProfile();
			profile.put(COLUMN_DEVICEID, rs.getString(COLUMN_DEVICEID));

			if (logger.isDebugEnabled()) {
			    logger.debug("Device ID : "
				    + profile.get(COLUMN_DEVICEID));
			}

			profile.put(COLUMN_OS, rs.getString(COLUMN_OS));
			if (logger.isDebugEnabled()) {
			    logger.debug("Device OS : " + profile.get(COLUMN_OS));
			}

			profile.put(COLUMN_USES_STYLUS,
				rs.getString(COLUMN_USES_STYLUS));

			if (logger.isDebugEnabled()) {
			    logger.debug("Device Uses Stylus : "
				    + profile.get(COLUMN_USES_STYLUS));
			}

		    }
		    tempName = rs.getString(ATTRIBUTE_NAME);
		    tempValue = rs.getString(ATTRIBUTE_VALUE);

		    if (logger.isDebugEnabled()) {
			logger.debug("Device Attribute : " + tempName
				+ " Value :" + tempValue);
		    }
		    // A later row with the same NAME replaces the earlier value, and a NAME equal to a
		    // column key overwrites that column's value.
		    profile.put(tempName, tempValue);
		}
	    }
	} catch (SQLException sqe) {
	    // Returns whatever was built before the failure, which may be a partial profile or null.
	    logger.error("Error executing the query : ", sqe);

	}
	return profile;
    }
}
