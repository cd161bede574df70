/*
 * Maps a configuration map to one of four strategy instances, chosen by getThrottleType from which
 * rate limit keys are present. The instances are created once in static fields and shared by every
 * caller. A per-address limit counts only when the remote address value is non-blank; otherwise
 * the total limit alone decides.
 */
package com.solvavo.middleware.throttle;

import com.solvavo.middleware.throttle.ThrottleConstants.ThrottleType;
import com.solvavo.middleware.throttle.impl.CompositeThrottleStrategy;
import com.solvavo.middleware.throttle.impl.IPAddressLimitStrategy;
import com.solvavo.middleware.throttle.impl.NoThrottleStrategy;
import com.solvavo.middleware.throttle.impl.RequestLimitStrategy;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Picks the rate limit strategy for a configuration: a per address limit needs the remote address
 * ("REMOTEADDRESS"), a total limit the "totalRateLimit" key; both together give a composite.
 */
public final class ThrottleManagerFactory {

    private static final ThrottleStrategy NO_THROTTLE = new NoThrottleStrategy();
    private static final ThrottleStrategy REQUEST_LIMIT = new RequestLimitStrategy();
    private static final ThrottleStrategy IP_LIMIT = new IPAddressLimitStrategy();
    private static final ThrottleStrategy COMPOSITE;

    static {
        // The composite holds the same REQUEST_LIMIT and IP_LIMIT instances that are also returned
        // on their own.
        CompositeThrottleStrategy composite = new CompositeThrottleStrategy();
        composite.addStrategy(REQUEST_LIMIT);
        composite.addStrategy(IP_LIMIT);
        COMPOSITE = composite;
    }

    public static ThrottleStrategy getThrottleManager(Map<String, String> configParams) {
        switch (getThrottleType(configParams)) {
            case COMPOSITE:
                return COMPOSITE;
            case IP_LIMIT:
                return IP_LIMIT;
            case REQUEST_LIMIT:
                return REQUEST_LIMIT;
            // NONE, and any other type, gives the no-op strategy.
            default:
                return NO_THROTTLE;
        }
    }

    static ThrottleType getThrottleType(Map<String, String> configParams) {
        if (configParams == null) {
            return ThrottleType.NONE;
        }
        // Any non-null value counts as a limit, even an empty one; a missing key and a null value
        // both count as absent.
        boolean hasTotalLimit = configParams.get(ThrottleConstants.TOTAL_RATE_LIMIT) != null;
        boolean hasIpLimit = configParams.get(ThrottleConstants.RATE_LIMIT_PER_IP) != null;
        // Example: total and per-IP keys with a blank address give REQUEST_LIMIT; only the per-IP
        // key with a blank address gives NONE.
        if (StringUtils.isNotBlank(configParams.get(ThrottleConstants.REMOTE_ADDRESS))) {
            if (hasTotalLimit && hasIpLimit) {
                return ThrottleType.COMPOSITE;
            }
            if (hasIpLimit) {
                return ThrottleType.IP_LIMIT;
            }
        }
        return hasTotalLimit ? ThrottleType.REQUEST_LIMIT : ThrottleType.NONE;
    }

    private ThrottleManagerFactory() {
    }
}
