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

import org.apache.log4j.Logger;

/**
 * This class provides the following API signatures:
 * 1. public int getDeviceIdByUserAgent(String userAgent)
 * 2. public int getDeviceIdByRichClientIdentifier(String clientIdentifier);
 * 3. public int getDeviceIdByApplyingUARule(String userAgent, String deviceIdentifierRule);
 * 4. public int getDeviceByApplyingFallBackID(String primaryUserAgent, String fallBakUA);
 * 5. public Device getDevice(int deviceid);
 * 6. public HashMap getDeviceCapabilities(int deviceid);
 * 7. public HashMap getDeviceCapabilities(int deviceid, String[] capabilityKeys);
 * 8. public ArrayList<Device> getAllDevices();
 * 9. public void reloadDevice(int deviceid); 
 * 
 */
public class ClientAPI {

	private static final DBCacheManager dbCacheManager	= DBCacheManager.getInstance();

	/**
	 * Logger instance
	 */
	private static final Logger LOGGER = Logger.getLogger(ClientAPI.class);


	/**
	 * This method accepts user-agent string for input and returns device id for the device.
	 * 
	 * Following are the steps:
	 * 
	 * Cache Check:  Gets the DBCacheManager instance and gets a reference to the map. Checks if the map has an index corresponding to user agent string
	 * 
	 * Cache Update:  If it is already present, it is returned.
	 * 
	 * If device not found in the cache, database is looked up to identify the Id  by calling the DCA consumer API.
	 * 
	 * @param userAgent
	 * @return The integer value for the device Id. If no mapping is found, returns    0. 
	 * 
	 * 
	 */
	public int getDeviceIdByUserAgent(String userAgent){

		// 0 is the "not found" result, and it is also returned for a null user agent.
		int deviceId = 0;

		if(userAgent!=null) {

			HashMap<String , String> deviceUAMap = dbCacheManager.getDeviceUAMap();
			LOGGER.debug("Checking if device is already present in the cache.");
			//Check if the map in the object instance contains the User agent string
			if(deviceUAMap!= null && !deviceUAMap.isEmpty()){

				// The cache is read with the trimmed string, but the database lookup and the cache
				// write below use the untrimmed one. A UA with surrounding spaces may therefore
				// miss the cache every time.
				Object obj = deviceUAMap.get(userAgent.trim());
				// Check if it contains the device ID
				// In case the device ID is not found
				if(obj != null){
					// Throws NumberFormatException if some writer stored non-numeric text in the
					// shared map.
					Integer deviceKey	= new Integer((String)obj);
					deviceId 			= deviceKey.intValue();
					LOGGER.debug("Device found in the cache with device ID "+deviceId);
				}	else	{
					//Get the device from DB by invoking the DCA consumer API
					LOGGER.debug("Device not found in the cache. Retreiving the same for db");
					Device device = getDeviceFromDB(userAgent,DeviceIdentifierEnum.USERAGENT);
					if(device!=null) {
						deviceId = device.deviceid;
					}
				}

			}	else	{

				// An empty map means nothing is cached yet, so the lookup goes straight to the
				// database.
				Device device = getDeviceFromDB(userAgent,DeviceIdentifierEnum.USERAGENT);

				if(device!=null) {
					deviceId = device.deviceid;
				}
			}
		}

		return deviceId;
	}


	/**
	 * This method accepts the rich client device identifier for input and returns the device id for the device.
	 * 
	 * Following are the steps:
	 * 
	 * Cache Check:  Gets the DBCacheManager instance and gets a reference to the map. Checks if the map has an index corresponding to rich client device identifier string
	 * 
	 * Cache Update:  If it is already present, it is returned.
	 * 
	 * If device not found in the cache, database is looked up to identify the Id  by calling the DCA consumer API.
	 * 
	 * @param clientIdentifier
	 * @return deviceId The integer value for the device Id. If no mapping is found, returns    0. 
	 * 
	 */
	public int getDeviceIdByRichClientIdentifier(String clientIdentifier){

		int deviceId = 0;
		if(clientIdentifier!=null) {

			HashMap<String , String> deviceIdentifierMap = dbCacheManager.getDeviceIdentifierMap();

			//Check if the map in the object instance contains the rich client identifier string
			if(deviceIdentifierMap!= null && !deviceIdentifierMap.isEmpty()){

				// As with the user agent path, the lookup uses the trimmed key while the database
				// call and the cache write use the raw one.
				Object obj = deviceIdentifierMap.get(clientIdentifier.trim());
				// Check if it contains the device ID
				// In case the device ID is not found
				if(obj != null){
					Integer deviceKey	= new Integer((String)obj);
					deviceId 			= deviceKey.intValue();
				}	else	{
					//Get the device from DB by invoking the DCA consumer API
					Device device = getDeviceFromDB(clientIdentifier,DeviceIdentifierEnum.RCDEVICEIDENTIFIER);
					if(device!=null) {
						deviceId = device.deviceid;
					}
				}

			}	else	{

				Device device = getDeviceFromDB(clientIdentifier,DeviceIdentifierEnum.RCDEVICEIDENTIFIER);

				if(device!=null) {
					deviceId = device.deviceid;
				}
			}

		}
		return deviceId;
	}

	/**
	 * @param userAgent The User Agent string
	 * @param deviceIdentifierRule The rule to be applied to identify the Device ID.
	 * @return
	 */
	public int getDeviceIdByApplyingUARule(String userAgent, String deviceIdentifierRule){

		int deviceId = 0;
		// If the UA is cached, the cached id is returned and deviceIdentifierRule is ignored.
		if(userAgent!=null) {
			HashMap<String , String> deviceUAMap = dbCacheManager.getDeviceUAMap();

			//Check if the map in the object instance contains the User agent string
			if(deviceUAMap!= null && !deviceUAMap.isEmpty()){

				Object obj = deviceUAMap.get(userAgent.trim());
				// Check if it contains the device ID
				// In case the device ID is not found
				if(obj != null){
					Integer deviceKey	= new Integer((String)obj);
					deviceId 			= deviceKey.intValue();
				}	else	{
					//Get the device from DB by invoking the DCA consumer API
					Device device = getDeviceFromDBApplyingUARule(userAgent,deviceIdentifierRule);
					if(device!=null) {
						deviceId = device.deviceid;
					}
				}

			}	else	{

				Device device = getDeviceFromDBApplyingUARule(userAgent,deviceIdentifierRule);

				if(device!=null) {
					deviceId = device.deviceid;
				}
			}
		}
		return deviceId;
	}

	/**
	 * @param userAgent The User Agent string
	 * @return
	 */
	public int getDeviceIdByApplyingUARules(String userAgent){

		int deviceId = 0;
		if(userAgent!=null) {
			HashMap<String , String> deviceUAMap = dbCacheManager.getDeviceUAMap();

			//Check if the map in the object instance contains the User agent string
			if(deviceUAMap!= null && !deviceUAMap.isEmpty()){

				Object obj = deviceUAMap.get(userAgent.trim());
				// Check if it contains the device ID
				// In case the device ID is not found
				if(obj != null){
					Integer deviceKey	= new Integer((String)obj);
					deviceId 			= deviceKey.intValue();
				}	else	{
					//Get the device from DB by invoking the DCA consumer API
					Device device = getDeviceFromDBApplyingUARule(userAgent,null);
					if(device!=null) {
						deviceId = device.deviceid;
					}
				}

			}	else	{

				Device device = getDeviceFromDBApplyingUARule(userAgent,null);

				if(device!=null) {
					deviceId = device.deviceid;
				}
			}
		}
		return deviceId;
	}


	/**
	 * @param deviceid
	 * @return
	 */
	public Device getDevice(int deviceid){

		// This reads the cache only. An id never loaded returns null even if the database has it.
		Device device = dbCacheManager.getDevice(deviceid);
		if(device!=null)
			return device;
		else
			return null;
	}

	/**
	 * @param deviceid
	 * @return
	 */
	public HashMap getDeviceCapabilities(int deviceid){

		Device device = dbCacheManager.getDevice(deviceid);
		if(device!=null)
			return device.capabilityMap;
		else
			return null;
	}

	/**
	 * @param deviceid
	 * @param capabilityKeys
	 * @return
	 */
	public HashMap getDeviceCapabilities(int deviceid,String[] capabilityKeys){
		HashMap capabilities = getDeviceCapabilities(deviceid);
		HashMap returnCapabilities = null;
		if(capabilities!=null){
			returnCapabilities = new HashMap();
			// Every requested key appears in the result, mapped to null when the device lacks it.
			// capabilityKeys must be non-null with non-null elements.
			for(int i=0;i<capabilityKeys.length;i++){
				returnCapabilities.put(capabilityKeys[i].trim(), capabilities.get(capabilityKeys[i].trim()));
			}
		}
		return returnCapabilities;
	}


	/**
	 * @return
	 */
	public ArrayList<Device> getAllDevices(){
		ArrayList<Device> deviceList;
		deviceList = new ArrayList<Device>();
		DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
		// When no connection is available, or the call throws, an empty list is returned rather
		// than null.
		Connection konyCentralConnection = DCAConsumerAPIImpl.getConnection();
		try	{
			if(konyCentralConnection==null){
				LOGGER.error("Unable to establish connection to the device database");
			}	else	{
				deviceList = apiImpl.getAllDevices(konyCentralConnection);
			}
		}	catch(KonyDeviceCentralException kdce){
			LOGGER.error(kdce.getMessage(),kdce);
		}	finally	{
			Closer.closeQuietly(konyCentralConnection);
		}
		return deviceList;
	}




	/**
	 * @param userAgent
	 * @param deviceIdentiferRule
	 * @return
	 */
	private Device getDeviceFromDBApplyingUARule(String userAgent, String deviceIdentiferRule){
		int deviceId = 0;
		Device device= null;
		DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
		// This path gets its connection from DeviceCentralAccess, while the other paths use
		// DCAConsumerAPIImpl.
		Connection konyCentralConnection = DeviceCentralAccess.getConnection();
		if(konyCentralConnection==null){
			LOGGER.error("Unable to establish connection to the device database");
			return device;
		}

		try{
			// A blank or whitespace-only rule counts as no rule and selects the multi-rule lookup.
			if(deviceIdentiferRule!=null && deviceIdentiferRule.trim().length()!=0)
				device = apiImpl.getDeviceByApplyingUARule(konyCentralConnection,userAgent,deviceIdentiferRule);
			else
				device = apiImpl.getDeviceByApplyingUARules(konyCentralConnection,userAgent);

			// Reading deviceid assumes the API returns a non-null Device. 0 means no match, and
			// such results are never cached.
			deviceId = device.deviceid;

			if(deviceId!=0){
				dbCacheManager.updateDeviceUAMap(userAgent, deviceId);
			}
			// getDevice here is ClientAPI's cache-only lookup, so the device is added only when
			// that id is not cached yet.
			Device tempDevice = getDevice(deviceId);
			if(tempDevice==null && deviceId!=0)
				dbCacheManager.putDevice(deviceId, device);			
		}	catch(KonyDeviceCentralException kdce){
			LOGGER.error(kdce.getMessage(),kdce);
		}	finally	{
			Closer.closeQuietly(konyCentralConnection);
		}

		return device;
	}


	/**
	 * @param userAgentOrRCIdentifier
	 * @param identifierOption
	 * @return
	 */
	private Device getDeviceFromDB(String userAgentOrRCIdentifier, DeviceIdentifierEnum identifierOption){
		int deviceId = 0;
		Device device= null;
		DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
		Connection konyCentralConnection = DCAConsumerAPIImpl.getConnection();
		if(konyCentralConnection==null){
			LOGGER.error("Unable to establish connection to the device database");
			return device;
		}
		try{
			device = apiImpl.getDevice(konyCentralConnection, userAgentOrRCIdentifier, identifierOption);
			deviceId = device.deviceid;
			// The identifier type picks which string map gets the id. The device object itself is
			// cached for either type.
			if(deviceId!=0 && identifierOption == DeviceIdentifierEnum.USERAGENT){
				dbCacheManager.updateDeviceUAMap(userAgentOrRCIdentifier, deviceId);
				LOGGER.debug("Device found in the Device DB. Updating the UA Map in Cache.");
			}	else if(deviceId!=0 && identifierOption == DeviceIdentifierEnum.RCDEVICEIDENTIFIER){
				dbCacheManager.updateDeviceIdentifierMap(userAgentOrRCIdentifier, deviceId);
				LOGGER.debug("Device found in the Device DB. Updating the UA Map in Cache.");
			}
			
			if(deviceId!=0){
				dbCacheManager.putDevice(deviceId, device);
			}
		}	catch(KonyDeviceCentralException kdce){
			LOGGER.error(kdce.getMessage(),kdce);
		}	finally	{
			Closer.closeQuietly(konyCentralConnection);
		}

		return device;
	}


	/**
	 * @param primaryUserAgent
	 * @param fallBakUA
	 * @return
	 */
	public int getDeviceByApplyingFallBackID(String primaryUserAgent, String fallBakUA){

		int deviceId = 0;
		HashMap<String , String> deviceUAMap = dbCacheManager.getDeviceUAMap();

		//Check if the map in the object instance contains the User agent string
		if(deviceUAMap!= null && !deviceUAMap.isEmpty()){

			// fallBakUA must be non-null, since it is trimmed without a check. Resolution uses
			// only the fallback UA.
			Object obj = deviceUAMap.get(fallBakUA.trim());
			// Check if it contains the device ID
			// In case the device ID is not found
			if(obj != null){
				Integer deviceKey	= new Integer((String)obj);
				deviceId 			= deviceKey.intValue();
			}	else	{
				//Get the device from DB by invoking the DCA consumer API
				Device device = getDeviceFromDB(fallBakUA,DeviceIdentifierEnum.USERAGENT);
				if(device!=null) {
					deviceId = device.deviceid;
				}
			}

		}	else	{

			Device device = getDeviceFromDB(fallBakUA,DeviceIdentifierEnum.USERAGENT);

			if(device!=null) {
				deviceId = device.deviceid;
			}
		}
		// The primary UA is then mapped to the fallback's id, only when that id is not 0.
		if(deviceId!=0){
			dbCacheManager.updateDeviceUAMap(primaryUserAgent, deviceId);
		}
		return deviceId;
	}


	/**
	 * This method provides the mechanism for removal of a device from the cache in
	 * the event where there are changes that get incorporated for a device.
	 * This will remove the corresponding object instances from the map
	 * 
	 * @param deviceid
	 * 
	 */
	public void reloadDevice(int deviceid){
		LOGGER.debug("Device ID identified for removal is "+deviceid);
		Device device = dbCacheManager.getDevice(deviceid);
		// Removal only. The device is fetched again on the next lookup by UA or identifier, not
		// here.
		if(device!=null){
			LOGGER.debug("Invoking device removal from Cache "+deviceid);
			dbCacheManager.removeDeviceFromCache(device);
		}
	}
}
