/*
 * Declares read-only lookups of Device records. Every method is handed the JDBC Connection to
 * query over, so the caller supplies it, and any failure surfaces as KonyDeviceCentralException.
 * Single lookups return one Device, and list lookups return an ArrayList.
 */
package com.solvavo.devicecentral.api;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;

import com.solvavo.commons.constants.DeviceIdentifierEnum;
import com.solvavo.commons.exception.KonyDeviceCentralException;
import com.solvavo.commons.vo.Device;

/**
 * Read access to the device database: devices by user agent, device identifier, id or
 * capabilities, each read over the given connection.
 */
public interface DeviceCentralAccessConsumerAPI {

    /**
     * The identifier chooses how the userAgent argument is matched: as a user agent string
     * (USERAGENT) or as the device identifier the client runtime sends (RCDEVICEIDENTIFIER).
     */
    Device getDevice(Connection connection, String userAgent, DeviceIdentifierEnum identifier)
            throws KonyDeviceCentralException;

    Device getDeviceByApplyingUARules(Connection connection, String userAgent) throws KonyDeviceCentralException;

    Device getDeviceByApplyingUARule(Connection connection, String userAgent, String deviceIdentifierRuleType)
            throws KonyDeviceCentralException;

    /**
     * Looks up one device by its numeric id rather than by a string.
     */
    Device getDevice(Connection connection, int deviceid) throws KonyDeviceCentralException;

    /**
     * These are batch forms of the single lookups, taking many user agents or many ids in one
     * call.
     */
    ArrayList<Device> getDevices(Connection connection, String[] userAgents) throws KonyDeviceCentralException;

    ArrayList<Device> getDevices(Connection connection, int[] devicesIds) throws KonyDeviceCentralException;

    ArrayList<Device> getPopularDevices(Connection connection) throws KonyDeviceCentralException;

    ArrayList<Device> getAllDevices(Connection connection) throws KonyDeviceCentralException;

    /**
     * Matches one capability key/value pair; getDevicesByCapabilities below takes several pairs.
     */
    ArrayList<Device> getDevicesByCapability(Connection connection, String capabilityKey, String capabilityVal)
            throws KonyDeviceCentralException;

    /** Devices having all (andOperation) or any of the capability key/value pairs. */
    @SuppressWarnings("rawtypes")
    ArrayList<Device> getDevicesByCapabilities(Connection connection, Hashtable capabilities, boolean andOperation)
            throws KonyDeviceCentralException;
}
