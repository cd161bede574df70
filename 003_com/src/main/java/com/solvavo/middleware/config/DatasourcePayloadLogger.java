package com.solvavo.middleware.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A logger for datasource system properties, Dataservice adapters, integration service requests and responses.
 *
 */
public final class DatasourcePayloadLogger {

    private static final Logger LOGGER = LogManager.getLogger(DatasourcePayloadLogger.class);

    /**
     * This method checks whether debug level is enabled for this logger and if it is enabled then provided object will
     * be formatted using formatter and logged it with the logger.
     */
    public static void log(String message, Object... args) {
        if (isEnabled()) {
            // Formatting happens only after the level check, so disabled debug logging skips
            // String.format entirely.
            LOGGER.debug(String.format(message, args));
        }
    }

    /**
     * Check whether debug level is enabled for this logger or not.
     */
    public static boolean isEnabled() {
        // Callers can check this first to avoid building costly arguments.
        return LOGGER.isDebugEnabled();
    }

    private DatasourcePayloadLogger() {
        // Instantiation is disallowed.
    }

}
