/*
 * Immutable record of one configured operation limit, holding a total and a per-IP per-minute
 * figure and building the upper-case key both global throttles look up.
 */
package com.solvavo.middleware.throttle;

import org.apache.commons.lang3.StringUtils;

public class GlobalThrottlingInfo {

    private final String resourcePath;
    private final String httpMethod;
    private final int totalRateLimitPerMinute;
    private final int ipRateLimitPerMinute;

    protected GlobalThrottlingInfo(String resourcePath, String httpMethod, int totalRateLimitPerMinute,
        int ipRateLimitPerMinute) {
        this.resourcePath = resourcePath;
        this.httpMethod = httpMethod;
        this.totalRateLimitPerMinute = totalRateLimitPerMinute;
        this.ipRateLimitPerMinute = ipRateLimitPerMinute;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public int getTotalRateLimitPerMinute() {
        return totalRateLimitPerMinute;
    }

    public int getIpRateLimitPerMinute() {
        return ipRateLimitPerMinute;
    }

    /**
     * With resourcePath "app1/orders" and httpMethod "get" this gives "APP1/ORDERS:GET". It
     * matches ThrottleUtil's identifier only when resourcePath has the form appId/objectId or
     * appId/serviceId.
     */
    public String getCompletePathInUpperCase() {
        return StringUtils.upperCase(resourcePath + ThrottleUtil.HTTP_METHOD_SEPARATOR + httpMethod);
    }

}
