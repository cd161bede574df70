/*
 * Looks up device profiles in a JDBC database, by user agent string or by device id, and returns
 * them as a DeviceProfile. init must run first so that DBUtil can hand out connections. Each
 * lookup prepares a join of USERAGENTS and ATTRIBUTES, binds one parameter and passes the rows to
 * getDeviceProfile. getDeviceProfile fills the fixed device columns from the first row and then
 * adds one name/value attribute per row. SQLException and DeviceDBException are logged rather than
 * thrown, so callers get null, and resources are closed through Closer in finally blocks.
 */
package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.common.Closer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A device database manager to retrieve data about devices based on user agents.
 * 
 */
public class KonyDeviceDB implements IDeviceDB {
    /**
     * Shared instance, created lazily by the first getInstance call.
     */
    static KonyDeviceDB deviceDB = null;
    private static final Logger LOGGER = LogManager.getLogger(KonyDeviceDB.class);

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private KonyDeviceDB() {
    }

    /**
     * Retrieve the KonyDeviceDB object.
     * 
     * @return KonyDeviceDB
     */
    public static KonyDeviceDB getInstance() {
        // The instance is created on the first call, and later calls return the same object.
        if (deviceDB == null) {
            deviceDB = new KonyDeviceDB();
        }
        return deviceDB;
    }

    /**
     * Initializes the device database.
     * 
     * @return true if initialization succeeded, false otherwise.
     */
    public static boolean init() {

        // A DBUtil.init failure is logged and reported as false, so callers must check the return
        // value themselves.
        try {
            LOGGER.debug("Start Initializing the device database");
            DBUtil.init();
            LOGGER.debug("Completed Initializing the device database");

        } catch (DeviceDBException e) {
            LOGGER.error("Error initializing the db pool", e);
            return false;
        }

        return true;
    }

    /**
     * To fetch the device details based on the user agent.
     */
    @Override
    public DeviceProfile getDeviceProfileForUserAgent(final String userAgent) {

        // The locals start as null so that the finally block can close whatever was actually
        // opened.
        DeviceProfile profile = null;
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try {
            conn = DBUtil.getConnection();
            // If DBUtil returns no connection, no query runs and the method returns null.
            if (conn != null) {
                stmt = conn.prepareStatement(DEVICE_PROFILE_FOR_USER_AGENT_QUERY);
                stmt.setString(1, userAgent);

                rs = DBUtil.execQuery(conn, stmt);

                profile = getDeviceProfile(rs);

            }
        } catch (SQLException se) {
            LOGGER.error("Error executing the query : ", se);
        } catch (DeviceDBException ddbe) {
            LOGGER.error("Error executing the query : ", ddbe);
        } finally {
            // Closes the result set, then the statement, then the connection, even when the query
            // failed.
            Closer.closeAllQuietly(rs, stmt, conn);
        }

        return profile;
    }

    /**
     * To fetch the device details based on the device ID.
     */
    @Override
    public DeviceProfile getDeviceProfileForDeviceID(final String deviceID) {

        DeviceProfile profile = null;
        PreparedStatement stmt = null;
        Connection conn = null;

        try {
            // This query filters on a.UAGENTID, so the device id is matched against the UAGENTID
            // column.
            final String query = DEVICE_PROFILE_FOR_DEVICE_ID_QUERY;
            LOGGER.debug("Firing the query {}", query);

            conn = DBUtil.getConnection();
            stmt = conn.prepareStatement(query);
            stmt.setString(1, deviceID);
            ResultSet rs = stmt.executeQuery();

            profile = getDeviceProfile(rs);
        } catch (DeviceDBException sqe) {
            LOGGER.error("Error executing the query : ", sqe);
        } catch (SQLException ex) {
            LOGGER.error("Error executing the query : ", ex);
        } finally {
            Closer.closeAllQuietly(stmt, conn);
        }

        return profile;
    }

    /**
     * Builds one profile from the joined rows; it returns null when rs is null or has no rows.
     * Example: two rows for UAGENTID 7, with NAME/VALUE mem/64 and img/png, give a profile holding
     * UAGENTID, OS and USES_STYLUS from the first row, plus mem and img.
     */
    private DeviceProfile getDeviceProfile(ResultSet rs) {

        DeviceProfile profile = null;
        String tempName = null;
        String tempValue = null;
        try {
            if (rs != null) {
                while (rs.next()) {
                    // The fixed device columns repeat on every joined row, so they are read only
                    // once, from the first row.
                    if (profile == null) {
                        profile = new DeviceProfile();

                        profile.put(COLUMN_DEVICEID,
                                rs.getString(
                                        com.solvavo.middleware.devicedb.KonyDeviceDB.COLUMN_DEVICEID));
                        LOGGER.debug("Device ID : {}", profile.get(COLUMN_DEVICEID));

                        profile.put(COLUMN_OS,
                                rs.getString(
                                        com.solvavo.middleware.devicedb.KonyDeviceDB.COLUMN_OS));
                        LOGGER.debug("Device OS : {}", profile.get(COLUMN_OS));

                        profile.put(COLUMN_USES_STYLUS,
                                rs.getString(
                                        com.solvavo.middleware.devicedb.KonyDeviceDB.COLUMN_USES_STYLUS));
                        LOGGER.debug("Device Uses Stylus : {}", profile.get(COLUMN_USES_STYLUS));

                    }

                    tempName = rs.getString(ATTRIBUTE_NAME);
                    tempValue = rs.getString(ATTRIBUTE_VALUE);

                    LOGGER.debug("Device Attribute : {} Value :{}", tempName, tempValue);

                    // Each row adds its NAME value as a key, with its VALUE.
                    profile.put(tempName, tempValue);

                }
            }
        } catch (

        SQLException sqe) {
            // If the error happens partway through the rows, the profile built so far is still
            // returned.
            LOGGER.error("Error executing the query : ", sqe);
        }

        return profile;

    }

    /**
     * The column names read by getDeviceProfile must match this SELECT list.
     */
    final static String DEVICE_PROFILE_FOR_USER_AGENT_QUERY =
            "SELECT a.UAGENTID , a.OS,a.USES_STYLUS, a.USERAGENT,b.NAME,b.VALUE FROM DBCLIENT.USERAGENTS a , DBCLIENT.ATTRIBUTES b WHERE a.UAGENTID = b.UAGENTID and a.USERAGENT = ?";

    final static String DEVICE_PROFILE_FOR_DEVICE_ID_QUERY =
            "SELECT a.UAGENTID , a.OS,a.USES_STYLUS, a.USERAGENT,b.NAME,b.VALUE FROM DBCLIENT.USERAGENTS a , DBCLIENT.ATTRIBUTES b WHERE a.UAGENTID = b.UAGENTID AND a.UAGENTID = ?";

    /**
     * These constants are both the result-set column labels and the profile keys for the fixed
     * device fields.
     */
    public static final String COLUMN_DEVICEID = "UAGENTID";
    public static final String COLUMN_USES_STYLUS = "USES_STYLUS";

    public static final String COLUMN_OS = "OS";

    public static final String ATTRIBUTE_NAME = "NAME";
    public static final String ATTRIBUTE_VALUE = "VALUE";

    /**
     * Attribute names as they would appear as keys in a profile, taken from the NAME column.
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

}
