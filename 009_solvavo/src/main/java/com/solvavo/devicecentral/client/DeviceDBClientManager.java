/*
 * Fills the shared device cache from the device database. One method loads the popular devices;
 * the other reloads full records for every user agent already keyed in the cache's UA map. Both
 * fetch a device list over a fresh connection, hand it to updateCache, log device-central
 * exceptions instead of throwing them, and close the connection in finally.
 */
package com.solvavo.devicecentral.client;

import com.solvavo.commons.exception.KonyDeviceCentralException;
import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.api.apiimpl.DCAConsumerAPIImpl;
import com.solvavo.devicecentral.cache.DBCacheManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

public class DeviceDBClientManager {
	final static Logger logger = Logger.getLogger(DeviceDBClientManager.class);

	public void loadInitalSetIntoCache() {
		final DBCacheManager dbCache = DBCacheManager.getInstance();
		DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
		Connection konyCentralConnection = DCAConsumerAPIImpl.getConnection();
		try {
			ArrayList<Device> devices = apiImpl
				.getPopularDevices(konyCentralConnection);
			// A null or empty result leaves the cache untouched.
			if (devices != null && !devices.isEmpty()) {
				updateCache(dbCache, devices);
			}

		} catch (KonyDeviceCentralException kdce) {
			// dont propogate the same to Client
			logger.error(kdce.getMessage(), kdce);
		} finally {
			if (konyCentralConnection != null) {
				try {
					konyCentralConnection.close();
				} catch (SQLException ex) {
					logger.error("12002 - Error while closing connection", ex);
				}
			}
		}

	}

	public void loadDevicesIntoCache() {
		final DBCacheManager dbCache = DBCacheManager.getInstance();
		HashMap deviceUAMap = dbCache.getDeviceUAMap();
		// Without a UA map nothing is loaded, but an empty map still reaches the database with a
		// zero-length array.
		if (deviceUAMap != null) {
			DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
			Connection konyCentralConnection = DCAConsumerAPIImpl
				.getConnection();
			Set userAgentSet = deviceUAMap.keySet();
			// The zero-length typed array makes toArray return a String[] sized to the key set, so
			// three cached user agents give three entries.
			String[] userAgentList = (String[]) userAgentSet.toArray(new String[0]);
			try {
				ArrayList<Device> devices = apiImpl.getDevices(
					konyCentralConnection, userAgentList);
				if (devices != null && !devices.isEmpty()) {
					updateCache(dbCache, devices);
				}

			} catch (KonyDeviceCentralException kdce) {
				// dont propogate the same to Client
				logger.error(kdce.getMessage(), kdce);
			} finally {
				if (konyCentralConnection != null) {
					try {
						konyCentralConnection.close();
					} catch (SQLException ex) {
						logger.error("12002 - Error while closing connection",
							ex);
					}
				}
			}

		}
	}

	private void updateCache(final DBCacheManager dbCache,
		final ArrayList<Device> devices) {
		boolean updated = false;
		Device updatedDevice = null;
		for (int i = 0; i < devices.size(); i++) {
			updatedDevice = devices.get(i);
			// Each device is stored under its own deviceid.
			updated = dbCache.putDevice(updatedDevice.deviceid,
				updatedDevice);
			// The user agent is mapped only when putDevice returns true, so a device it reports as
			// not stored keeps any earlier UA mapping.
			if (updated) {
				dbCache.updateDeviceUAMap(updatedDevice.useragent,
					updatedDevice.deviceid);
			}
		}
	}
}
