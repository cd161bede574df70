package com.solvavo.devicecentral.client;

import com.solvavo.commons.constants.DeviceIdentifierEnum;
import com.solvavo.commons.exception.KonyDeviceCentralException;
import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.api.apiimpl.DCAConsumerAPIImpl;
import com.solvavo.devicecentral.cache.DBCacheManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * <p>
 * Description: Device Central client APIs
 * </p>
 * 
 */

public class ClientAPI {
	
	/**
	 * One cache instance is shared by every ClientAPI object, so lookups and updates made through
	 * any instance are visible to all others.
	 */
	final static private DBCacheManager dbCacheManager = DBCacheManager
		.getInstance();
	final static private Logger logger = Logger.getLogger(ClientAPI.class);
	/**
	 * The debug flag is read once, when the class loads. Changing the log level later does not
	 * turn the debug messages in this class on or off.
	 */
	final static private boolean isDebug = logger.isDebugEnabled();

	/**
	 * Get a device information corresponding to its Device ID by passing its
	 * Useragent String
	 * 
	 * @param userAgent
	 * @return Device ID corresponding to the DB entry the device, 0 if not found
	 */
	public int getDeviceIdByUserAgent(final String userAgent) {
		// A result of 0 means no device. It stays 0 when the user agent is null, when the database
		// has no match, or when the connection fails.
		int deviceId = 0;
		Integer key = null;
		if (userAgent != null) {

			HashMap deviceUAMap = dbCacheManager.getDeviceUAMap();
			if (isDebug) {
				logger
					.debug(" Checking if Device is already present in the cache ");
			}
			// When the map is absent or empty, every call goes to the database, even for a user
			// agent that has already been seen.
			if (deviceUAMap == null || deviceUAMap.isEmpty()) {
				// use the client's user agent to get the device details
				Device device = getDeviceFromDB(userAgent,
					DeviceIdentifierEnum.USERAGENT);
				if (device != null) {
					deviceId = device.deviceid;
				}
			} else {

				// The lookup uses the trimmed user agent, so only keys stored in trimmed form will
				// match here.
				Object obj = (deviceUAMap.get(userAgent.trim()));

				if (obj != null) {
					// Cached values must be Strings holding a decimal id. Any other type throws
					// ClassCastException, and non-numeric text throws NumberFormatException.
					key = new Integer((String) obj);
					deviceId = key.intValue();
					if (isDebug) {
						logger.debug("Device found in the cache with Device ID"
							+ deviceId);
					}
				} else {
					if (isDebug) {
						logger
							.debug("Device not found in the cache. Retreiving the same for db");
					}
					// Device Information is not found in the cache.
					// may be it could be a new device so try to retrieve from
					// DB and update cache

					// use the client's user agent to get the device details
					Device device = getDeviceFromDB(userAgent,
						DeviceIdentifierEnum.USERAGENT);
					if (device != null) {
						deviceId = device.deviceid;
					}
				}

			}
		}
		return deviceId;
	}

	/**
	 * Get a device information corresponding to its Device ID by passing its
	 * rich client identifier
	 * 
	 * @param clientIdentifier
	 * @return Device ID corresponding to the DB entry the device, 0 if not found
	 */
	public int getDeviceIdByRichClientIdentifier(final String clientIdentifier) {
		int deviceId = 0;
		Integer key = null;
		if (clientIdentifier != null) {

			HashMap deviceIdentifierMap = dbCacheManager
				.getDeviceIdentifierMap();
			// The client identifier map is used here. It is filled only by getDeviceFromDB with
			// RCDEVICEIDENTIFIER, never by the user-agent paths.
			if (deviceIdentifierMap == null || deviceIdentifierMap.isEmpty()) {
				// retreieve the device info from db and update in the cache

				Device device = getDeviceFromDB(clientIdentifier,
					DeviceIdentifierEnum.RCDEVICEIDENTIFIER);
				if (device != null) {
					deviceId = device.deviceid;
				}
			} else {

				// The identifier is trimmed for the lookup, just as user agents are.
				Object obj = deviceIdentifierMap.get(clientIdentifier.trim());

				if (obj != null) {
					key = new Integer((String) obj);
					deviceId = key.intValue();
				} else {
					// Device Information is not found in the cache.
					// may be it could be a new device so try to retrieve from
					// DB and update cache

					// use the client identifier to get the device details
					Device device = getDeviceFromDB(clientIdentifier,
						DeviceIdentifierEnum.RCDEVICEIDENTIFIER);
					if (device != null) {
						deviceId = device.deviceid;
					}
				}
			}
		}

		return deviceId;
	}

	/**
	 * Get a device information corresponding to its Device ID by passing its
	 * Useragent String and the device identifier rule to apply
	 * 
	 * @param userAgent
	 * @param deviceIdentifierRule
	 * @return Device ID corresponding to the DB entry the device, 0 if not found
	 */
	public int getDeviceIdByApplyingUARule(final String userAgent,
		final String deviceIdentifierRule) {
		int deviceId = 0;
		Integer key = null;
		if (userAgent != null) {

			HashMap deviceUAMap = dbCacheManager.getDeviceUAMap();
			if (deviceUAMap == null || deviceUAMap.isEmpty()) {
				// retreieve the device info from db and update in the cache

				Device device = getDeviceFromDBApplyingUARule(userAgent,
					deviceIdentifierRule);
				if (device != null) {
					deviceId = device.deviceid;
				}
			} else {

				Object obj = deviceUAMap.get(userAgent.trim());

				if (obj != null) {
					key = new Integer((String) obj);
					deviceId = key.intValue();

				} else {
					// Device Information is not found in the cache.
					// may be it could be a new device so try to retrieve from
					// DB and update cache

					// use the client's user agent to get the device details
					Device device = getDeviceFromDBApplyingUARule(userAgent,
						deviceIdentifierRule);
					if (device != null) {
						deviceId = device.deviceid;
					}
				}

			}
		}
		return deviceId;
	}

	/**
	 * Get a device information corresponding to its Device ID by passing its
	 * Useragent String and applying all the UA rules
	 * 
	 * @param userAgent
	 * @return Device ID corresponding to the DB entry the device, 0 if not found
	 */
	public int getDeviceIdByApplyingUARules(final String userAgent) {
		int deviceId = 0;
		Integer key = null;
		if (userAgent != null) {

			HashMap deviceUAMap = dbCacheManager.getDeviceUAMap();
			if (deviceUAMap == null || deviceUAMap.isEmpty()) {
				// retreieve the device info from db and update in the cache

				Device device = getDeviceFromDBApplyingUARule(userAgent, null);
				if (device != null) {
					deviceId = device.deviceid;
				}
			} else {

				Object obj = deviceUAMap.get(userAgent.trim());

				if (obj != null) {
					key = new Integer((String) obj);
					deviceId = key.intValue();

				} else {
					// Device Information is not found in the cache.
					// may be it could be a new device so try to retrieve from
					// DB and update cache

					// use the client's user agent to get the device details
					Device device = getDeviceFromDBApplyingUARule(userAgent,
						null);
					if (device != null) {
						deviceId = device.deviceid;
					}
				}

			}
		}
		return deviceId;

	}

	/**
	 * Get a device information corresponding to the Device ID
	 * 
	 * @param deviceid
	 * @return the cached device, or null if not cached
	 */
	public Device getDevice(final int deviceid) {
		// This reads only the cache. A device that has not been cached yet returns null, even if
		// it exists in the database.
		Device device = dbCacheManager.getDevice(deviceid);
		if (device != null) {
			return device;
		} else {
			return null;
		}
	}

	/**
	 * Get all the capabilities of a device and its values for a given device id
	 * 
	 * @param deviceid
	 * @return the capability map, or null if the device is not cached
	 */
	public HashMap getDeviceCapabilities(final int deviceid) {

		Device device = dbCacheManager.getDevice(deviceid);
		if (device != null) {
			return device.capabilityMap;
		} else {
			return null;
		}
	}

	/**
	 * Get the requested capabilities of a device and their values for a given
	 * device id
	 * 
	 * @param deviceid
	 * @param capabilityKeys
	 * @return values of the requested capabilities, or null if the device is
	 *         not cached
	 */
	public HashMap getDeviceCapabilities(final int deviceid,
		final String[] capabilityKeys) {
		HashMap returnCapabilities = null;
		HashMap capabilities = getDeviceCapabilities(deviceid);
		if (capabilities != null) {
			returnCapabilities = new HashMap();
			// capabilityKeys must not be null. Each key is trimmed for both the lookup and the
			// result. A key the device lacks is stored with a null value. Keys that are equal
			// after trimming end up as a single entry.
			for (int i = 0; i < capabilityKeys.length; i++) {
				returnCapabilities.put(capabilityKeys[i].trim(), capabilities
					.get(capabilityKeys[i].trim()));
			}
		}
		return returnCapabilities;
	}

	/**
	 * Get all the devices present in the Device DB
	 * 
	 * @return list of devices, empty if they could not be retrieved
	 */
	public ArrayList getAllDevices() {
		// The list starts empty, so a connection failure or a caught exception returns an empty
		// list rather than null.
		ArrayList deviceList = new ArrayList();
		DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
		Connection konyCentralConnection = DCAConsumerAPIImpl.getConnection();
		try {

			if (konyCentralConnection == null) {
				logger
					.error("Unable to establish connection to the device database");
			} else {
				deviceList = apiImpl.getAllDevices(konyCentralConnection);
			}
		} catch (KonyDeviceCentralException kdce) {
			// dont propogate the same to Client
			logger.error(kdce.getMessage(), kdce);
		} finally {
			// The connection is closed in finally, so it is released even when the query throws.
			if (konyCentralConnection != null) {
				try {
					konyCentralConnection.close();
				} catch (SQLException ex) {
					logger.error("12002 - Error while closing connection", ex);
				}

			}

		}

		return deviceList;

	}

	/**
	 * An empty or null rule means every UA rule is applied. A found device is recorded in the UA
	 * map and cached.
	 */
	private Device getDeviceFromDBApplyingUARule(final String userAgent,
		final String deviceIdentiferRule) {
		int deviceId = 0;
		Device device = null;
		DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
		Connection konyCentralConnection = DCAConsumerAPIImpl.getConnection();
		if (konyCentralConnection == null) {
			logger.error("Unable to establish connection to the device database");
			return device;
		}
		try {
			// apply all the UA rules when no specific rule is given
			if (deviceIdentiferRule == null
				|| deviceIdentiferRule.trim().length() == 0) {
				device = apiImpl.getDeviceByApplyingUARules(
					konyCentralConnection, userAgent);
			} else {
				device = apiImpl.getDeviceByApplyingUARule(
					konyCentralConnection, userAgent, deviceIdentiferRule);
			}
			deviceId = device.deviceid;
			// An id of 0 means the database had no match. In that case nothing is added to the UA
			// map.
			if (deviceId != 0) {
				// update the ua map in the cache
				dbCacheManager.updateDeviceUAMap(userAgent, deviceId);
			}
			// check if the device object is present in the cache

			final Device tempDevice = getDevice(deviceId);
			// A new device is inserted only when none is cached, so a Device object already in the
			// cache is kept and not replaced.
			if ((tempDevice == null)
				&& (deviceId != 0)) {
				// the device is not loaded in the cache, add it
				dbCacheManager.putDevice(deviceId, device);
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

		return device;
	}

	/**
	 * Despite the parameter name, userAgent carries the client identifier when option is
	 * RCDEVICEIDENTIFIER.
	 */
	private Device getDeviceFromDB(final String userAgent,
		final DeviceIdentifierEnum option) {
		int deviceId = 0;
		Device device = null;
		DCAConsumerAPIImpl apiImpl = new DCAConsumerAPIImpl();
		Connection konyCentralConnection = DCAConsumerAPIImpl.getConnection();
		if (konyCentralConnection == null) {
			logger.error("Unable to establish connection to the device database");
			return device;
		}
		try {

			device = apiImpl.getDevice(konyCentralConnection, userAgent, option);
			// check if the device object is retrieved else it may be possible
			// that the device is not in the db , returns 0
			deviceId = device.deviceid;
			// The option decides which map records the match. USERAGENT goes to the UA map, and
			// RCDEVICEIDENTIFIER goes to the identifier map.
			if ((deviceId != 0)
				&& (option == DeviceIdentifierEnum.USERAGENT)) {
				// update the ua map in the cache

				dbCacheManager.updateDeviceUAMap(userAgent, deviceId);
				if (isDebug) {
					logger
						.debug("Device found in the Device DB  Updating the UA Map in Cache ");
				}

			} else if ((deviceId != 0)
				&& (option == DeviceIdentifierEnum.RCDEVICEIDENTIFIER)) {
				dbCacheManager.updateDeviceIdentifierMap(userAgent, deviceId);
				if (isDebug) {
					logger
						.debug("Device found in the Device DB  Updating the UA Map in Cache ");
				}

			}
			// Unlike the UA-rule path, a found device is always put in the cache, whether or not
			// one is already cached.
			if (deviceId != 0) {
				dbCacheManager.putDevice(deviceId, device);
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

		return device;
	}

	/**
	 * Get the Device ID of the device identified by the fallback Useragent
	 * String and map the primary Useragent String to it in the cache
	 * 
	 * @param primaryUserAgent
	 * @param fallBakUA
	 * @return Device ID corresponding to the DB entry of the device, 0 if not
	 *         found
	 */
	public int getDeviceByApplyingFallBackID(final String primaryUserAgent, final String fallBakUA) {
		int deviceId = 0;
		Integer key = null;

		// The fallback user agent is trimmed when the map has entries, so it must not be null on
		// that path.
		HashMap deviceUAMap = dbCacheManager.getDeviceUAMap();
		if (deviceUAMap == null || deviceUAMap.isEmpty()) {
			// use the fallback user agent to get the device details
			Device device = getDeviceFromDB(fallBakUA,
				DeviceIdentifierEnum.USERAGENT);
			if (device != null) {
				deviceId = device.deviceid;
			}
		} else {
			// get the device information corresponding to the fallback useragent
			// from the ua to deviceid map
			Object obj = (deviceUAMap.get(fallBakUA.trim()));

			if (obj != null) {
				key = new Integer((String) obj);
				deviceId = key.intValue();

			} else {
				// Device Information is not found in the cache , may be it
				// could be a new device so try to retrieve from DB and update
				// cache

				// use the fallback user agent to get the device details
				Device device = getDeviceFromDB(fallBakUA,
					DeviceIdentifierEnum.USERAGENT);
				if (device != null) {
					deviceId = device.deviceid;
				}
			}
		}

		// The primary user agent is passed with the id found for the fallback. This happens even
		// when that id is 0.
		dbCacheManager.updateDeviceUAMap(primaryUserAgent, deviceId);

		return deviceId;
	}

	/**
	 * Remove the device from cache , if present
	 * 
	 * @param deviceid
	 */
	public void reloadDevice(final int deviceid) {
		if (isDebug) {
			logger.debug(" Device ID identified for removal is " + deviceid);
		}

		// A device is removed only when it is currently cached. Otherwise the call does nothing. A
		// later lookup reloads it from the database.
		Device device = dbCacheManager.getDevice(deviceid);
		if (device != null) {
			if (isDebug) {
				logger.debug(" Invoking Device Removal from Cache " + deviceid);
			}

			dbCacheManager.removeDeviceFromCache(device);
		}

	}

}
