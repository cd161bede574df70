package com.solvavo.devicecentral.cache;

import com.solvavo.commons.vo.Device;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Holds three static maps shared by every caller. UA and rich client identifier strings map to a
 * device id stored as decimal text, and that text keys the device map. HashMap is not
 * synchronized, so the methods here lock the singleton; callers using the returned maps directly are not guarded.
 */
public class DBCacheManager {

	/**
	 * Logger instance
	 */
	private static final Logger LOGGER = Logger.getLogger(DBCacheManager.class);

	/**
	 * Singleton instance
	 */
	private static final DBCacheManager instance = new DBCacheManager();

	/**
	 * Hash Map for storing User Agent string
	 */
	private static final HashMap<String, String> deviceUAMap = new HashMap<String, String>();
	
	/**
	 * Hash Map for storing Device Rich Client Device Identifier
	 */
	private static final HashMap<String, String> deviceRCIndentifierMap = new HashMap<String, String>();


	/**
	 * Hash Map for storing Device Object
	 */
	private static final HashMap<String, Device> deviceMap = new HashMap<String, Device>();

	/**
	 * This is a private default constructor
	 * Class follows a singleton pattern. 
	 * Only one object instance should exist at a time.
	 */
	private DBCacheManager() {
	}

	/**
	 * Static method providing the single object instance
	 * @return Object instance of DBCacheManager.
	 */
	public static DBCacheManager getInstance() {
		return instance;
	}

	/**
	 *Returns map of device User Agent string
	 * @return The user agent map
	 */
	public HashMap<String,String> getDeviceUAMap(){
		// Returns the live map, not a copy. Callers that write to it skip the first-writer-wins
		// rule of updateDeviceUAMap.
		return deviceUAMap;

	}
	
	/**
	 *Returns map of device Rich Client Device Identifier
	 * @return The rich client device identifier map
	 */
	public HashMap<String,String> getDeviceIdentifierMap(){
		return deviceRCIndentifierMap;

	}

	/**
	 * @param userAgent The userAgent string 
	 * @param deviceId The Device ID corresponding to the user agent string
	 * @return flag Flag to indicate success or no-success
	 */
	public synchronized boolean updateDeviceUAMap(String userAgent, int deviceId){

		boolean deviceUpdated = false;
		// First writer wins. A user agent already mapped keeps its old id and the call returns
		// false, so a changed mapping only takes effect after removeDeviceFromCache.
		if(!deviceUAMap.containsKey(userAgent)) {
			// The id is stored as decimal text, e.g. 42 becomes "42". Readers parse it back with
			// new Integer(String).
			deviceUAMap.put(userAgent, String.valueOf(deviceId));
			deviceUpdated = true;		
		}
		return deviceUpdated;
	}
	
	/**
	 * @param userAgent The userAgent string for which the corresponding UA string need to be removed.
	 * @param deviceId The Device ID corresponding to the user agent string
	 * @return flag Flag to indicate success or no-success
	 */
	private boolean removeDeviceFromUAMap(String userAgent, int deviceId){

		boolean deviceUpdated = false;
		if(deviceUAMap.containsKey(userAgent)) {
			// The deviceId argument is not compared, so the key is removed whatever id it maps to.
			deviceUAMap.remove(userAgent);
			deviceUpdated = true;		
		}
		return deviceUpdated;
	}

	/**
	 * @param deviceIdentifier The Rich Client Identifier string which needs to be removed.
	 * @param deviceId The Device ID corresponding to the Rich Client Identifier string
	 * @return flag Flag to indicate success or no-success
	 */
	private boolean removeDeviceFromDeviceIdentifierMap(String deviceIdentifier, int deviceId){
		boolean deviceUpdated = false;
		if(deviceRCIndentifierMap.containsKey(deviceIdentifier)) {
			deviceRCIndentifierMap.remove(deviceIdentifier);
			deviceUpdated = true;		
		}
		return deviceUpdated;
	}	
	/**
	 * @param deviceIdentifier The Rich Client Identifier string 
	 * @param deviceId The Device ID corresponding to the Rich Client Identifier string
	 * @return flag Flag to indicate success or no-success
	 */
	public synchronized boolean updateDeviceIdentifierMap(String deviceIdentifier, int deviceId){

		boolean deviceUpdated = false;
		// Same first-writer-wins rule as the user agent map.
		if(!deviceRCIndentifierMap.containsKey(deviceIdentifier)) {
			deviceRCIndentifierMap.put(deviceIdentifier, String.valueOf(deviceId));
			deviceUpdated = true;		
		}
		return deviceUpdated;
	}


	/**
	 * Returns the corresponding device object for the device ID
	 * @param deviceId The device ID
	 * @return device The device object which can be null or a valid device vo object
	 */
	public synchronized Device getDevice(int deviceId){

		// The lookup uses the same decimal text key that putDevice builds. A missing id returns
		// null.
		return deviceMap.get(String.valueOf(deviceId));

	}
	
	/**
	 * Method to add an individual device to cache.
	 * @param deviceId
	 * @param device
	 * @return flag Flag to indicate success or no-success
	 */
	public synchronized boolean putDevice(int deviceId, Device device){
		boolean addedDevice = false;
		String deviceKey = String.valueOf(deviceId);
		// An existing entry is never replaced, so a reloaded Device object is ignored until the
		// old one is removed. A null device can still be stored under a new key.
		if(!deviceMap.containsKey(deviceKey)){
			deviceMap.put(deviceKey, device);
			addedDevice = true;
		}
		return addedDevice;
	}

	/**
	 * @param devices The device list as an array list.
	 */
	public void putDevices(ArrayList<Device> devices){
		Device device = null;
		for(int i=0;i<devices.size();i++){
			device = devices.get(i);
			// Each element must be non-null, since its deviceid is read directly.
			putDevice(device.deviceid, device);
		}
	}
	
	/**
	 * Method to remove the device from the cache
	 * @param device
	 */
	public synchronized void removeDeviceFromCache(Device device){
		LOGGER.debug("Device removed from cache " + device.deviceid);
		// Only the device's own rcidentifier and useragent entries are cleared. Other strings
		// mapped to the same id, such as primary user agents added by the fallback lookup, stay in
		// the maps.
		removeDeviceFromDeviceIdentifierMap(device.rcidentifier, device.deviceid);
		removeDeviceFromUAMap(device.useragent, device.deviceid);
		String deviceKey = String.valueOf(device.deviceid);
		if(deviceMap.containsKey(deviceKey)){
			deviceMap.remove(deviceKey);
		}
	}
}
