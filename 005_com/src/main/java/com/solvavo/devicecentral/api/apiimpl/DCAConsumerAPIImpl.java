/*
 * Looks up devices and their capabilities in a device catalogue over a JDBC Connection supplied by
 * the caller. Single lookups match the devicemaster table by exact user agent, rc identifier or
 * device id. They can also use SQL LIKE patterns that configured identifier rules derive from a
 * user agent, trying rules and then patterns in order until a row is found. Once a devicemaster
 * row is found, getDeviceDetails fills the Device's capability map from each capability group
 * table. Each query closes its result set and statement in a finally block, SQL errors reach
 * callers as KonyDeviceCentralException, and the connection is never closed here.
 */
package com.solvavo.devicecentral.api.apiimpl;

import com.solvavo.commons.constants.DeviceIdentifierEnum;
import com.solvavo.commons.dbrules.DeviceIdentifierRuleFactory;
import com.solvavo.commons.dbrules.IDeviceIdentifierRule;
import com.solvavo.commons.exception.KonyDeviceCentralException;
import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.api.DeviceCentralAccess;
import com.solvavo.devicecentral.api.DeviceCentralAccessConsumerAPI;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Declares no instance fields of its own, and each method opens and closes its own statements on
 * the connection passed to it.
 */
public class DCAConsumerAPIImpl extends DeviceCentralAccess implements
		DeviceCentralAccessConsumerAPI {

	private static final Logger logger = Logger.getLogger(DCAConsumerAPIImpl.class);

	/* capability group tables queried for device details */
	private static final String capabilityStr = "j2me,markup,blackberry,info";

	/**
	 * Comma-separated list of identifier rule types, read once when the class loads; when the
	 * property is absent it is null and getDeviceByApplyingUARules tries no rules.
	 */
	private static final String identifierRuleSet = ConfigUtility
    .getProperty("deviceidentifier.ruleset");
	
	

	public Device getDevice(Connection connection, String userAgent,
			DeviceIdentifierEnum identifier) throws KonyDeviceCentralException {
		Device device = new Device();
		boolean deviceExists = false;
		String sqlQuery = "";
		PreparedStatement psStatement = null;
		ResultSet rs = null;
		// The identifier chooses which devicemaster column is matched, and the userAgent argument
		// is bound as the value for either column, so with RCDEVICEIDENTIFIER it carries an rc
		// identifier.
		if (identifier == DeviceIdentifierEnum.USERAGENT) {
			sqlQuery = "select deviceid, useragent, rcidentifier from devicemaster where useragent = ?";
		} else if (identifier == DeviceIdentifierEnum.RCDEVICEIDENTIFIER) {
			sqlQuery = "select deviceid, useragent, rcidentifier from devicemaster where rcidentifier = ?";
		}
		try {
			psStatement = connection.prepareStatement(sqlQuery);
			psStatement.setString(1, userAgent);
			rs = psStatement.executeQuery();
			// Only the first row the database returns is used, and any further rows with the same
			// value are ignored; with no row the returned Device keeps its unfilled fields.
			if (rs.next()) {
				device.deviceid = rs.getInt(1);
				device.useragent = rs.getString(2);
				device.rcidentifier = rs.getString(3);
				deviceExists = true;
			}

			if (deviceExists) {
				HashMap deviceDetails = getDeviceDetails(connection,
						device.deviceid);
				// The map is assigned only when at least one capability row exists, so a device
				// without capability rows keeps whatever map the Device starts with.
				if (deviceDetails != null && !deviceDetails.isEmpty()) {
					device.capabilityMap = deviceDetails;
				}
			} // end if userAgent exists
		} catch (SQLException sqle) {
			// SQLExceptions thrown by getDeviceDetails also land here, so a failure in any
			// capability table is reported as this same 12003 error.
			MiddlewareUtils.logError(logger, " 12003 - Error while executing query "
			        + sqlQuery, sqle);
			throw new KonyDeviceCentralException(
			        "12003 - Error while executing query.");
		} finally {
			// The result set is closed before its statement, and both helpers swallow close errors
			// so they cannot replace an exception already thrown from the try block.
			closeResultSet(rs);
			closeSQLStatement(psStatement);
		}

		return device;
	}

	public Device getDeviceByApplyingUARules(Connection connection,
			String userAgent) throws KonyDeviceCentralException {
		Device device = new Device();
		// Rules are tried in configured order, and the first device with a positive id wins; for
		// example, the property "a,b" gives two rule types, and b is consulted only if rule a
		// finds nothing.
		if (identifierRuleSet != null) {
			String[] identifierRules = identifierRuleSet.split(",");
			if (identifierRules != null) {
				for (int i = 0; i < identifierRules.length; i++) {
					device = getDeviceByApplyingUARule(connection, userAgent,
							identifierRules[i]);
					if (device.deviceid > 0) {
						return device;
					}
				}
			}
		}
		// When nothing matched, this is the Device from the last rule tried, or a fresh Device
		// when no rule set is configured.
		return device;
	}


	public Device getDeviceByApplyingUARule(Connection connection,
			String userAgent, String deviceIdentifierRuleType)
			throws KonyDeviceCentralException {
		Device device = new Device();
		// The factory maps the rule type name to a handler, which expands the user agent into an
		// ordered list of LIKE patterns.
		IDeviceIdentifierRule deviceIdentifierRule = DeviceIdentifierRuleFactory.getDeviceIdentifierRuleHandler(deviceIdentifierRuleType);
		List userAgentPatterns = deviceIdentifierRule.getDeviceIdentifierPatterns(userAgent);
		// A null or empty pattern list skips the database entirely and returns a fresh Device.
		if (userAgentPatterns != null && !userAgentPatterns.isEmpty()) {
			for (int i = 0; i < userAgentPatterns.size(); i++) {
			// Patterns are tried in list order with one query each, stopping at the first that
			// yields a device with a positive id.
			device = getDeviceByApplyingUAPattern(connection, (String) userAgentPatterns.get(i));
			if (device.deviceid > 0) {
					return device;
				}
			}
		}
		return device;
	}
	
	private Device getDeviceByApplyingUAPattern(Connection connection, String userAgentPattern)
    throws KonyDeviceCentralException {
		Device device = new Device();
		boolean deviceExists = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The pattern is bound as a parameter to LIKE, so any wildcards must already be in the
		// strings the rule produced.
		String sqlQuery = "select deviceid, useragent, rcidentifier from devicemaster where useragent like ?";
		try {
			stmt = connection.prepareStatement(sqlQuery);
			stmt.setString(1, userAgentPattern);
			rs = stmt.executeQuery();
			// As with exact matching, only the first row returned for the pattern is used.
			if (rs.next()) {
				device.deviceid = rs.getInt(1);
				device.useragent = rs.getString(2);
				device.rcidentifier = rs.getString(3);
				deviceExists = true;
			}
		
			if (deviceExists) {
				HashMap deviceDetails = getDeviceDetails(connection,
						device.deviceid);
				if (deviceDetails != null && !deviceDetails.isEmpty()) {
					device.capabilityMap = deviceDetails;
				}
			} // end if userAgent exists
		} catch (SQLException sqle) {
			MiddlewareUtils.logError(logger, " 12003 - Error while executing query "
			        + sqlQuery, sqle);
			throw new KonyDeviceCentralException(
			        "12003 - Error while executing query.");
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}
		return device;
	}

	/**
	 * Looks up by primary key; capability loading and error reporting follow the same steps as the
	 * user agent lookup.
	 */
	public Device getDevice(Connection connection, int deviceid)
			throws KonyDeviceCentralException {
		Device device = new Device();
		boolean deviceExists = false;
		String sqlQuery = "select deviceid, useragent, rcidentifier from devicemaster where deviceid = ?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(sqlQuery);
			stmt.setInt(1, deviceid);
			rs = stmt.executeQuery();
			if (rs.next()) {
				device.deviceid = rs.getInt(1);
				device.useragent = rs.getString(2);
				device.rcidentifier = rs.getString(3);
				deviceExists = true;
			}

			if (deviceExists) {
				HashMap deviceDetails = getDeviceDetails(connection,
						device.deviceid);
				if (deviceDetails != null && !deviceDetails.isEmpty()) {
					device.capabilityMap = deviceDetails;
				}
			} // end if device exists
		} catch (SQLException sqle) {
			MiddlewareUtils.logError(logger, " 12003 - Error while executing query "
			        + sqlQuery, sqle);
			throw new KonyDeviceCentralException(
			        " 12003 - Error while executing query.");
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}
		return device;

	}

	public ArrayList<Device> getDevices(Connection connection, String[] userAgents)
			throws KonyDeviceCentralException {
		ArrayList<Device> devices = new ArrayList<Device>();
		Device device = null;
		String tempUserAgent = "";
		// Each user agent costs one devicemaster query, plus one query per capability table when
		// it matches, and the results keep the input order.
		for (int i = 0; i < userAgents.length; i++) {
			tempUserAgent = userAgents[i];
			device = getDevice(connection, tempUserAgent,
					DeviceIdentifierEnum.USERAGENT);
			// getDevice always returns a Device, so a user agent with no match still adds an entry
			// whose fields were not filled from a row.
			if (device != null) {
				devices.add(device);
			}
		}
		return devices;
	}

	public ArrayList<Device> getDevices(Connection connection, int[] devicesIds)
			throws KonyDeviceCentralException {
		ArrayList<Device> devices = new ArrayList<Device>();
		Device device = null;
		StringBuilder devicelist = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// An empty id array returns an empty list before any SQL is built.
		if (devicesIds.length == 0) {
			return devices;
		}
		// one placeholder per device id
		for(int i = 0; i < devicesIds.length; i++){
			// For three ids the loop builds "?,?,?", giving "deviceid in (?,?,?)", and the ids are
			// then bound in the same order to parameters 1 to 3.
			devicelist.append("?");
			if( i != (devicesIds.length -1) )
				devicelist.append(",");
		}
		String sqlQuery = "select deviceid, useragent, rcidentifier from devicemaster where deviceid in (" + devicelist + ")";		
		try {
			stmt = connection.prepareStatement(sqlQuery);
			for (int i = 0; i < devicesIds.length; i++) {
				stmt.setInt(i + 1, devicesIds[i]);
			}
			rs = stmt.executeQuery();
			// Rows come back in the database's order, not the order of devicesIds; ids without a
			// row are simply absent, and a repeated id still matches its row only once.
			while (rs.next()) {
				device = new Device();
				device.deviceid = rs.getInt(1);
				device.useragent = rs.getString(2);
				device.rcidentifier = rs.getString(3);
				devices.add(device);
			}
			if (!devices.isEmpty()) {
				HashMap deviceDetails = null;
				// Capabilities are fetched separately for each device found, after all rows of the
				// id query have been read.
				for (int i = 0; i < devices.size(); i++) {
					deviceDetails = getDeviceDetails(connection,
							devices.get(i).deviceid);
					if (deviceDetails != null && !deviceDetails.isEmpty()) {
						devices.get(i).capabilityMap = deviceDetails;
					}
				}
			}
		} catch (SQLException sqle) {
			MiddlewareUtils.logError(logger, " 12003 - Error while executing query "
			        + sqlQuery, sqle);
			throw new KonyDeviceCentralException(
			        " 12003 - Error while executing query.");
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}
		return devices;
	}

	public ArrayList<Device> getPopularDevices(Connection connection)
			throws KonyDeviceCentralException {
		// Stays null when populardevices has no rows, so in that case callers get null rather than
		// an empty list.
		ArrayList<Device> devices = null;
		ArrayList<String> userAgents = new ArrayList<String>();
		String sqlQuery = "select useragent from populardevices ";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(sqlQuery);
			rs = stmt.executeQuery();
			while (rs.next()) {
				userAgents.add(rs.getString(1));
			}
		} catch (SQLException sqle) {
			MiddlewareUtils.logError(logger, " 12003 - Error while executing query "
			        + sqlQuery, sqle);
			throw new KonyDeviceCentralException(
			        " 12003 - Error while executing query.");
		} finally {			
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}
		// The populardevices query is already closed here, before getDevices opens further
		// statements on the same connection for each user agent.
		if (userAgents != null && !userAgents.isEmpty()) {
			String[] userAgentsArray = userAgents.toArray(new String[0]);
			devices = getDevices(connection, userAgentsArray);
		}
		return devices;
	}

	public ArrayList<Device> getAllDevices(Connection connection)
			throws KonyDeviceCentralException {
		ArrayList<Device> deviceList = new ArrayList<Device>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Device device = null;
		// Reads only the devicemaster columns; unlike the single-device lookups, no capability map
		// is loaded for these devices.
		String sqlQuery = "select deviceid, useragent, rcidentifier from devicemaster";
		try {
			stmt = connection.prepareStatement(sqlQuery);
			rs = stmt.executeQuery();
			while (rs.next()) {
				device = new Device();
				device.deviceid = rs.getInt(1);
				device.useragent = rs.getString(2);
				device.rcidentifier = rs.getString(3);
				deviceList.add(device);
			}
		} catch (SQLException sqle) {
			MiddlewareUtils.logError(logger, " 12003 - Error while executing query "
			        + sqlQuery, sqle);
			throw new KonyDeviceCentralException(
			        " 12003 - Error while executing query.");
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}
		return deviceList;
	}

	public ArrayList<Device> getDevicesByCapability(Connection connection,
			String capabilityKey, String capabilityVal)
			throws KonyDeviceCentralException {
		ArrayList<Device> deviceList = new ArrayList<Device>();
		Device device = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Only the info group table is searched, joined to devicemaster on deviceid; key and value
		// are trimmed before binding, so surrounding spaces in the arguments don't affect the
		// match.
		String sqlQuery = "select a.deviceid, c.useragent, c.rcidentifier from info a, devicemaster c where a.capabilityname = ? and a.capabilityvalue=? and c.deviceid = a.deviceid";
		try {
			stmt = connection.prepareStatement(sqlQuery);
			stmt.setString(1, capabilityKey.trim());
			stmt.setString(2, capabilityVal.trim());
			rs = stmt.executeQuery();
			while (rs.next()) {
				device = new Device();
				device.deviceid = rs.getInt(1);
				device.useragent = rs.getString(2);
				device.rcidentifier = rs.getString(3);
				deviceList.add(device);
			}
		} catch (SQLException sqle) {
			MiddlewareUtils.logError(logger, " 12003 - Error while executing query "
			        + sqlQuery, sqle);
			throw new KonyDeviceCentralException(
			        " 12003 - Error while executing query.");
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}
		return deviceList;
	}

	public ArrayList<Device> getDevicesByCapabilities(Connection connection,
			Hashtable capabilities, boolean andOperation)
			throws KonyDeviceCentralException {
		ArrayList<Device> deviceList = new ArrayList<Device>();
		Device device = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// distinct is needed because joining info to itself as a and b can produce the same device
		// several times, especially when the pairs are joined with "or".
		String sqlQuery = "select distinct c.deviceid, c.useragent, c.rcidentifier  from info a, info b, devicemaster c where (a.capabilityname = ? and a.capabilityvalue= ?";
		// The two pairs are grouped in parentheses, so the joins that follow restrict both with
		// "and" or "or".
		if (andOperation) {
			sqlQuery += "and ";
		} else {
			sqlQuery += "or ";
		}
		sqlQuery += "b.capabilityname = ? and b.capabilityvalue = ?)  and a.deviceid = b.deviceid and c.deviceid = a.deviceid ";
		try {
			stmt = connection.prepareStatement(sqlQuery);
			// Only the first two keys in the Hashtable's enumeration order are bound, in that
			// order, to aliases a and b, and later entries are ignored; keys are trimmed but their
			// values are bound as stored.
			Enumeration capabilityEnum = capabilities.keys();
			String key = (String) capabilityEnum.nextElement();
			stmt.setString(1, key.trim());
			stmt.setString(2, (String) capabilities.get(key));
			key = (String) capabilityEnum.nextElement();
			stmt.setString(3, key.trim());
			stmt.setString(4, (String) capabilities.get(key));
			rs = stmt.executeQuery();
			while (rs.next()) {
				device = new Device();
				device.deviceid = rs.getInt(1);
				device.useragent = rs.getString(2);
				device.rcidentifier = rs.getString(3);
				deviceList.add(device);
			}
		} catch (SQLException sqle) {
			MiddlewareUtils.logError(logger, " 12003 - Error while executing query "
			        + sqlQuery, sqle);
			throw new KonyDeviceCentralException(
			        " 12003 - Error while executing query.");
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}
		return deviceList;
	}

	private HashMap getDeviceDetails(Connection connection, int deviceid)
			throws SQLException, KonyDeviceCentralException {
		HashMap capabilityMap = new HashMap();
		String sqlQuery = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		if (capabilityStr == null) {
			throw new KonyDeviceCentralException(
			        "12003 : konycentral.capabilitylist property missing in the middleware.properties file");
		}
		// The four names are capability group tables placed directly into the SQL text, giving one
		// query per table in the order j2me, markup, blackberry, info.
		String[] capabilityList = capabilityStr.split(",");
		for (int i = 0; i < capabilityList.length; i++) {
			try {
				stmt = connection
				        .prepareStatement("select capabilityname, capabilityvalue, version, src from "
				                + capabilityList[i] + " where deviceid = ?");
				stmt.setInt(1, deviceid);
				rs = stmt.executeQuery();
				while (rs.next()) {
					// Keys are prefixed with their table, so a capabilityname "x" in markup
					// becomes "markup.x" and equal names in different tables don't collide; within
					// one table a repeated name keeps the value of the last row.
					capabilityMap.put(capabilityList[i] + "." + rs.getString(1),
					        rs.getString(2));
				}
			} catch (SQLException sqle) {
				MiddlewareUtils.logError(logger, " 12003 - Error while executing query "
				        + sqlQuery, sqle);
				// The SQLException is rethrown unchanged, and each caller in this class catches it
				// and converts it into the 12003 KonyDeviceCentralException.
				throw sqle;
			} finally {
				// Closing inside the loop releases each table's statement before the next one is
				// prepared, so at most one of them is open at a time.
				closeResultSet(rs);
				closeSQLStatement(stmt);
			}
		}
		return capabilityMap;
	}
	
	/**
	 * Null is accepted, so a caller can pass a statement that was never created; a failed close is
	 * only logged.
	 */
	private void closeSQLStatement(Statement psStatement) {
		try {
			if (psStatement != null) {
				psStatement.close();
			}
		} catch (SQLException sqle) {
			MiddlewareUtils.logError(logger, " 12099 - Error while closing the  statement", sqle);
		} 
	}

	/**
	 * Same contract as closeSQLStatement, applied to result sets.
	 */
	private void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException sqle) {
			MiddlewareUtils.logError(logger, " 12099 - Error while closing the  ResultSet ", sqle);
		}  
	}
}
