/*
 * Reads device records from devicemaster and their capabilities from per-capability tables over a
 * JDBC connection the caller supplies and this class never closes. Lookups fill a Device with id,
 * user agent and rc identifier, and several then call getDeviceDetails to fill its capability map
 * from every table listed in konycentral.capabilitylist. Rule-based matching walks the rule names
 * in deviceidentifier.ruleset, asks each rule for LIKE patterns, and stops at the first pattern
 * whose query yields a deviceid above zero. SQL errors are logged and rethrown as
 * KonyDeviceCentralException, and each statement and result set is closed in a finally block.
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
 * Both configuration strings are read once when the class loads; a missing capability list only
 * shows when getDeviceDetails runs.
 */
public class DCAConsumerAPIImpl extends DeviceCentralAccess implements DeviceCentralAccessConsumerAPI {

	/*
	 * Class Variables 
	 */
	private static final Logger logger = Logger.getLogger(DCAConsumerAPIImpl.class);

	/*
	 * Static Variables; 
	 */
	private static final String capabilityStr = ConfigUtility.getProperty("konycentral.capabilitylist");
	
	/*
	 *  DeviceIdentifierRuleSet: Comma delimited values of rules to be applied 
	 */
	private static final String identifierRuleSet = ConfigUtility.getProperty("deviceidentifier.ruleset");
	
	
	
	/*
	 * API to retrieve device information for a given unique identifier 
	 * or User Agent.
	 * 
	 */
	
	public Device getDevice(Connection connection, String userAgent, DeviceIdentifierEnum identifier) throws KonyDeviceCentralException {
		// The identifier decides which column the string is matched against, so for
		// RCDEVICEIDENTIFIER the userAgent argument carries the rc identifier. With no match, the
		// Device is returned as constructed.
		Device device = new Device();
		boolean deviceExists = false;
		String sqlQuery = "";    	   	
		PreparedStatement psStatement = null;
		ResultSet rs = null;
		
    	if (identifier == DeviceIdentifierEnum.USERAGENT) {
    		sqlQuery = "select deviceid, useragent, rcidentifier from devicemaster where useragent = ?";
    	} else if (identifier == DeviceIdentifierEnum.RCDEVICEIDENTIFIER) {
    		sqlQuery = "select deviceid, useragent, rcidentifier from devicemaster where rcidentifier = ?";
    	}
    	
		try {
			psStatement = connection.prepareStatement(sqlQuery);						
			psStatement.setString(1,userAgent);
			rs = psStatement.executeQuery();			
			
			// Only the first row is read; with no ORDER BY, which row that is among duplicates
			// depends on the database.
			if (rs.next()) {
				device.deviceid = rs.getInt(1);
				device.useragent = rs.getString(2);
				device.rcidentifier = rs.getString(3);
				deviceExists = true;
			}
					
			if (deviceExists) {
				HashMap deviceDetails = getDeviceDetails(connection, device.deviceid);
					// An empty capability map leaves the device's map as constructed, not replaced
					// with an empty one.
					if (deviceDetails != null && (!deviceDetails.isEmpty())) {
						device.capabilityMap = deviceDetails;
					}
				}
		} catch (SQLException sqle) {
			logger.error(" 12003 - Error while executing query " + sqlQuery, sqle);
			// The SQLException is logged here; the thrown exception carries only the message, not
			// the cause.
			throw new KonyDeviceCentralException("12003 - Error while executing query.");
		} finally {
			closeResultSet(rs);			
			closeSQLStatement(psStatement);
		}
		return device;
	}	
	
	
	public Device getDeviceByApplyingUARules(Connection connection, String userAgent) throws KonyDeviceCentralException {
	
		Device device = new Device();
						
		// With no ruleset property, or no rule producing a match, the Device returned has no
		// positive deviceid.
		if (identifierRuleSet != null) {			
			String[] identifierRules = identifierRuleSet.split(",");
			if (identifierRules != null) {			
				// Rules run in listed order, and a later rule runs only if the earlier ones found
				// nothing. For "a,b", rule b is tried only when rule a gives no deviceid above
				// zero. Names are not trimmed, so "a, b" passes " b" to the factory.
				for (int i=0; i < identifierRules.length; i++) {
					device = getDeviceByApplyingUARule(connection, userAgent, identifierRules[i]);
					if (device.deviceid > 0) {
						break;
					}
				}
			}
		}
		return device;
	}		

	
	public Device getDeviceByApplyingUARule(Connection connection, String userAgent, String deviceIdentifierRuleType) throws KonyDeviceCentralException {
		
				
		Device device = new Device();						
		
		// The handler the factory returns is used directly.
		IDeviceIdentifierRule deviceIdentifierRule = DeviceIdentifierRuleFactory.getDeviceIdentifierRuleHandler( deviceIdentifierRuleType);
		List userAgentPatterns = deviceIdentifierRule.getDeviceIdentifierPatterns(userAgent);
		
		if (userAgentPatterns != null && (!userAgentPatterns.isEmpty())) {
			
			// Each pattern costs one devicemaster query, plus capability queries on a match; the
			// first match ends the loop.
			for (int i=0; i < userAgentPatterns.size(); i++ ) {
				device = getDeviceByApplyingUAPattern( connection, (String)userAgentPatterns.get(i));
				if (device.deviceid > 0) {
					break;
				}
			}
		} 			
		return device;
	}


	private Device getDeviceByApplyingUAPattern(Connection connection, String userAgentPattern) throws KonyDeviceCentralException {
	
	
		Device device = new Device();
		boolean deviceExists = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The pattern is bound as given, so any LIKE wildcards such as % must come from the rule's
		// pattern.
		String sqlQuery = "select deviceid, useragent, rcidentifier from devicemaster where useragent like ?";
		try {
			stmt = connection.prepareStatement(sqlQuery);
			stmt.setString(1,userAgentPattern);
			rs = stmt.executeQuery();

			if (rs.next()) {
				device.deviceid = rs.getInt(1);
				device.useragent = rs.getString(2);
				device.rcidentifier = rs.getString(3);
				deviceExists = true;
			}

					
			if (deviceExists) {
				HashMap deviceDetails = getDeviceDetails(connection, device.deviceid);
					if (deviceDetails != null && (!deviceDetails.isEmpty())) {
						device.capabilityMap = deviceDetails;
					}
				}
		} catch (SQLException sqle) {
			logger.error(" 12003 - Error while executing query " + sqlQuery, sqle);
			throw new KonyDeviceCentralException("12003 - Error while executing query.");
		} finally {
			closeResultSet(rs);								
			closeSQLStatement(stmt);
		}
		return device;	
	}
	/*
	 * API to retrieve a device information by Device Id.
	 * 
	 */
	public Device getDevice(Connection connection, int deviceid) throws KonyDeviceCentralException {

		// A deviceid with no row returns the Device as constructed, and no capability tables are
		// queried.
		Device device = new Device();
		boolean deviceExists = false;
		String sqlQuery = "select deviceid, useragent, rcidentifier from devicemaster where deviceid = ?";
    	   
		PreparedStatement stmt = null;
		ResultSet rs = null;			
		try {
			stmt = connection.prepareStatement(sqlQuery);					
			stmt.setInt(1,deviceid);

			rs = stmt.executeQuery();		
			if (rs.next()) {
				device.deviceid = rs.getInt(1);
				device.useragent = rs.getString(2);
				device.rcidentifier = rs.getString(3);
				deviceExists = true;
			}
					
			if (deviceExists) {
				HashMap deviceDetails = getDeviceDetails(connection, device.deviceid);
				if (deviceDetails != null && (!deviceDetails.isEmpty())) {
					device.capabilityMap = deviceDetails;
				}
			}
		} catch (SQLException sqle) {
			logger.error(" 12003 - Error while executing query " + sqlQuery, sqle);
			throw new KonyDeviceCentralException(" 12003 - Error while executing query." );
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}

		return device;
	}

	/*
	 * API to retrieve an Array List of Device information for a given Array 
	 * of User Agents.
	 * 
	 */
	public ArrayList<Device> getDevices(Connection connection, String[] userAgents) throws KonyDeviceCentralException {
		
		ArrayList<Device> devices = new ArrayList<Device>();
		Device device = null;
		String tempUserAgent = "";
		
		// Each agent gets its own query through getDevice, which returns a Device even without a
		// match. The result therefore has one entry per input agent, in input order, and unmatched
		// entries lack a positive deviceid.
		for (int i = 0; i < userAgents.length; i++) {
			tempUserAgent = userAgents[i];
			device = getDevice(connection, tempUserAgent , DeviceIdentifierEnum.USERAGENT);
			
			if (device != null) {
				devices.add(device);
			}				
		}		

		return devices;
	}

	/*
	 * API to retrieve an Array of device information in the ArrayList object.
	 * 
	 */
	public ArrayList<Device> getDevices(Connection connection , int[] devicesIds) throws KonyDeviceCentralException {
		
		ArrayList<Device> devices = new ArrayList<Device>();
		Device device = null;
		HashMap deviceDetails = null;
		StringBuilder devicelist = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		  
		// One placeholder per device id
        for (int i = 0; i < devicesIds.length; i++) {
        	devicelist.append("?"); 
        	if(i != (devicesIds.length - 1 ))  {devicelist.append(","); }        		
        }
        
        // Returns before an empty "in ()" clause can reach the database.
        if (devicesIds.length == 0) {
        	return devices;
        }
            
        // Only placeholders are concatenated, and the ids are bound below. Rows come back in
        // database order, not input order, and a repeated id matches its row only once.
        String sqlQuery = "select deviceid, useragent, rcidentifier from devicemaster where deviceid in (" + devicelist + ")";                 
            
        try {
        	stmt = connection.prepareStatement(sqlQuery);
        	for (int i = 0; i < devicesIds.length; i++) {
        		stmt.setInt(i + 1, devicesIds[i]);
        	}
            rs = stmt.executeQuery();
            
            while (rs.next()) {
            	device = new Device();
            	device.deviceid = rs.getInt(1);
            	device.useragent = rs.getString(2);
            	device.rcidentifier = rs.getString(3);
            	devices.add(device);
            }
            
            if (!devices.isEmpty()) {
            	deviceDetails = null;           	
            	// Capabilities are loaded per device after all rows are read, one set of
            	// capability queries per found device.
            	for (int i = 0; i < devices.size(); i++) {
                	deviceDetails  = getDeviceDetails(connection , devices.get(i).deviceid);
                    
                    if (deviceDetails != null && (!deviceDetails.isEmpty())) {
                    	devices.get(i).capabilityMap = deviceDetails;
                    }
                }
            }               
            
		} catch (SQLException sqle) {
			logger.error(" 12003 - Error while executing query " + sqlQuery, sqle);
			throw new KonyDeviceCentralException(" 12003 - Error while executing query.");
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}
        return devices;
	}


	/*
	 *  API to retrieve the devices whose User Agent strings are listed
	 *  in the populardevices table.
	 */
	public ArrayList<Device> getPopularDevices(Connection connection) throws KonyDeviceCentralException {


		// Stays null when populardevices is empty, so callers get null rather than an empty list.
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
		}  catch (SQLException sqle) {			
			logger.error(" 12003 - Error while executing query " + sqlQuery, sqle);
			throw new KonyDeviceCentralException(" 12003 - Error while executing query."); 
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}       
		
		// Each stored agent, duplicates included, yields one Device from getDevices, matched or
		// not.
		if (userAgents != null && !userAgents.isEmpty()) {				
			String[] userAgentsArray = userAgents.toArray(new String[0]);
			devices =  getDevices(connection, userAgentsArray);	
		} 	
		return devices;
	}

	/*
	 * API to retrieve an ArrayList of all devices.
	 * 	 
	 * */

	public ArrayList<Device> getAllDevices(Connection connection) throws KonyDeviceCentralException {
		
		// Capability maps are not loaded here, so each Device keeps the map it was constructed
		// with.
		ArrayList<Device> deviceList = new ArrayList<Device>();;
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		Device device = null;
		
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
		}	catch (SQLException sqle) {
			logger.error(" 12003 - Error while executing query " + sqlQuery, sqle);
			throw new KonyDeviceCentralException(" 12003 - Error while executing query."); 
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}
		return deviceList;
	}

	public ArrayList<Device> getDevicesByCapability(Connection connection, String capabilityKey, String capabilityVal) throws KonyDeviceCentralException {
		
		ArrayList<Device> deviceList = new ArrayList<Device>();
		Device device = null;
		PreparedStatement stmt  = null;
		ResultSet rs = null;
				
		// Joins info to devicemaster; a device appears once per matching info row, because there
		// is no distinct.
		String sqlQuery  = "select a.deviceid, c.useragent, c.rcidentifier from info a, devicemaster c " +
							" where a.capabilityname = ? and a.capabilityvalue=? and c.deviceid = a.deviceid";
		
		try {
			stmt = connection.prepareStatement(sqlQuery);
			// Key and value are trimmed before binding, and a null argument fails with a
			// NullPointerException before any query runs.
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
			logger.error(" 12003 - Error while executing query " + sqlQuery, sqle);
			throw new KonyDeviceCentralException(" 12003 - Error while executing query."); 
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}
		return deviceList;
		
	}
 
	/**
     * Returns ArrayList of Device information, 
     * 
     * @param capabilities
     * 		  Hashtable of capabilities key-value pairs. Only 2 capabilities are supported.
     * 
     * @param andOperation Determines whether Devices need to be returned based on "AND" or "OR" operations
    */
	public ArrayList<Device> getDevicesByCapabilities(Connection connection, Hashtable capabilities, boolean andOperation) throws KonyDeviceCentralException {
		
		ArrayList<Device> deviceList = new ArrayList<Device>();
		Device device = null;	

		PreparedStatement stmt  = null;
		ResultSet rs = null;
		String key;
		
		
		// Distinct collapses the repeats that the self-join of info produces for the same device.
		String sqlQuery  = "select distinct c.deviceid, c.useragent, c.rcidentifier  from info a, info b, devicemaster c " +
						   "where (a.capabilityname = ? and a.capabilityvalue= ?";
		
		// The two pairs are grouped in parentheses, so the join conditions restrict both in the
		// AND and the OR form.
		if (andOperation) {
			//Return Devices that satisfies Capabilities value - 1 AND Capability Value - 2
			sqlQuery += "and ";			
		} else {
			//Return Devices that satisfies Capabilities value - 1 OR Capability Value - 2			
			sqlQuery += "or ";
		}
		// With AND, a device needs one info row for the first pair and one for the second; with
		// OR, each a/b row combination of the device where either row matches qualifies.
		sqlQuery += "b.capabilityname = ? and b.capabilityvalue = ?)  " +
						"and a.deviceid = b.deviceid and c.deviceid = a.deviceid ";
						
						
		try {
			stmt = connection.prepareStatement(sqlQuery);
			
			// The table must hold at least two entries, or nextElement throws an unchecked
			// NoSuchElementException that the catch below does not wrap. Only two entries are
			// read, in Hashtable enumeration order, which is not insertion order. Both query forms
			// treat the a and b pairs alike, so the order does not change the result. Keys are
			// trimmed, but values are bound as they are.
			Enumeration capabilityEnum =  capabilities.keys();
			key = (String) capabilityEnum.nextElement();							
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
			logger.error(" 12003 - Error while executing query " + sqlQuery, sqle);
			throw new KonyDeviceCentralException(" 12003 - Error while executing query."); 
		} finally {
			closeResultSet(rs);
			closeSQLStatement(stmt);
		}
		return deviceList;
	}

	private  HashMap getDeviceDetails(Connection connection, int deviceid)
			throws  SQLException, KonyDeviceCentralException {

		HashMap capabilityMap = new HashMap();
		String sqlQuery = null;
		
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		
		// Fails before any query when the property is absent, so no device lookup that loads
		// capabilities can succeed.
		if (capabilityStr == null) {
			throw new KonyDeviceCentralException("12003 : konycentral.capabilitylist property missing in the middleware.properties file");
		} 
		
		// Each listed name is concatenated into the SQL as a table name, so every one must be a
		// table with capabilityname, capabilityvalue, version, src and deviceid columns.
		String [] capabilityList = capabilityStr.split(",");
		
		
		for (int i = 0; i < capabilityList.length; i++) {			
			try	{			
				stmt = connection.prepareStatement("select capabilityname, capabilityvalue, version, src from " + capabilityList[i] + " where deviceid = ?");
				stmt.setInt(1, deviceid);
				rs = stmt.executeQuery();
				while (rs.next()) {
					// Keys are table name, a dot, then capability name, such as "display.width"
					// for table display and row width. A later row with the same name overwrites
					// the earlier value.
					capabilityMap.put(capabilityList[i] + "." + rs.getString(1), rs.getString(2));	 							
				}
			} catch (SQLException sqle) {
				logger.error(" 12003 - Error while executing query "+ sqlQuery, sqle);
				// The raw SQLException goes to the calling lookup, whose catch logs it again and
				// turns it into a 12003 KonyDeviceCentralException.
				throw sqle;
			} finally {
				// Closing inside the loop frees each table's statement before the next one is
				// prepared.
				closeResultSet(rs);
				closeSQLStatement(stmt);
			}		
		}
		return capabilityMap;
	}
	
	/**
	 * Close failures are logged and swallowed, so they neither replace an exception already thrown
	 * nor lose a result already built.
	 */
	private void closeSQLStatement(Statement psStatement) {
		try {
			if (psStatement != null) {
		    	psStatement.close();		    		
		    }
		}  catch (SQLException sqle) {
			logger.error(" 12099 - Error while closing the  statement", sqle);			
		}
	}
	
	/**
	 * Same policy as statement closing: null is skipped and errors are only logged.
	 */
	private void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
		    	rs.close();		    		
		    }
		}  catch (SQLException sqle) {
			logger.error(" 12099 - Error while closing the  ResultSet ", sqle);			
		}
	}
}
