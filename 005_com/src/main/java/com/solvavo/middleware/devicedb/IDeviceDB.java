package com.solvavo.middleware.devicedb;

/**
 * This interface abstracts the device db.
 * To support any other device related backend implementation implement
 * this interface
 */

public interface IDeviceDB {

    /**
     * Implementations in this package return null when nothing matches or the query fails.
     */
    public DeviceProfile getDeviceProfileForUserAgent(String userAgent);
    
    public DeviceProfile getDeviceProfileForDeviceID(String deviceID);
    
}
