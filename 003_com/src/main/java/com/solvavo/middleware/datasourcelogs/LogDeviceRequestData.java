package com.solvavo.middleware.datasourcelogs;

import com.solvavo.middleware.config.TraceLogProperties;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.MapMessage;

/**
 * Logs device request trace data as a map message when trace logs are enabled.
 */
public final class LogDeviceRequestData {

    private static final Logger LOGGER = LogManager.getLogger(LogDeviceRequestData.class);
    private LogDeviceRequestData() {
    }

    /**
     * Trace-enabled check is repeated here so direct callers also obey the setting.
     */
    public static void log(Map<String, String> mapMessage) {
        if (TraceLogProperties.isTraceLogsEnabled()) {
            LOGGER.debug(new MapMessage(mapMessage));
        }
    }

}
