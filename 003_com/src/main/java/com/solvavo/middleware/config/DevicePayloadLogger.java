package com.solvavo.middleware.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A logger for Device/ISV requests and responses.
 *
 */
public final class DevicePayloadLogger {

    private static final Logger LOGGER = LogManager.getLogger(DevicePayloadLogger.class);

    /**
     * This method checks whether debug level is enabled for this logger and if it is enabled then provided object will
     * be formatted using formatter and logged it with the logger.
     */
    public static void log(String message, Object... args) {
        if (isEnabled()) {
            // String.format runs only when debug is enabled; a pattern that does not match the
            // arguments throws here, not when disabled.
            LOGGER.debug(String.format(message, args));
        }
    }

    /**
     * Check whether debug level is enabled for this logger or not.
     */
    public static boolean isEnabled() {
        return LOGGER.isDebugEnabled();
    }

    private DevicePayloadLogger() {
        // Instantiation is disallowed.
    }

}
