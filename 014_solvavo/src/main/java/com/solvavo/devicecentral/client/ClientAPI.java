/*
 * Resolves a user agent or client identifier to a device id, checking the shared DBCacheManager
 * maps first and querying the device database on a miss. Each database lookup opens a connection
 * from DeviceCentralAccess, closes it in a finally block, and on a non-zero id records the
 * key-to-id mapping and the Device in the cache, so the next lookup of the same key is served from
 * memory. An id of 0 means no device was found. Capability reads use only the Device map, so they
 * return data only for devices a lookup has already loaded.
 */
package com.solvavo.devicecentral.client;

import com.solvavo.commons.constants.DeviceIdentifierEnum;
import com.solvavo.commons.exception.KonyDeviceCentralException;
import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.api.DeviceCentralAccess;
import com.solvavo.devicecentral.api.apiimpl.DCAConsumerAPIImpl;
import com.solvavo.devicecentral.cache.DBCacheManager;
import com.solvavo.middleware.common.Closer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientAPI {
	/**
	 * Same singleton that getDBCacheManager returns; every instance of this class shares its maps.
	 */
	public static final DBCacheManager DB_CACHE_MANAGER = DBCacheManager.getInstance();
	public static final Logger LOGGER = LogManager.getLogger(ClientAPI.class);

	public int getDeviceIdByRichClientIdentifier(final String clientIdentifier){
		int deviceId = 0;
		Object obj = null;
		if(clientIdentifier!=null){
			// An empty map skips the cache entirely; the trimmed identifier is the cache key,
			// while the database receives it untrimmed.
			HashMap<String, String> deviceIdentifierMap = DB_CACHE_MANAGER.getDeviceIdentifierMap();
			if(deviceIdentifierMap != null && !deviceIdentifierMap.isEmpty()){
				obj = deviceIdentifierMap.get(clientIdentifier.trim());
				if(obj!=null){
					Integer deviceKey = new Integer((String)obj);
					deviceId = deviceKey;
				} else {
					// The RCDEVICEIDENTIFIER option makes getDeviceFromDB store the identifier in
					// the identifier map rather than the user-agent map.
					Device device = getDeviceFromDB(clientIdentifier, DeviceIdentifierEnum.RCDEVICEIDENTIFIER);
					deviceId = setDeviceIdIfNotNull(device);
				}
			}else{
				Device device = getDeviceFromDB(clientIdentifier, DeviceIdentifierEnum.RCDEVICEIDENTIFIER);
				deviceId = setDeviceIdIfNotNull(device);
			}
		}
		return deviceId;
	} 
	
	public int getDeviceIdByUserAgent(final String userAgent){
		int deviceId = 0;
		Object obj = null;
		if(userAgent!=null){
			HashMap<String, String> deviceUAMap = DB_CACHE_MANAGER.getDeviceUAMap();
			LOGGER.debug("Checking if device is already present in the cache.");
			if(deviceUAMap != null && !deviceUAMap.isEmpty()){
				obj = deviceUAMap.get(userAgent.trim());
				if(obj!=null){
					Integer deviceKey = new Integer((String)obj);
					deviceId = deviceKey;
					LOGGER.debug("Device found in the cache with device ID {}", deviceId);
				} else {
					LOGGER.debug("Device not found in the cache. Retreiving the same for db");
					Device device = getDeviceFromDB(userAgent, DeviceIdentifierEnum.USERAGENT);
					if(device!=null){
						deviceId = device.getDeviceid();
					}
				}
			} else {
				Device device = getDeviceFromDB(userAgent, DeviceIdentifierEnum.USERAGENT);
				if(device!=null){
					deviceId = device.getDeviceid();
				}
			}
		}
		return deviceId;
	} 
	
	private int setDeviceIdIfNotNull(Device device){
		if(device!=null){
			return device.getDeviceid();
		}
		return 0;
	}

	/**
	 * A null or blank rule makes getDeviceFromDBApplyingUARule apply all UA rules instead of the
	 * given one.
	 */
	public int getDeviceIdByApplyingUARule(final String userAgent, final String deviceIdentifierRule){
		int deviceId = 0;
		Object obj = null;
		if(userAgent!=null){
			HashMap<String, String> deviceUAMap = DB_CACHE_MANAGER.getDeviceUAMap();
			if(deviceUAMap != null && !deviceUAMap.isEmpty()){
				obj = deviceUAMap.get(userAgent.trim());
				if(obj!=null){
					Integer deviceKey = new Integer((String)obj);
					deviceId = deviceKey;
				} else {
					Device device = getDeviceFromDBApplyingUARule(userAgent, deviceIdentifierRule);
					deviceId = setDeviceIdIfNotNull(device);
				}
				
			} else {
				Device device = getDeviceFromDBApplyingUARule(userAgent, deviceIdentifierRule);
				deviceId = setDeviceIdIfNotNull(device);
			}

		}
		return deviceId;
	} 
	
 
	public int getDeviceIdByApplyingUARules(final String userAgent){
		int deviceId = 0;
		Object obj = null;
		if(userAgent!=null){
			HashMap<String, String> deviceUAMap = DB_CACHE_MANAGER.getDeviceUAMap();
			if(deviceUAMap != null && !deviceUAMap.isEmpty()){
				obj = deviceUAMap.get(userAgent.trim());
				if(obj!=null){
					Integer deviceKey = new Integer((String)obj);
					deviceId = deviceKey;
				} else{
					Device device = getDeviceFromDBApplyingUARule(userAgent, null);
					// With deviceId still 0 here, this gives the same result as
					// setDeviceIdIfNotNull.
					deviceId = getUpdatedDeviceId(deviceId, device);
				}
			} else {
				Device device = getDeviceFromDBApplyingUARule(userAgent, null);
				deviceId = setDeviceIdIfNotNull(device); 
			}

		}
		return deviceId;
	} 
 
	private int getUpdatedDeviceId(int deviceId, Device device){
		if(device!=null){
			deviceId = device.getDeviceid();
		}
		return deviceId;
	}
	
	public Device getDevice(int deviceid){
		return DB_CACHE_MANAGER.getDevice(deviceid);
	}
	
	/**
	 * Reads only the cache: a device never loaded through a lookup yields null from getDevice, and
	 * this method then returns null.
	 */
	public Map<String, String> getDeviceCapabilities(int deviceid){
		Device device = DB_CACHE_MANAGER.getDevice(deviceid);
		return device == null ? null : device.getCapabilityMap();
	}
	
	/**
	 * Keys are trimmed, so " width " reads and stores under "width"; a key the device lacks maps
	 * to null, and keys equal after trimming collapse into one entry. Returns null when the device
	 * is not cached.
	 */
	public Map<String, String> getDeviceCapabilities(int deviceid, String[] capabilityKeys){
		Map<String, String> returnCapabilities = null;
		Map<String,String> capabilities = getDeviceCapabilities(deviceid);
		if(capabilities!=null){
			returnCapabilities = new HashMap <String, String>();
			for(int i = 0; i < capabilityKeys.length; i++){
				returnCapabilities.put(capabilityKeys[i].trim(), capabilities.get(capabilityKeys[i].trim()));
			}
		}
		return returnCapabilities;
	}
	
	/**
	 * Reads straight from the database and does not fill the cache; returns an empty list when no
	 * connection is available or the query throws KonyDeviceCentralException.
	 */
	public ArrayList<Device> getAllDevices() {
		ArrayList<Device> deviceList = new ArrayList<Device>();
		DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
		Connection konyCentralConnection = DeviceCentralAccess.getConnection();
		try{
			if(konyCentralConnection==null){

				LOGGER.error("Unable to establish connection to the device database");

			}else{
				deviceList = apiImpl.getAllDevices(konyCentralConnection);

			}

		} catch (KonyDeviceCentralException kdce) {
			LOGGER.error(kdce.getMessage(), kdce);
		} finally {
			Closer.closeQuietly(konyCentralConnection);
		}
		return deviceList;
	}

	/**
	 * Returns null when no connection can be had. On a non-zero id the agent, as passed rather
	 * than trimmed, is mapped in the user-agent cache and the Device is cached if not yet present;
	 * id 0 leaves the cache untouched.
	 */
	private Device getDeviceFromDBApplyingUARule(final String userAgent, final String deviceIdentiferRule) {
		int deviceId = 0;
		Device device = null;
		DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
		Connection konyCentralConnection = DeviceCentralAccess.getConnection();
		if(konyCentralConnection==null){
			LOGGER.error("Unable to establish connection to the device database");
			return device;
		}
		try{
			if(deviceIdentiferRule==null||deviceIdentiferRule.trim().length()==0){
				device = apiImpl.getDeviceByApplyingUARules(konyCentralConnection, userAgent);
			}else{
				device = apiImpl.getDeviceByApplyingUARule(konyCentralConnection, userAgent, deviceIdentiferRule);
			}
			deviceId = device.getDeviceid();
			if(deviceId!=0){
				DB_CACHE_MANAGER.updateDeviceUAMap(userAgent, deviceId);
			}
			Device tempDevice = getDevice(deviceId);
			if(tempDevice==null&&deviceId!=0){
				DB_CACHE_MANAGER.putDevice(deviceId, device);
			}

		} catch (KonyDeviceCentralException kdce) {
			LOGGER.error(kdce.getMessage(), kdce);
		} finally {
			Closer.closeQuietly(konyCentralConnection);
		}
		return device;
	}


	/**
	 * The first parameter is the lookup key for either option, not only a user agent. It is
	 * written to the user-agent map for USERAGENT and to the identifier map for
	 * RCDEVICEIDENTIFIER, then the Device is cached under its id; an id of 0 caches nothing.
	 */
	public Device getDeviceFromDB(final String userAgent, final DeviceIdentifierEnum option){
		int deviceId = 0;
		Device device = null;
		DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
		Connection konyCentralConnection = DeviceCentralAccess.getConnection();
		if(konyCentralConnection==null){

			LOGGER.error("Unable to establish connection to the device database");
			return device;

		}

		try{

			device = apiImpl.getDevice(konyCentralConnection, userAgent, option);
			deviceId = device.getDeviceid();
			if(deviceId!=0&&option==DeviceIdentifierEnum.USERAGENT){
				DB_CACHE_MANAGER.updateDeviceUAMap(userAgent, deviceId);
				LOGGER.debug("Device found in the Device DB. Updating the UA Map in Cache.");
			}else if(deviceId!=0&&option==DeviceIdentifierEnum.RCDEVICEIDENTIFIER){
				DB_CACHE_MANAGER.updateDeviceIdentifierMap(userAgent, deviceId);
				LOGGER.debug("Device found in the Device DB. Updating the UA Map in Cache.");
			}
			if(deviceId!=0){
				DB_CACHE_MANAGER.putDevice(deviceId, device);
			}

		} catch (KonyDeviceCentralException kdce) {

			LOGGER.error(kdce.getMessage(), kdce);

		} finally {

			Closer.closeQuietly(konyCentralConnection);

		}

		return device;
	}

	/**
	 * Resolves the fallback agent, which must not be null since it is trimmed, then maps the
	 * primary agent to the resulting id so later lookups of the primary agent hit the cache. This
	 * mapping is written even when the id is 0, and a primary agent already cached keeps its old
	 * id because updateDeviceUAMap never replaces an entry.
	 */
	public int getDeviceByApplyingFallBackID(final String primaryUserAgent, final String fallBakUA) {
		int deviceId = 0;
		Object obj = null;
		HashMap<String, String> deviceUAMap = DB_CACHE_MANAGER.getDeviceUAMap();
			if(deviceUAMap != null && !deviceUAMap.isEmpty()){
				obj = deviceUAMap.get(fallBakUA.trim());
				if(obj!=null){
					Integer deviceKey = new Integer((String)obj);
					deviceId = deviceKey;
				} else {
					Device device = getDeviceFromDB(fallBakUA, DeviceIdentifierEnum.USERAGENT);
					deviceId = setDeviceIdIfNotNull(device);
				}

			} else {
				Device device = getDeviceFromDB(fallBakUA, DeviceIdentifierEnum.USERAGENT);
				deviceId = setDeviceIdIfNotNull(device);
			}
		DB_CACHE_MANAGER.updateDeviceUAMap(primaryUserAgent, deviceId);
		return deviceId;
	}
	
	
	/**
	 * Only evicts: since cache entries are never overwritten, removing the device and its agent
	 * and identifier keys is what lets the next lookup fetch fresh data from the database.
	 */
	public void reloadDevice(int deviceid){
		LOGGER.debug("Device ID identified for removal is {}", deviceid);
		Device device = DB_CACHE_MANAGER.getDevice(deviceid);
		if(device != null){
			LOGGER.debug("Invoking device removal from Cache {}", deviceid);
			DB_CACHE_MANAGER.removeDeviceFromCache(device);
		}
	} 

	public DBCacheManager getDBCacheManager(){
		return DBCacheManager.getInstance();
	}

}
