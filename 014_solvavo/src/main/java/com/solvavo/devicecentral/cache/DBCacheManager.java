/*
 * Caches device lookups in memory: user-agent string to device id, client identifier to device id,
 * and device id to Device. Entries are added only when their key is absent, so the first write
 * wins and an entry changes only after removeDeviceFromCache drops it. setDeviceId reads the
 * user-agent map and on a miss falls back to the ClientAPI database lookup, which fills these
 * maps.
 */
package com.solvavo.devicecentral.cache;

import com.solvavo.commons.constants.DeviceIdentifierEnum;
import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.client.ClientAPI;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process-wide cache of device lookups held in three static maps shared by every caller through
 * one instance; the maps are plain HashMaps guarded by the lock of that instance.
 */
public final class DBCacheManager{
	private static final Logger LOGGER = LogManager.getLogger(DBCacheManager.class);
	
	/**
	 * Single instance handed out by getInstance; its synchronized methods lock this object, so all
	 * three static maps share one lock.
	 */
	private static final DBCacheManager INSTANCE = new DBCacheManager();
	private static final HashMap<String, String> DEVICE_UA_MAP  = new HashMap<String, String>();
	private static final HashMap<String, String> DEVICE_RC_IDENTIFIER_MAP  = new HashMap<String, String>();
	private static final HashMap<String, Device> DEVICE_MAP = new HashMap<String, Device>();
	

	private DBCacheManager(){
		
	}
	
	public static DBCacheManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the live map, not a copy; callers reading it directly do so outside this instance's
	 * lock.
	 */
	public HashMap<String, String> getDeviceUAMap() {
		return DEVICE_UA_MAP;
	}
	
	public HashMap<String, String> getDeviceIdentifierMap() {
		return DEVICE_RC_IDENTIFIER_MAP;
	}

	/**
	 * Adds only when the agent is absent and reports whether it did; a second call for the same
	 * agent with another id leaves the old id and returns false. Ids are stored as decimal
	 * strings, e.g. 42 becomes "42".
	 */
	public synchronized boolean updateDeviceUAMap(final String userAgent, int deviceId) {
		boolean deviceUpdated = false;
		if(!DEVICE_UA_MAP.containsKey(userAgent)) {
			DEVICE_UA_MAP.put(userAgent, String.valueOf(deviceId));
			deviceUpdated = true;
		}

		return deviceUpdated;
	}
	
	/**
	 * Not synchronized itself; it is called only from removeDeviceFromCache, which holds the lock.
	 */
	private boolean removeUAFromUAMap(final String userAgent) {
		boolean deviceUpdated = false;
		if(DEVICE_UA_MAP.containsKey(userAgent)) {
			DEVICE_UA_MAP.remove(userAgent);
			deviceUpdated = true;
		}

		return deviceUpdated;
	}
	
	private boolean removeDeviceIdentifierFromDeviceIdentifierMap(final String deviceIdentifier) {
		boolean deviceUpdated = false;
		if(DEVICE_RC_IDENTIFIER_MAP.containsKey(deviceIdentifier)) {
			DEVICE_RC_IDENTIFIER_MAP.remove(deviceIdentifier);
			deviceUpdated = true;
		}

		return deviceUpdated;
	}
	
	public synchronized boolean updateDeviceIdentifierMap(final String deviceIdentifier, int deviceId) {
		boolean deviceUpdated = false;
		if(!DEVICE_RC_IDENTIFIER_MAP.containsKey(deviceIdentifier)) {
			DEVICE_RC_IDENTIFIER_MAP.put(deviceIdentifier, String.valueOf(deviceId));
			deviceUpdated = true;
		}

		return deviceUpdated;
	}

	public synchronized Device getDevice(int deviceId){
		return DEVICE_MAP.get(String.valueOf(deviceId));
	}

	public synchronized boolean putDevice(int deviceId, Device device){
		boolean addedDevice = false;
		String deviceKey = String.valueOf(deviceId);
		if(!DEVICE_MAP.containsKey(deviceKey)){
			DEVICE_MAP.put(deviceKey, device);
			addedDevice= true;
		}
		return addedDevice;
	}

	/**
	 * Each putDevice call locks on its own, so other threads can interleave between devices; a
	 * device whose id is already cached is skipped, not replaced.
	 */
	public void putDevices(ArrayList<Device> devices){

		Device device = null;
		for(int i = 0; i < devices.size(); i++){
			device = devices.get(i);
			putDevice(device.getDeviceid(), device);

		}

	}
	
	/**
	 * Drops the device's user-agent and identifier keys before its id entry, so no map still
	 * points at the removed device; absent keys are ignored.
	 */
	public synchronized void removeDeviceFromCache(final Device device) {
		LOGGER.debug("Device removed from cache {}", device.getDeviceid());
		removeDeviceIdentifierFromDeviceIdentifierMap(device.getRcidentifier());
		removeUAFromUAMap(device.getUseragent());
		String deviceKey = String.valueOf(device.getDeviceid());
		if(DEVICE_MAP.containsKey(deviceKey)){
			DEVICE_MAP.remove(deviceKey);
		}
	}

	/**
	 * Returns 0 for a null agent or when neither cache nor database knows it. The cache key is the
	 * trimmed agent, while the database gets it as passed; an empty user-agent map skips the cache
	 * read.
	 */
	public int setDeviceId(final ClientAPI clientAPI, final String userAgent) {
		int deviceId = 0;
		Object obj = null;
		if (userAgent != null) {
			HashMap<String, String> deviceUAMap = getDeviceUAMap();
			ClientAPI.LOGGER.debug("Checking if device is already present in the cache.");
			if (deviceUAMap != null && hasCachedAgents()) {
				synchronized (this) {
					obj = deviceUAMap.get(userAgent.trim());
				}
				if (obj != null) {
					// Parses the stored string back, e.g. "42" gives 42.
					Integer deviceKey = new Integer((String) obj);
					deviceId = deviceKey;
					ClientAPI.LOGGER.debug("Device found in the cache with device ID " + deviceId);
				} else {
					ClientAPI.LOGGER.debug("Device not found in the cache. Retreiving the same for db");
					Device device = clientAPI.getDeviceFromDB(userAgent, DeviceIdentifierEnum.USERAGENT);
					if(device!=null){
						deviceId = device.getDeviceid();
					}
				}
			} else {
				Device device = clientAPI.getDeviceFromDB(userAgent, DeviceIdentifierEnum.USERAGENT);
				if(device!=null){
					deviceId = device.getDeviceid();
				}
			}
		}

		return deviceId;
	}

	private synchronized boolean hasCachedAgents() {
		return !DEVICE_UA_MAP.isEmpty();
	}

}
