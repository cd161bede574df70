package com.solvavo.devicecentral.cache;

import com.solvavo.commons.constants.DeviceIdentifierEnum;
import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.client.ClientAPI;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * DBCacheManager - This class will be the singleton instance to hold the Device User Agent(UA) Map and Device RC Identifier Map.
 * DEVICE_MAP is a hash map with the key as the device id and the value as the device object related to it.
 *
 */
public final class DBCacheManager {
	/**
	 * All maps are static, unsynchronized HashMaps shared through the single instance, and the
	 * accessors hand out the live maps.
	 */
	private static final Logger LOGGER = Logger.getLogger(DBCacheManager.class);
	private static final DBCacheManager INSTANCE = new DBCacheManager();
	/**
	 * The user agent and rc identifier maps store the device id as a decimal string, for example
	 * 42 stored as "42", which setDeviceId parses back.
	 */
	private static final HashMap<String, String> DEVICE_UA_MAP = new HashMap<String, String>();
	private static final HashMap<String, String> DEVICE_RC_IDENTIFIER_MAP = new HashMap<String, String>();
	private static final HashMap<String, Device> DEVICE_MAP = new HashMap<String, Device>();

	private DBCacheManager() {
	}

	public static DBCacheManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Accessor for DEVICE_UA_MAP.
	 * @return DEVICE_UA_MAP
	 */
	public HashMap<String, String> getDeviceUAMap() {
		return DEVICE_UA_MAP;
    }
	
	/**
	 * Accessor for DEVICE_RC_IDENTIFIER_MAP.
	 * @return DEVICE_RC_IDENTIFIER_MAP
	 */
	public HashMap<String, String> getDeviceIdentifierMap() {
		return DEVICE_RC_IDENTIFIER_MAP;
    }
	
	/**
	 * Add the entry into DEVICE_UA_MAP with the sent userAgent and deviceId if userAgent is not
	 * already present.
	 * @param userAgent 
	 * @param deviceId
	 * @return deviceUpdated
	 */
	public boolean updateDeviceUAMap(String userAgent, int deviceId) {
    	boolean deviceUpdated = false;
    	// The first mapping for a user agent wins, and a later call with another id is ignored and
    	// returns false. To change a mapping, remove it first through removeDeviceFromCache.
    	if (!DEVICE_UA_MAP.containsKey(userAgent)) {
    		DEVICE_UA_MAP.put(userAgent, String.valueOf(deviceId));
    		deviceUpdated = true;
    	}
    	return deviceUpdated;
    }
	
	/**
	 * This method will remove the given userAgent from DEVICE_UA_MAP if present
	 * @param userAgent
	 * @return
	 */
	private boolean removeUAFromUAMap(String userAgent) {
    	boolean deviceUpdated = false;
    	if (DEVICE_UA_MAP.containsKey(userAgent)) {
    		DEVICE_UA_MAP.remove(userAgent);
    		deviceUpdated = true;
    	}
    	return deviceUpdated;
    }
	
	/**
	 * This method will remove the given deviceIdentifier from DEVICE_RC_IDENTIFIER_MAP if present
	 * @param deviceIdentifier
	 * @return
	 */
	private boolean removeDeviceIdentifierFromDeviceIdentifierMap(String deviceIdentifier) {
    	boolean deviceUpdated = false;
    	if (DEVICE_RC_IDENTIFIER_MAP.containsKey(deviceIdentifier)) {
    		DEVICE_RC_IDENTIFIER_MAP.remove(deviceIdentifier);
    		deviceUpdated = true;
    	}
    	return deviceUpdated;
    }
	
	/**
	 * Add the entry into DEVICE_RC_IDENTIFIER_MAP with the sent deviceIdentifier and deviceId if deviceIdentifier is
	 * not already present.
	 * @param deviceIdentifier
	 * @param deviceId
	 * @return deviceUpdated if successfully added to the map.
	 */
	public boolean updateDeviceIdentifierMap(String deviceIdentifier, int deviceId) {
    	boolean deviceUpdated = false;
    	// As with the user agent map, an existing identifier keeps its first device id.
    	if (!DEVICE_RC_IDENTIFIER_MAP.containsKey(deviceIdentifier)) {
    		DEVICE_RC_IDENTIFIER_MAP.put(deviceIdentifier, String.valueOf(deviceId));
    		deviceUpdated = true;
    	}
    	return deviceUpdated;
    }
	
	/**
	 * This method returns an instance of the device associated with the given device id.
	 * @param deviceId
	 * @return
	 */
	public Device getDevice(int deviceId) {
		return DEVICE_MAP.get(String.valueOf(deviceId));
	}
	
	/**
	 * This method adds the device details into the map with device id if not previously added.
	 * @param deviceId
	 * @param device
	 * @return
	 */
	public boolean putDevice(int deviceId, Device device) {
		boolean addedDevice = false;
		String deviceKey = String.valueOf(deviceId);
		// A device already cached under this id is not replaced. Its key is
		// String.valueOf(deviceId), matching getDevice and removeDeviceFromCache.
		if (!DEVICE_MAP.containsKey(deviceKey)) {
			DEVICE_MAP.put(deviceKey, device);
			addedDevice = true;
		}
		return addedDevice;
	}
	
	/**
	 * This method adds the devices into the cache
	 * @param devices ArrayList<Device>
	 */
	public void putDevices(ArrayList<Device> devices) {
		Device device = null;
    	// Each device is keyed by its own getDeviceid(), so duplicate ids in the list keep the
    	// first occurrence.
    	for (int i = 0; i < devices.size(); i++) {
    		device = devices.get(i);
    		putDevice(device.getDeviceid(), device);
    	}
	}
	
	/**
	 * This method removes the device from UA Map, Device Identifier Map and Device Map if present.
	 * @param device Device
	 */
	public void removeDeviceFromCache(Device device) {
		// Entries are removed only under this device's own rc identifier and user agent. Other
		// keys mapped to the same id stay in the maps.
		LOGGER.debug("Device removed from cache " + device.getDeviceid());
		removeDeviceIdentifierFromDeviceIdentifierMap(device.getRcidentifier());
		removeUAFromUAMap(device.getUseragent());
		String deviceKey = String.valueOf(device.getDeviceid());
		if (DEVICE_MAP.containsKey(deviceKey)) {
			DEVICE_MAP.remove(deviceKey);
		}
	}
	
	/**
	 * This method will find the deviceId from the DEVICE_UA_MAP, if present. If not present, it will query the database.
	 * @return the deviceId of the device if present, else 0.
	 */
	public int setDeviceId(ClientAPI clientAPI, String userAgent) {
		// 0 means not found. It is returned for a null user agent, for a database miss, and when
		// the database returns null.
		int deviceId = 0;
		if (userAgent != null) {
			HashMap<String, String> deviceUAMap = getDeviceUAMap();
			ClientAPI.LOGGER.debug("Checking if device is already present in the cache.");
			// A database hit is not stored in the cache here, so repeated lookups of an uncached
			// user agent query the database each time.
			if (deviceUAMap !=null && !deviceUAMap.isEmpty()) {
				// The cache is looked up with the trimmed user agent, while the database calls
				// below pass it untrimmed.
				Object obj = deviceUAMap.get(userAgent.trim());
				if (obj != null) {
					// The cached value is a numeric string written by updateDeviceUAMap. A
					// non-numeric value would throw NumberFormatException.
					deviceId = new Integer((String) obj);
					ClientAPI.LOGGER.debug("Device found in the cache with device ID " + deviceId);
				} else {
					ClientAPI.LOGGER.debug("Device not found in the cache. Retreiving the same for db");
		    		Device device = clientAPI.getDeviceFromDB(userAgent, DeviceIdentifierEnum.USERAGENT);
		    		if (device != null) {
		    			deviceId = device.getDeviceid();
		    			
		    		}
				}
			} else { // Cache is empty, query the database directly
	    		Device device = clientAPI.getDeviceFromDB(userAgent, DeviceIdentifierEnum.USERAGENT);
	    		if (device != null) {
	    			deviceId = device.getDeviceid();
	    			
	    		}
			}
		}
		return deviceId;
	}
	
}
