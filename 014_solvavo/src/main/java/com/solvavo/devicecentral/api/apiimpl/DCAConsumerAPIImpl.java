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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides methods to the client applications to be able to query
 * information from kony device central db.
 */
public class DCAConsumerAPIImpl implements DeviceCentralAccessConsumerAPI {

    private static final Logger LOGGER = LogManager.getLogger(DCAConsumerAPIImpl.class);
    /**
     * Read once at class load; a later change to the property needs a reload of this class.
     */
    private static final String IDENTIFIER_RULESET = ConfigUtility
            .getProperty("deviceidentifier.ruleset");

    /**
     * One-based JDBC indexes matching the column order of DEVICE_QUERY.
     */
    private static final int COL1 = 1;

    private static final int COL2 = 2;

    private static final int COL3 = 3;

    private static final String DEVICE_QUERY = "select deviceid, useragent, rcidentifier from devicemaster"; //$NON-NLS-1$

    /**
     * Each entry is used as a table name and as a capability key prefix, e.g. "info.resolution".
     */
    private static final String[] CAPABILITY_LIST = { "j2me", "markup", "blackberry", "info" };


    /**
     * Gets the device for given UserAgent and deviceIdentifierEnum.
     *
     * @param connection instance of {@link Connection}.
     * @param userAgent instance of {@link String}.
     * @param identifier instance of {@link DeviceIdentifierEnum}.
     * @return Device instance of {@link Device}.
     * @throws KonyDeviceCentralException if any exception occurs while processing the information.
     */
    @Override
    public Device getDevice(Connection connection,String userAgent , DeviceIdentifierEnum identifier) throws KonyDeviceCentralException {
        // For any other identifier the query stays empty and preparing it fails with
        // KonyDeviceCentralException.
        String sqlQuery = "";
        if(identifier == DeviceIdentifierEnum.USERAGENT)
            sqlQuery = DEVICE_QUERY+" where useragent = ?";
        else if (identifier == DeviceIdentifierEnum.RCDEVICEIDENTIFIER)
            sqlQuery = DEVICE_QUERY+" where rcidentifier = ?"; 
        
        
        return getSingleDeviceWithDetails(connection,sqlQuery, userAgent);
    }

    /**
     * Gets the device for given userAgent by applying the configured identifier rules in order.
     *
     * @param userAgent
     *            instance of {@link String}.
     * @param connection
     *            instance of {@link Connection}.
     * @return Device instance of {@link Device}.
     * @throws KonyDeviceCentralException
     *             if any exception occurs while processing the information.
     */
    public Device getDeviceByApplyingUARules(Connection connection,String userAgent)
            throws KonyDeviceCentralException {
        Device device = new Device();
        if (IDENTIFIER_RULESET != null) {
            // Rules are tried in list order and the first match wins; names are not trimmed, so
            // spaces after commas become part of the rule name.
            String[] identifierRules = IDENTIFIER_RULESET.split(",");
            if (identifierRules != null) {
                for (int i = 0; i < identifierRules.length; i++) {
                    device = getDeviceByApplyingUARule(connection,userAgent, identifierRules[i]);
                    // A device id of 0 or less marks "not found" and moves on to the next rule.
                    if(device.getDeviceid()>0) {
                        return device;
                    }
                }
            }
        }
        // When nothing matches this is the last attempted result or an empty Device, never null.
        return device;
    }

    /**
     * Gets the device for given userAgent by applying the given identifier rule.
     *
     * @param userAgent
     *            instance of {@link String}.
     * @param deviceIdentifierRuleType
     *            instance of {@link String}.
     * @param connection
     *            instance of {@link Connection}.
     * @return Device instance of {@link Device}.
     * @throws KonyDeviceCentralException
     *             if any exception occurs while processing the information.
     */
    public Device getDeviceByApplyingUARule(Connection connection, String userAgent,
            String deviceIdentifierRuleType) throws KonyDeviceCentralException {
        Device device = new Device();
        // A null handler from an unconfigured rule type causes a NullPointerException on the next
        // line.
        IDeviceIdentifierRule deviceIdentifierRule = DeviceIdentifierRuleFactory
                .getDeviceIdentifierRuleHandler(deviceIdentifierRuleType);
        List<?> userAgentPatterns = deviceIdentifierRule.getDeviceIdentifierPatterns(userAgent);
        if (userAgentPatterns != null && !userAgentPatterns.isEmpty()) {
            for (int i = 0; i < userAgentPatterns.size(); i++) {
                // Patterns are passed to SQL LIKE, so '%' and '_' in them act as wildcards.
                device = getDeviceByApplyingUAPattern(connection, (String) userAgentPatterns.get(i));
                if(device.getDeviceid()>0) {
                    return device;
                }
            }
        }
        return device;
    }

    /**
     * Gets the device.
     *
     * @param connection instance of {@link Connection}.
     * @param deviceid the deviceid.
     * @return Device instance of {@link Device}.
     * @throws KonyDeviceCentralException if any exception occurs while processing the information.
     */
    @Override
    public Device getDevice(Connection connection,int deviceid) throws KonyDeviceCentralException {
        // The id is bound as a string and left to the database to convert.
        return getSingleDeviceWithDetails(connection,DEVICE_QUERY+" where deviceid = ?", String.valueOf(deviceid)); //$NON-NLS-1$
    }

    /**
     * Gets the devices for given list of UserAgents.
     *
     * @param userAgents instance of {@link String[]}.
     * @param connection instance of {@link Connection}.
     * @return ArrayList list of devices instance of {@link ArrayList<Device>}.
     * @throws KonyDeviceCentralException if any exception occurs while processing the information.
     */
    @Override
    public ArrayList<Device> getDevices(Connection connection,String[] userAgents) throws KonyDeviceCentralException {
        // Result order matches input order, and a user agent with no match adds an empty Device
        // rather than being skipped.
        ArrayList<Device> devices = new ArrayList<Device>();
        for (int i = 0; i < userAgents.length; i++) {
            Device device = getDevice(connection,userAgents[i],DeviceIdentifierEnum.USERAGENT);
            devices.add(device);
        }
        return devices;
    }

    /**
     * Gets the devices for given list of deviceids.
     *
     * @param connection instance of {@link Connection}.
     * @param devicesIds instance of {@link int[]}.
     * @return ArrayList list of devices instance of {@link ArrayList<Device>}.
     * @throws KonyDeviceCentralException if any exception occurs while processing the information.
     */
    @Override
    public ArrayList<Device> getDevices(Connection connection, int[] devicesIds) throws KonyDeviceCentralException {
        if (devicesIds.length == 0) {
            return new ArrayList<Device>();
        }
        StringBuilder deviceList = new StringBuilder();
        String[] ids = new String[devicesIds.length];
        for (int i = 0; i < devicesIds.length; i++) {
            deviceList.append("?");
            ids[i] = String.valueOf(devicesIds[i]);
            if (i != devicesIds.length - 1) {
                deviceList.append(",");
            }
        }
        // Each id binds to its own placeholder, so "1,2,3" is compared as three ids.
        return getAllDevicesWithDetails(connection, DEVICE_QUERY+" where deviceid in (" + deviceList + ")", ids); //$NON-NLS-1$
    }

    /**
     * Gets the popular devices.
     *
     * @param connection
     *            instance of {@link Connection}.
     * @return ArrayList list of devices instance of {@link ArrayList<Device>}, or null if there are none.
     * @throws KonyDeviceCentralException
     *             if any exception occurs while processing the information.
     */
    @Override
    public ArrayList<Device> getPopularDevices(Connection connection) throws KonyDeviceCentralException {
        ArrayList<String> userAgents = new ArrayList<String>();
        String sqlQuery = "select useragent from populardevices "; //$NON-NLS-1$
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(sqlQuery);
            rs = stmt.executeQuery();
            while (rs.next()) {
                userAgents.add(rs.getString(COL1));
            }
        } catch (SQLException sqle) {
            LOGGER.error("12003 - Error while executing query {}", sqlQuery, sqle);
            throw new KonyDeviceCentralException("12003 - Error while executing query.");
        } finally{
            Closer.closeAllQuietly(rs, stmt);
        }

        // Null, not an empty list, when populardevices has no rows.
        ArrayList<Device> devices = null;
        if (!userAgents.isEmpty()) {
            // Each popular user agent costs one device query plus one query per capability table.
            devices = getDevices(connection, userAgents.toArray(new String[] {}));
        }
        return devices;
    }

    /**
     * Gets all the devices.
     *
     * @param connection
     *            instance of {@link Connection}.
     * @return ArrayList list of devices instance of {@link ArrayList<Device>}.
     * @throws KonyDeviceCentralException
     *             if any exception occurs while processing the information.
     */
    @Override
    public ArrayList<Device> getAllDevices(Connection connection) throws KonyDeviceCentralException {
        return getAllDevices(connection, DEVICE_QUERY);
    }

    /**
     * All the devices by the given capability.
     *
     * @param connection
     *            instance of {@link Connection}.
     * @param capability
     *            the capability.
     * @param value
     *            the value.
     * @return ArrayList list of devices instance of {@link ArrayList<Device>}.
     * @throws KonyDeviceCentralException
     *             if any exception occurs while processing the information.
     */
    public ArrayList<Device> getDevicesByCapability(Connection connection, String capability, String value)
            throws KonyDeviceCentralException {
        String sqlQuery = "select c.deviceid, c.useragent, c.rcidentifier from info a, devicemaster c "
                + " where a.capabilityname = ? and a.capabilityvalue = ? and c.deviceid = a.deviceid";
        // Trimmed before binding; a null capability or value throws NullPointerException.
        return getAllDevices(connection, sqlQuery, new String[] { capability.trim(), value.trim() });
    }

    /**
     * Gets the device by applying UA pattern.
     *
     * @param userAgentPattern
     *            the user agent pattern.
     * @param connection
     *            instance of {@link Connection}.
     * @return Device instance of {@link Device}.
     * @throws KonyDeviceCentralException
     *             if any exception occurs while processing the information.
     */
    private static Device getDeviceByApplyingUAPattern(Connection connection, String userAgentPattern)
            throws KonyDeviceCentralException {
        return getSingleDeviceWithDetails(connection,DEVICE_QUERY+" where useragent like ?", userAgentPattern);
    }

    /**
     * Gets the Device details from the Database by deviceID and sets to the Map.
     *
     * @param connection
     *            instance of {@link Connection}.
     * @param deviceid
     *            the device id.
     * @return HashMap of capability name to capability value.
     * @throws KonyDeviceCentralException
     *             if any exception occurs while processing the information.
     */
    private static HashMap<String, String> getDeviceDetails(Connection connection, int deviceid)
            throws KonyDeviceCentralException {
        HashMap<String, String> capabilityMap = new HashMap<String, String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        for (int i = 0; i < CAPABILITY_LIST.length; i++) {
            try {
                // The table name is concatenated, so only the fixed CAPABILITY_LIST entries may
                // appear here.
                stmt = connection.prepareStatement("select capabilityname, capabilityvalue, version, src from "
                        + CAPABILITY_LIST[i] + " where deviceid = ?");
                stmt.setInt(COL1, deviceid);

                rs = stmt.executeQuery();
                while (rs.next()) {
                    // Keys carry the table prefix so equal capability names in different tables
                    // stay apart; within one table a repeated name keeps the last row.
                    capabilityMap.put(CAPABILITY_LIST[i] + "." + rs.getString(COL1), rs.getString(COL2));
                }
            } catch (SQLException sqle) {
                LOGGER.error("12003 - Error while executing query {}", stmt, sqle);
                throw new KonyDeviceCentralException("12003 - Error while executing query.");
            } finally {
                // Closed inside the loop so each table's statement is released before the next is
                // prepared.
                Closer.closeAllQuietly(rs, stmt);
            }
        }
        return capabilityMap;
    }

    /**
     * Gets the single device with details from the Database.
     *
     * @param connection
     *            instance of {@link Connection}.
     * @param query
     *            instance of {@link String}.
     * @return Device instance of {@link Device}.
     * @throws KonyDeviceCentralException
     *             if any exception occurs while processing the information.
     */
    private static Device getSingleDeviceWithDetails(Connection connection, String query, String... params) throws KonyDeviceCentralException {
        ArrayList<Device> devices = getAllDevicesWithDetails(connection, query, params);
        if (!devices.isEmpty()) {
            // Extra matches, which are possible with LIKE patterns, are ignored; the first row the
            // database returns wins.
            return devices.get(0);
        } else {
            // An empty Device, whose id callers read as "not found".
            return new Device();
        }
    }


    /**
     * Gets the all devices with details from the Database.
     *
     * @param connection
     *            instance of {@link Connection}.
     * @param query
     *            instance of {@link String}.
     * @return ArrayList of devices with details instance of {@link ArrayList<Device>}.
     * @throws KonyDeviceCentralException
     *             if any exception occurs while processing the information.
     */
    private static ArrayList<Device> getAllDevicesWithDetails(Connection connection, String query, String... params)
            throws KonyDeviceCentralException {

        ArrayList<Device> devices = getAllDevices(connection, query, params);
        if (!devices.isEmpty()) {
            HashMap<String, String> deviceDetails = null;
            for (Device device : devices) {
                deviceDetails = getDeviceDetails(connection, device.getDeviceid());
                // Devices with no capability rows keep their own map as initialised by Device.
                if (!deviceDetails.isEmpty()) {
                    device.setCapabilityMap(deviceDetails);
                }
            }
        }
        return devices;
    }

    /**
     * Gets the all devices details from the Database.
     *
     * @param connection
     *            instance of {@link Connection}.
     * @param query
     *            instance of {@link String}.
     * @return ArrayList of devices instance of {@link ArrayList<Device>}.
     * @throws KonyDeviceCentralException
     *             if any exception occurs while processing the information.
     */
    private static ArrayList<Device> getAllDevices(Connection connection, String query, String... params)
            throws KonyDeviceCentralException {

        ArrayList<Device> deviceList = new ArrayList<Device>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(query);
            if(params != null){
                // JDBC parameters are one-based, hence the shifted array index.
                for(int i=1; i <= params.length; i++){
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
            LOGGER.error("12003 - Error while executing query {}",query, e);
            // The SQLException is logged here but not attached as the cause of the thrown
            // exception.
            throw new KonyDeviceCentralException("12003 - Error while executing query.");
        } finally {
            Closer.closeAllQuietly(rs, stmt);
        }

        return deviceList;
    }

}
