package com.solvavo.devicecentral.client;

import com.solvavo.commons.exception.KonyDeviceCentralException;
import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.api.apiimpl.DCAConsumerAPIImpl;
import com.solvavo.devicecentral.cache.DBCacheManager;
import com.solvavo.middleware.common.Closer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class acts as a manager class for the Device DB.
 * <br/>
 * The public methods are:
 * <br/>
 * 1. public void loadInitalSetIntoCache();
 * <br/> 
 * 2. public void loadDevicesIntoCache();
 * <br/> 
 *
 */
public class DeviceDBClientManager {

	/**
	 * Logger instance
	 */
	private static final Logger LOGGER = Logger.getLogger(DeviceDBClientManager.class);

	/**
	 * This method contains the implementation for application preloading. It invokes the DCA consumer API
	 * to get the popular Devices which will be loaded into the cache.
	 * 
	 */
	public void  loadInitalSetIntoCache(){
		DBCacheManager dbCache = DBCacheManager.getInstance();
		DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
		Connection konyCentralConnection = DCAConsumerAPIImpl.getConnection();
		try	{
			// The connection is passed on unchecked. A null connection is left to the consumer API
			// to handle.
			ArrayList<Device> devices  =	apiImpl.getPopularDevices(konyCentralConnection);

			if(devices!=null && !devices.isEmpty()){
				updateCache(dbCache,devices);
			}
		}	catch(KonyDeviceCentralException kdce){
			LOGGER.error(kdce.getMessage(),kdce);
		}	finally	{
			Closer.closeQuietly(konyCentralConnection);
		}
	}

	/**
	 * This method invokes the DCA consumer API to get the Devices for the user agents
	 * already present in the cache and loads them into the cache.
	 * 
	 */

	public void  loadDevicesIntoCache(){
		DBCacheManager dbCache = DBCacheManager.getInstance();
		HashMap<String, String> map = dbCache.getDeviceUAMap();
		if(map!=null){
			DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
			Connection konyCentralConnection = DCAConsumerAPIImpl.getConnection();
			Set<?> userAgentSet = map.keySet();
			// This snapshots the cached user agents so that updateCache can add entries while this
			// call is running.
			String[] userAgentList = userAgentSet.toArray(new String[0]);
			ArrayList<Device> devices;
			try	{
				devices  =	apiImpl.getDevices(konyCentralConnection, userAgentList);

				if(devices!=null && !devices.isEmpty()){
					updateCache(dbCache,devices);
				}
			}	catch(KonyDeviceCentralException kdce){
				LOGGER.error(kdce.getMessage(),kdce);
			}	finally	{
				Closer.closeQuietly(konyCentralConnection);
			}
		}
	}

	/**
	 * @param dbCache
	 * @param devices
	 */
	private void updateCache(DBCacheManager dbCache, ArrayList<Device> devices) {

		boolean updated = false;
		Device updatedDevice = null;
		for(int i=0;i<devices.size();i++){
			updatedDevice = devices.get(i);
			// The UA map is written only for devices newly added to the device map. A device
			// already cached by id does not get its useragent registered here.
			updated = dbCache.putDevice(updatedDevice.deviceid, updatedDevice);
			if(updated){
				// updateDeviceUAMap keeps any existing mapping, so a UA already mapped to a
				// different id is left unchanged.
				dbCache.updateDeviceUAMap(updatedDevice.useragent, updatedDevice.deviceid);
			}
		}
	}
}
