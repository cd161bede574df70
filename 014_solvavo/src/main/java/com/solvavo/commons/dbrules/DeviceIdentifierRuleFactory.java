package com.solvavo.commons.dbrules;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class DeviceIdentifierRuleFactory.
 */
public final class DeviceIdentifierRuleFactory {

    /**
     * Gets the device identifier rule handler.
     *
     * @param deviceIdentifierRuleType
     *            the device identifier rule type
     * @return the device identifier rule handler, or null if none is configured
     */
    /*
     * ex: RuleName: CleanedUserAgent
     * Property : deviceidentifier.CleanedUserAgent, whose value is the handler class name
     */
    public static IDeviceIdentifierRule getDeviceIdentifierRuleHandler(
            String deviceIdentifierRuleType) {
        // For rule type "CleanedUserAgent" the key is "deviceidentifier.CleanedUserAgent".
        String deviceIdentifierRuleHandlerKey = "deviceidentifier."
                + deviceIdentifierRuleType;
        String deviceIdentifierRuleHandlerClass = ConfigUtility
                .getProperty(deviceIdentifierRuleHandlerKey);
        // A missing or blank property yields null, so callers must handle a null handler.
        if (StringUtils.isBlank(deviceIdentifierRuleHandlerClass))
            return null;
        else {
            // The configured class must implement IDeviceIdentifierRule, or this cast throws
            // ClassCastException.
            return (IDeviceIdentifierRule) ReflectionUtils
                    .newInstanceQuietly(deviceIdentifierRuleHandlerClass);
        }
    }

    private DeviceIdentifierRuleFactory() {

    }
}
