package com.solvavo.commons.dbrules;

import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.log4j.Logger;

/**
 * Builds IDeviceIdentifierRule handlers from class names held in configuration.
 */
public class DeviceIdentifierRuleFactory {
	public static final Logger logger = Logger.getLogger(DeviceIdentifierRuleFactory.class);

	/**
	 * Get an instance of the configured DeviceIdentifierRule handler
	 * 
	 * @param deviceIdentifierRuleType
	 *            - suffix of the "deviceidentifier." configuration key
	 * @return DeviceIdentifierRule instance (if configured) otherwise null
	 */
	public static IDeviceIdentifierRule getDeviceIdentifierRuleHandler(String deviceIdentifierRuleType) {

		IDeviceIdentifierRule deviceIdentifierRule = null;
		// handler class name is read from the deviceidentifier.<deviceIdentifierRuleType> property
		String deviceIdentifierRuleHandlerKey = "deviceidentifier." + deviceIdentifierRuleType;
		String deviceIdentifierRuleHandlerClass = ConfigUtility.getProperty(deviceIdentifierRuleHandlerKey);
		// check to see if a DeviceIdentifierRule handler has been configured
		if (deviceIdentifierRuleHandlerClass == null || deviceIdentifierRuleHandlerClass.trim().length() == 0){
			return deviceIdentifierRule;
		}

		try {
			// create an instance of the DeviceIdentifierRule handler
			if (deviceIdentifierRuleHandlerClass!= null && deviceIdentifierRuleHandlerClass.trim().length() != 0) {
				// The class needs a public no-argument constructor, and it must implement
				// IDeviceIdentifierRule, or the cast on the next line throws ClassCastException,
				// which is not caught here.
				Class handlerClass = Class.forName(deviceIdentifierRuleHandlerClass);
				deviceIdentifierRule = (IDeviceIdentifierRule) handlerClass.newInstance();
			}
		} catch (ClassNotFoundException cnfe) {
			logger.error("Unable to locate the DeviceIdentifierRule handler.");
		} catch (IllegalAccessException e) {
			logger.error("Unable to instantiate the DeviceIdentifierRule handler.");
		} catch (InstantiationException e) {
			logger.error("Unable to instantiate the DeviceIdentifierRule handler.");
		}
		return deviceIdentifierRule;
	}
}
