package com.solvavo.middleware.config;

/**
 * Settings of the trace logs (the device request and response payloads written for tracing).
 * LEVEL is "ON" (everything, at trace level), "MEDIUM" (debug level) or anything else for off;
 * the values are compared case-sensitively, as LoggerUtility.updateTraceLogsLevel does.
 */
public final class TraceLogProperties extends ConfigProperty {

    public static final String LEVEL_ON = "ON";
    public static final String LEVEL_MEDIUM = "MEDIUM";
    public static final String LEVEL_OFF = "OFF";

    public static final TraceLogProperties LEVEL = new TraceLogProperties("TRACE_LOG_LEVEL", String.class, LEVEL_OFF);

    private <T extends Comparable<T>> TraceLogProperties(final String name, final Class<T> type, final T defaultValue) {
        super(name, type, defaultValue);
    }

    /**
     * Returns true when the configured level writes trace logs (ON or MEDIUM).
     */
    public static boolean isTraceLogsEnabled() {
        Object level = LEVEL.getFromConfig();
        return LEVEL_ON.equals(level) || LEVEL_MEDIUM.equals(level);
    }
}
