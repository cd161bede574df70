/*
 * Looks up a device profile either by user-agent string or by agent ID, using connections from
 * DBUtil. Both lookups run a join of the USERAGENTS and ATTRIBUTES tables that yields one row per
 * attribute, then getDeviceProfile folds those rows into a single DeviceProfile. The static init
 * must have succeeded first, since it starts DBUtil's device data source. SQL and
 * DeviceDBException errors are logged rather than thrown, so callers get null when no row matches
 * or a step fails.
 */
package com.solvavo.middleware.devicedb;

import com.solvavo.middleware.common.Closer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class KonyDeviceDB implements IDeviceDB{

	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	static KonyDeviceDB deviceDB = null;
	private static final Logger logger = Logger.getLogger(KonyDeviceDB.class);
	static final String DEVICE_PROFILE_FOR_USER_AGENT_QUERY = "SELECT a.UAGENTID , a.OS,a.USES_STYLUS, a.USERAGENT,b.NAME,b.VALUE FROM DBCLIENT.USERAGENTS a , DBCLIENT.ATTRIBUTES b WHERE a.UAGENTID = b.UAGENTID and a.USERAGENT = ?";
	static final String DEVICE_PROFILE_FOR_DEVICE_ID_QUERY = "SELECT a.UAGENTID , a.OS,a.USES_STYLUS, a.USERAGENT,b.NAME,b.VALUE FROM DBCLIENT.USERAGENTS a , DBCLIENT.ATTRIBUTES b WHERE a.UAGENTID = b.UAGENTID AND a.UAGENTID = ?";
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

	private KonyDeviceDB(){

	}

	public static KonyDeviceDB getInstance(){
		if(deviceDB == null ){
			deviceDB = new KonyDeviceDB();
		}
		return deviceDB;
	}
		

	/**
	 * Returns false instead of throwing when DBUtil cannot set up the device data source; after
	 * one success, later calls return true at once because DBUtil.init returns early.
	 */
	public static boolean init(){
		try {


			if(logger.isDebugEnabled()){
				logger.debug("Start Initializing the device database");
			}
			DBUtil.init();

			if(logger.isDebugEnabled()){
				logger.debug("Completed Initializing the device database");
			}

			return true;

		} catch (DeviceDBException e) {
			logger.error("Error initializing the db pool", e);
			return false;
		}

	}

	@Override
	public DeviceProfile getDeviceProfileForUserAgent(String userAgent) {
		DeviceProfile profile = null;
		PreparedStatement stmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = DBUtil.getConnection();
			if(conn!= null){
				// The user agent is bound as a parameter and compared with = against USERAGENT.
				stmt = conn.prepareStatement(DEVICE_PROFILE_FOR_USER_AGENT_QUERY);
				stmt.setString(1, userAgent);
				rs = DBUtil.execQuery(conn, stmt);
				profile =  getDeviceProfile(rs);	
			}
		} catch(SQLException se){
			logger.error("Error executing the query : ", se);
		} catch (DeviceDBException ddbe) {
			logger.error("Error executing the query : ", ddbe);
		}
		finally {
			// Closes result set, statement and connection whether or not the query succeeded; any
			// of them may still be null here.
			Closer.closeAllQuietly(rs, stmt, conn);
		}
		return profile;
	}

	@Override
	public DeviceProfile getDeviceProfileForDeviceID(String deviceID) {
		DeviceProfile profile = null;
		PreparedStatement stmt = null;
		Connection conn  = null;
		ResultSet rs;
		try {
			String query = DEVICE_PROFILE_FOR_DEVICE_ID_QUERY;
			if(logger.isDebugEnabled()){
				logger.debug("Firing the query " + query);
			}
			conn = DBUtil.getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setString(1, deviceID);
			rs = DBUtil.execQuery(conn, stmt);
			profile = getDeviceProfile(rs);
		} catch (DeviceDBException sqe) {
			logger.error("Error executing the query : ", sqe);
		}catch (SQLException ex) {
			logger.error("Error executing the query : ", ex);
		} finally {
			Closer.closeAllQuietly(stmt, conn);
		}
		return profile;
	}

	/**
	 * Builds one profile from all rows of the join: the first row supplies the device ID, OS and
	 * stylus columns, and every row, the first included, adds its NAME as key and VALUE as value.
	 * For example, rows (7, android, N, mem, 64) and (7, android, N, img, png) give UAGENTID=7,
	 * OS=android, USES_STYLUS=N, mem=64, img=png. Returns null for a null or empty result set; an
	 * SQLException midway is logged and the partly built profile is returned.
	 */
	private DeviceProfile getDeviceProfile(ResultSet rs) {        
        DeviceProfile profile = null;                
        String tempName = null;
        String tempValue = null;
        try{
            if (rs != null) {
                while (rs.next()) {
                    // Device columns repeat on every row of the join, so they are read only once.
                    if(profile == null) {
                        profile = new DeviceProfile(); 
                        profile.put(COLUMN_DEVICEID, rs.getString(COLUMN_DEVICEID));
                        if(logger.isDebugEnabled()){
                        	logger.debug("Device ID : " + profile.get(COLUMN_DEVICEID));
                        }
                        profile.put(COLUMN_OS, rs.getString(COLUMN_OS));
                        if(logger.isDebugEnabled()){
                        	logger.debug("Device OS : " + profile.get(COLUMN_OS));
                        }
                        profile.put(COLUMN_USES_STYLUS, rs.getString(COLUMN_USES_STYLUS));
                        if(logger.isDebugEnabled()){
                        	logger.debug("Device Uses Stylus : " + profile.get(COLUMN_USES_STYLUS));
                        }
                    }                    
                    tempName = rs.getString(ATTRIBUTE_NAME);
                    tempValue = rs.getString(ATTRIBUTE_VALUE);
                    if(logger.isDebugEnabled()){
                    	logger.debug("Device Attribute : " + tempName + " Value :" + tempValue);
                    }
                    // profile is non-null here because the branch above creates it on the first
                    // row.
                    profile.put(tempName, tempValue);                    
                }
            }            
        } catch(SQLException sqe ) {
                logger.error("Error executing the query : ", sqe);
        } 
                
        return profile;
    }

}
