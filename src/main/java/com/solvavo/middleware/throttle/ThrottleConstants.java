package com.solvavo.middleware.throttle;

/**
 * Names used by the rate limit strategies.
 */
public final class ThrottleConstants {

    public static final String TOTAL_RATE_LIMIT = "totalRateLimit";
    public static final String RATE_LIMIT_PER_IP = "rateLimitPerIP";
    public static final String REMOTE_ADDRESS = "REMOTEADDRESS";

    /**
     * The configuration keys that carry a rate limit.
     */
    public static final String[] THROTTLE_KEYS = {TOTAL_RATE_LIMIT, RATE_LIMIT_PER_IP};

    /**
     * Which limits apply; also the keys under which the windows are kept.
     */
    public enum ThrottleType {
        REQUEST_LIMIT, IP_LIMIT, COMPOSITE, NONE
    }

    /**
     * Length of a rate limit window: a limit such as "100" is per minute, "100H" per hour and
     * "100D" per day.
     */
    public enum TimeUnit {
        MINUTE, HOUR, DAY
    }

    /**
     * Start or end of a window.
     */
    public enum TimeRange {
        START, END
    }

    private ThrottleConstants() {
    }
}
