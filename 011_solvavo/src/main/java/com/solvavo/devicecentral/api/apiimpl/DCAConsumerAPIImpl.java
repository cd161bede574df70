package com.solvavo.devicecentral.api.apiimpl;

import com.solvavo.commons.constants.DeviceIdentifierEnum;
import com.solvavo.commons.dbrules.DeviceIdentifierRuleFactory;
import com.solvavo.commons.dbrules.IDeviceIdentifierRule;
import com.solvavo.commons.exception.KonyDeviceCentralException;
import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.api.DeviceCentralAccessConsumerAPI;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class gives the needed information about the devices stored in database
 */
public class DCAConsumerAPIImpl implements DeviceCentralAccessConsumerAPI {
	
	/**
	 * The rule set is read once when the class loads. If the property is absent,
	 * getDeviceByApplyingUARules applies no rules and returns an empty Device.
	 */
	private static final Logger LOGGER = Logger.getLogger(DCAConsumerAPIImpl.class);
	private static final String IDENTIFIER_RULESET = ConfigUtility.getProperty("deviceidentifier.ruleset");
	/**
	 * JDBC indexes start at 1. COL1 to COL3 follow the select order of DEVICE_QUERY (deviceid,
	 * useragent, rcidentifier). COL1 also serves as the first parameter index and as
	 * capabilityname in the capability queries.
	 */
	private static final int COL1 = 1;
	private static final int COL2 = 2;
	private static final int COL3 = 3;
	private static final String DEVICE_QUERY = "select deviceid, useragent, rcidentifier from devicemaster";
	/**
	 * Each entry is concatenated into SQL as a table name and also prefixes the capability keys.
	 * For example, a "width" row in j2me is stored under "j2me.width".
	 */
	private static final String[] CAPABILITY_LIST = {"j2me", "markup", "blackberry", "info"};
	
	/**
	 * This method provides the details about the device based on the DeviceIdentifierEnum value(normally user agent or the rc identifier).
	 * If device not found, it will return an empty device object.
	 * @param connection
	 * @param useragent
	 * @param identifier
	 * @return Device
	 * @throws KonyDeviceCentralException
	 */
	@Override
	public Device getDevice(Connection connection, String useragent, DeviceIdentifierEnum identifier) throws KonyDeviceCentralException {
		String sqlQuery = "";
		// Only USERAGENT and RCDEVICEIDENTIFIER add a where clause. Any other identifier leaves
		// sqlQuery as the empty string.
		if (identifier == DeviceIdentifierEnum.USERAGENT) {
			sqlQuery = DEVICE_QUERY + " where useragent = ?";
		} else if (identifier == DeviceIdentifierEnum.RCDEVICEIDENTIFIER) {
			sqlQuery = DEVICE_QUERY + " where rcidentifier = ?";
		}
		return getSingleDeviceWithDetails(connection, sqlQuery, useragent);
	}
	
	/**
	 * This method provides the details about the device based on the user-agent and applying the rules
	 * listed (comma separated) in the deviceidentifier.ruleset property.
	 * @param userAgent
	 * @return Device
	 * @throws KonyDeviceCentralException
	 */
	public Device getDeviceByApplyingUARules(Connection connection, String userAgent) throws KonyDeviceCentralException {
		Device device = new Device();
		// Rules are tried in the order they are listed, and the first device with an id above 0 is
		// returned. An id of 0 or less counts as not found, so if no rule matches, the empty
		// Device from the last rule is returned.
		if (IDENTIFIER_RULESET != null) {
			String[] identifierRules = IDENTIFIER_RULESET.split(",");
			if (identifierRules != null) {
				for (int i = 0; i < identifierRules.length; i++) {
					device = getDeviceByApplyingUARule(connection, userAgent, identifierRules[i]);
					if (device.getDeviceid() > 0) {
						return device;
					}
				}
			}
		}
		return device;
	}
	
	/**
	 * This method provides the details about the device for a single rule  
	 * @param userAgent
	 * @param deviceIdentifierRuleType
	 * @return
	 * @throws KonyDeviceCentralException
	 */
	public Device getDeviceByApplyingUARule(Connection connection, String userAgent, String deviceIdentifierRuleType) throws KonyDeviceCentralException {
		Device device = new Device();	
		// Patterns returned by the rule are tried in order with a LIKE query, and the first match
		// wins. A null or empty pattern list yields an empty Device.
		IDeviceIdentifierRule deviceIdentifierRule = DeviceIdentifierRuleFactory.getDeviceIdentifierRuleHandler(deviceIdentifierRuleType);
		List<?> userAgentPatterns = deviceIdentifierRule.getDeviceIdentifierPatterns(userAgent);
		if (userAgentPatterns != null && !userAgentPatterns.isEmpty()) {
			for (int i = 0; i < userAgentPatterns.size(); i++) {
				device = getDeviceByApplyingUAPattern(connection, (String) userAgentPatterns.get(i));
				if (device.getDeviceid() > 0) {
					return device;
				}
			}
		}
		return device;
	}	

	/**
	 * This method provides the details about the device using its deviceId. If device not found,
	 * it will return an empty device object.
	 * @param deviceid
	 * @return Device
	 * @throws KonyDeviceCentralException
	 */
	@Override
	public Device getDevice(Connection connection, int deviceid) throws KonyDeviceCentralException {
		// The id is bound through setString like every other parameter of getAllDevices.
		return getSingleDeviceWithDetails(connection, DEVICE_QUERY + " where deviceid = ?", String.valueOf(deviceid));
	}

	/**
	 * This method provides the details about a set of devices using their useragents. 
	 * If device not found, it will return an empty device object.
	 * @param useragents
	 * @return ArrayList of devices
	 * @throws KonyDeviceCentralException
	 */
	@Override
	public ArrayList<Device> getDevices(Connection connection, String[] useragents) throws KonyDeviceCentralException {
		ArrayList<Device> devices = new ArrayList<Device>();
		// One lookup is made per user agent. The result keeps the input order and size, and an
		// unmatched user agent appears as an empty Device rather than being skipped.
		for (int i = 0; i < useragents.length; i++) {
			Device device = getDevice(connection, useragents[i], DeviceIdentifierEnum.USERAGENT);
			devices.add(device);
		}
		return devices;
	}

	/**
	 * This method provides the details about a set of devices using deviceids.
	 * @param devicesIds
	 * @return ArrayList of devices
	 * @throws KonyDeviceCentralException
	 */
	@Override
	public ArrayList<Device> getDevices(Connection connection, int[] devicesIds) throws KonyDeviceCentralException {
		StringBuilder devicelist = new StringBuilder();
		// The ids are joined with commas, so {3, 7, 9} becomes "3,7,9" and an empty array becomes
		// "". The whole string is bound as the single parameter of "in (?)".
		for (int i = 0; i < devicesIds.length; i++) {
			devicelist.append(devicesIds[i]);
			if (i != devicesIds.length - 1) {
				devicelist.append(",");
			}
		}
		return getAllDevicesWithDetails(connection, DEVICE_QUERY + " where deviceid in (?)", devicelist.toString());
	}

	/**
	 * This method provides the details about the popular devices stored in db. If not, it returns null.
	 * @return ArrayList<Devices>
	 */
	@Override
	public ArrayList<Device> getPopularDevices(Connection connection) throws KonyDeviceCentralException {
		ArrayList<String> useragents = new ArrayList<String>();
		String sqlQuery = "select useragent from populardevices ";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(sqlQuery);
			rs = stmt.executeQuery();
			while (rs.next()) {
				useragents.add(rs.getString(COL1));
			}
		} catch (SQLException sqle) {
            LOGGER.error("12003 - Error while executing query " + sqlQuery, sqle);
            throw new KonyDeviceCentralException("12003 - Error while executing query.");
        } finally {
        	Closer.closeAllQuietly(rs, stmt);
        }
		// When populardevices has no rows, the result is null, not an empty list.
		ArrayList<Device> devices = null;
		if (!useragents.isEmpty()) {
			devices = getDevices(connection, useragents.toArray(new String[0]));
		}
		return devices;
	}

	/**
	 * This method will list all the devices in devicecentral with basic details.
	 * @return ArrayList<Devices>
	 * @throws KonyDeviceCentralException
	 */
	@Override
	public ArrayList<Device> getAllDevices(Connection connection) throws KonyDeviceCentralException {
		return getAllDevices(connection, DEVICE_QUERY);
	}
	
	/**
	 * This method will list all the devices containing the given capability key and capability value
	 * @return ArrayList<Devices>
	 * @throws KonyDeviceCentralException
	 */
	public ArrayList<Device> getDevicesByCapability(Connection connection, String capabilityKey,
			String capabilityVal) throws KonyDeviceCentralException {
		String sqlQuery = "select c.deviceid, c.useragent, c.rcidentifier from info a, "
				+ "devicemaster c where a.capabilityname = ? and a.capabilityvalue = ? and c.deviceid = a.deviceid";
		// Both values are trimmed before binding, so a null key or value throws before any query
		// runs.
		return getAllDevices(connection, sqlQuery, capabilityKey.trim(), capabilityVal.trim());
	}

	/**
	 * This method for a given UA Pattern runs the SQL query to get the corresponding Device from Device Central
	 * @param userAgentPattern
	 * @return Device
	 * @throws KonyDeviceCentralException
	 */
	private static Device getDeviceByApplyingUAPattern(Connection connection, String userAgentPattern) throws KonyDeviceCentralException {
		return getSingleDeviceWithDetails(connection, DEVICE_QUERY + " where useragent like ?", userAgentPattern);		
	}
	
	/**
	 * This method will provide all the capability details of a device corresponding to the given deviceId
	 * @param connection
	 * @param deviceid
	 * @return capabilityMap
	 * @throws KonyDeviceCentralException
	 */
	private static HashMap<String, String> getDeviceDetails(Connection connection, int deviceid) throws KonyDeviceCentralException {
		HashMap<String, String> capabilityMap = new HashMap<String, String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// One query runs per capability table. A failure on any table aborts the whole lookup with
		// KonyDeviceCentralException. Table-prefixed keys keep names from different tables apart,
		// but a repeated name within one table keeps its last row.
		for (int i = 0; i < CAPABILITY_LIST.length; i++) {
			try {
				stmt = connection.prepareStatement("select capabilityname, capabilityvalue, version, src from "
						+ CAPABILITY_LIST[i] + " where deviceid = ?");
				stmt.setInt(COL1, deviceid);
				rs = stmt.executeQuery();
				while (rs.next()) {
					capabilityMap.put(CAPABILITY_LIST[i] + "." + rs.getString(COL1), rs.getString(COL2));
				}
			} catch (SQLException sqle) {
            	LOGGER.error("12003 - Error while executing query " + stmt, sqle);
            	throw new KonyDeviceCentralException("12003 - Error while executing query.");
			} finally {
				Closer.closeAllQuietly(rs, stmt);
			}			
		}
		return capabilityMap;
	}
	
	/**
	 * This method will run a SQL query to get a single device from the device central
	 * @param query
	 * @param params
	 * @return Device, if not found, return an Empty device object
	 * @throws KonyDeviceCentralException
	 */
	private static Device getSingleDeviceWithDetails(Connection connection, String query, String... params) throws KonyDeviceCentralException {
		ArrayList<Device> devices = getAllDevicesWithDetails(connection, query, params);
		// Only the first row is used when the query matches several devices. No row gives a fresh
		// Device, never null.
		return devices.isEmpty() ? new Device() : devices.get(0);
	}
	
	/**
	 * This method run the sql query to get the list of devices from the devices
	 * @param query
	 * @param params
	 * @return ArrayList of Devices
	 * @throws KonyDeviceCentralException
	 */
	private static ArrayList<Device> getAllDevicesWithDetails(Connection connection, String query, String... params) throws KonyDeviceCentralException {
		ArrayList<Device> devices = getAllDevices(connection, query, params);
		if (!devices.isEmpty()) {
			for (Device device : devices) {
				HashMap<String, String> deviceDetails = getDeviceDetails(connection, device.getDeviceid());
				// The capability map is set only when at least one capability was found. Otherwise
				// the Device keeps its own default.
				if (!deviceDetails.isEmpty()) {
					device.setCapabilityMap(deviceDetails);
				}
			}
		}
		return devices;
	}
	
	/**
	 * This method run the sql query to get the list of devices from the devices
	 * @param query
	 * @param params
	 * @return ArrayList of Devices
	 * @throws KonyDeviceCentralException
	 */
	private static ArrayList<Device> getAllDevices(Connection connection, String query, String... params) throws KonyDeviceCentralException {
		ArrayList<Device> deviceList = new ArrayList<Device>();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(query);
			// Parameters are bound in order to 1-based indexes, and null varargs binds none. The
			// count must match the number of ? in the query.
			if (params != null) {
				for (int i = 1; i <= params.length; i++) {
					stmt.setString(i, params[i - 1]);
				}
			}			
			rs = stmt.executeQuery();
			while (rs.next()) {
				Device device = new Device();
				device.setDeviceid(rs.getInt(COL1));
				device.setUseragent(rs.getString(COL2));
				device.setRcidentifier(rs.getString(COL3));
				deviceList.add(device);
			}

		} catch (SQLException e) {
			LOGGER.error("12003 - Error while executing query " + query, e);
            throw new KonyDeviceCentralException("12003 - Error while executing query.");
		} finally {
			Closer.closeAllQuietly(rs, stmt);
		}
		return deviceList;
	}
	
}
