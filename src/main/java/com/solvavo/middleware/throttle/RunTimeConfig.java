package com.solvavo.middleware.throttle;

/**
 * Rate limits set at run time for an app (for example from the console): the total limit and the
 * limit per remote address, as limit strings such as "100" (per minute), "100H" or "100D".
 */
public class RunTimeConfig {

    private String totalRateLimit;
    private String rateLimitPerIP;

    public RunTimeConfig() {
    }

    public RunTimeConfig(String totalRateLimit, String rateLimitPerIP) {
        this.totalRateLimit = totalRateLimit;
        this.rateLimitPerIP = rateLimitPerIP;
    }

    public String getTotalRateLimit() {
        return totalRateLimit;
    }

    public void setTotalRateLimit(String totalRateLimit) {
        this.totalRateLimit = totalRateLimit;
    }

    public String getRateLimitPerIP() {
        return rateLimitPerIP;
    }

    public void setRateLimitPerIP(String rateLimitPerIP) {
        this.rateLimitPerIP = rateLimitPerIP;
    }
}
