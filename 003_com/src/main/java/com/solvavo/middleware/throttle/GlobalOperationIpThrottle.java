/*
 * Per-IP rate limits for global operations. The check identifier is an operation key, then "/",
 * then the caller address, and the limit comes from that operation's entry in the shared
 * configured map. The constructor passes false, so each node applies the full per-IP figure
 * instead of a share of it.
 */
package com.solvavo.middleware.throttle;

import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GlobalOperationIpThrottle extends AbstractThrottle {

    private final Map<String, GlobalThrottlingInfo> configuredGlobalThrottlingInfo;

    public GlobalOperationIpThrottle(Map<String, GlobalThrottlingInfo> configuredGlobalThrottlingInfo) {
        this(configuredGlobalThrottlingInfo, EnvironmentFactory.getEnvironment());
    }

    protected GlobalOperationIpThrottle(Map<String, GlobalThrottlingInfo> configuredGlobalThrottlingInfo,
            Environment environment) {
        super("rateLimitPerIP", false,
                "Global Rate Limit per IP has been exceeded by the address {0} at {1}. Please contact your administrator for more details.",
                environment);
        this.configuredGlobalThrottlingInfo = configuredGlobalThrottlingInfo;
    }

    @Override
    protected int getLimit(String identifier) {
        // Map keys are upper-case "path:method" strings, so the address is dropped and the rest
        // upper-cased before lookup. An operation with no entry gets -1, which getLimitPerNode
        // returns unchanged.
        String path = getIdentifierWithOutIp(identifier);
        if (!configuredGlobalThrottlingInfo.containsKey(path)) {
            return -1;
        }
        return configuredGlobalThrottlingInfo.get(path).getIpRateLimitPerMinute();
    }

    /**
     * Cuts at the last slash, so "app1/orders:get/<address>" gives "APP1/ORDERS:GET". With an
     * empty address the trailing slash is still cut off, and a string with no slash is only
     * upper-cased.
     */
    static String getIdentifierWithOutIp(String identifier) {
        int lastIdx = identifier.lastIndexOf("/");
        if (lastIdx != -1) {
            return StringUtils.upperCase(identifier.substring(0, lastIdx));
        }
        return StringUtils.upperCase(identifier);
    }
}
