/*
 * Rate-limits incoming requests and turns throttle settings into usable values. checkThrottled
 * runs four checks in order: the application's per-IP and total throttles, then the global
 * per-operation per-IP and per-operation total throttles. The first limit that is exceeded throws
 * ConnectorException and skips the later checks. Both global throttles read one shared map of
 * settings, which updateGlobalThrottlingInfo replaces. The other helpers gather the two rate-limit
 * properties from several config shapes, parse limit strings such as "120H" into a count and time
 * unit, and format timestamps.
 */
package com.solvavo.middleware.throttle;

import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.throttle.ThrottleConstants.TimeUnit;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.apache.commons.lang.math.NumberUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public final class ThrottleUtil {

    public static final String TOTAL_RATE_LIMIT = "totalRateLimit";
    public static final String RATE_LIMIT_PER_IP = "rateLimitPerIP";
    static final String PATH_SEPARATOR = "/";
    static final String HTTP_METHOD_SEPARATOR = ":";
    private static final String DEFAULT_HTTP_METHOD_FOR_INTEGRATION = "POST";

    /**
     * Both global throttles hold this same map instance, so updateGlobalThrottlingInfo changes
     * their settings without rebuilding them.
     */
    private static final Map<String, GlobalThrottlingInfo> CONFIGURED_GLOBAL_THROTTLING_INFO = new ConcurrentHashMap<>();
    private static final GlobalOperationIpThrottle GLOBAL_IP_THROTTLE = new GlobalOperationIpThrottle(CONFIGURED_GLOBAL_THROTTLING_INFO);
    private static final GlobalOperationThrottle GLOBAL_TOTAL_LIMIT_THROTTLE = new GlobalOperationThrottle(CONFIGURED_GLOBAL_THROTTLING_INFO);

    public static void checkThrottled(ServiceMetadata serviceMeta, DataControllerRequest request)
            throws ConnectorException {
        ApplicationMetadata appMetadata = serviceMeta.getAppMetadata();

        // A null address becomes "", so every request without an address shares one per-IP bucket.
        String remoteAddress = getRemoteAddress(request);
        appMetadata.getIpLimitThrottle().check(remoteAddress);
        appMetadata.getTotalLimitThrottle().check(serviceMeta.getAppId());

        String operationIdentifier = getIdentifier(serviceMeta);
        // The global per-IP key adds the address to the operation key, for example "a1/o1:get/"
        // followed by the address.
        GLOBAL_IP_THROTTLE.check(operationIdentifier + PATH_SEPARATOR + remoteAddress);
        GLOBAL_TOTAL_LIMIT_THROTTLE.check(operationIdentifier);
    }

    /**
     * Gets use-case specific throttling properties from RunTimeConfig
     * 
     * @param runTimeConfig
     * @return a map containing both properties, with blank values stored as empty strings
     */
    public static Map<String, String> getMapFromConfig(RunTimeConfig runTimeConfig) {
        // Both keys are always present; a null or blank value is stored as "".
        Map<String, String> map = new HashMap<>();
        writeProperty(map, TOTAL_RATE_LIMIT, runTimeConfig.getTotalRateLimit());
        writeProperty(map, RATE_LIMIT_PER_IP, runTimeConfig.getRateLimitPerIP());
        return map;
    }

    /**
     * Gets use-case specific throttling properties from a list of configuration
     * parameters. A configuration parameter is put in the map if the names are
     * "rateLimitPerIP" or "totalRateLimit" (case-insensitive).
     * 
     * @param configParams
     * @return a map containing the throttling properties that were found
     */
    public static Map<String, String> getMapFromConfig(List<ConfigParam> configParams) {
        Map<String, String> map = new HashMap<>();
        // Names are matched ignoring case but stored under the constant spelling. If a name
        // appears twice, the later value wins, and null values are kept as they are.
        for (ConfigParam cp : configParams) {
            if (RATE_LIMIT_PER_IP.equalsIgnoreCase(cp.getName())) {
                map.put(RATE_LIMIT_PER_IP, cp.getValue());
            } else if (TOTAL_RATE_LIMIT.equalsIgnoreCase(cp.getName())) {
                map.put(TOTAL_RATE_LIMIT, cp.getValue());
            }
        }
        return map;
    }

    /**
     * Gets use-case specific throttling properties from a configuration map
     * 
     * @param configMap
     * @return a map containing the throttling properties that were found
     */
    public static Map<String, String> getMapFromConfig(Map<String, String> configMap) {
        Map<String, String> map = new HashMap<>();
        // A null map gives an empty result instead of an exception.
        if (configMap != null) {
            for (Map.Entry<String, String> entry : configMap.entrySet()) {
                if (RATE_LIMIT_PER_IP.equalsIgnoreCase(entry.getKey())) {
                    map.put(RATE_LIMIT_PER_IP, entry.getValue());
                } else if (TOTAL_RATE_LIMIT.equalsIgnoreCase(entry.getKey())) {
                    map.put(TOTAL_RATE_LIMIT, entry.getValue());
                }
            }
        }
        return map;
    }

    static void updateGlobalThrottlingInfo(Map<String, GlobalThrottlingInfo> globalThrottlingInfoMap) {
        // Between clear and putAll, readers of the shared map can see it empty or only partly
        // filled.
        CONFIGURED_GLOBAL_THROTTLING_INFO.clear();
        CONFIGURED_GLOBAL_THROTTLING_INFO.putAll(globalThrottlingInfoMap);
    }

    static Map<String, GlobalThrottlingInfo> getConfiguredGlobalThrottlingInfo() {
        // The view is live, so it shows later updates, and callers cannot change it.
        return Collections.unmodifiableMap(CONFIGURED_GLOBAL_THROTTLING_INFO);
    }

    static String getRemoteAddress(DataControllerRequest request) {
        String ipAddress = request.getRemoteAddr();
        if (ipAddress == null) {
            ipAddress = "";
        }
        return ipAddress;
    }

    private static void writeProperty(Map<String, String> map, String propertyName, String propertyValue) {
        if (StringUtils.isBlank(propertyValue)) {
            propertyValue = "";
        }
        map.put(propertyName, propertyValue);
    }

    private static String getIdentifier(ServiceMetadata serviceMeta) {
        String objectId = serviceMeta.getObjectId();
        // Object services use the object id and operation id, for example "a1/o1:get". Other
        // services use the service id with "POST", for example "a1/s1:POST".
        if (StringUtils.isNotBlank(objectId)) {
            return serviceMeta.getAppId() + PATH_SEPARATOR + objectId + HTTP_METHOD_SEPARATOR
                    + serviceMeta.getOperationId();
        } else {
            return serviceMeta.getAppId() + PATH_SEPARATOR + serviceMeta.getService().getId() + HTTP_METHOD_SEPARATOR
                    + DEFAULT_HTTP_METHOD_FOR_INTEGRATION;
        }
    }

    private ThrottleUtil() {
    }

	public static ThrottleDetails createThrottleDetails(String throttleLimit, boolean isMultipleNodes) {
		TimeUnit timeFormat = ThrottleUtil.getTimeUnit(throttleLimit);
		int requestLimit = ThrottleUtil.extractRequestLimit(throttleLimit);
		// This uses integer division with no lower bound: "120H" on 2 nodes gives 60 per hour, but
		// "1" on 2 nodes gives 0.
		requestLimit = (isMultipleNodes?requestLimit/getNumberOfNodes():requestLimit);
		return new ThrottleDetails(requestLimit, timeFormat);
	}

	/**
	 * Extracts the time unit from the suffix of the supplied limit string.
	 */
	public static TimeUnit getTimeUnit(String str) {
		// MINUTE is used when there is no suffix or an unknown one. The suffix check is
		// case-sensitive, so "100h" means per minute.
		TimeUnit timeFormat = TimeUnit.MINUTE;
		if (StringUtils.isNotBlank(str)) {
			if (str.endsWith(HOUR)) {
				timeFormat = TimeUnit.HOUR;
			} else if (str.endsWith(DAY)) {
				timeFormat = TimeUnit.DAY;
			}
		}
		return timeFormat;
	}

	public static int extractRequestLimit(String str) {
		// strip off non numeric.
		str = str.replaceAll("\\D+", "");
		if (NumberUtils.isNumber(str))
			return Integer.parseInt(str);
		return NumberUtils.INTEGER_ZERO;
	}

	public static int getNumberOfNodes() {
		// With no environment, one node is assumed, so limits are not divided.
		return (EnvironmentFactory.getEnvironment()!=null)?EnvironmentFactory.getEnvironment().getNumberOfNodes():1;
	}

	public static String getDateString(long millseconds) {
		return DateTimeInstance().format(new Date(millseconds));
	}

	/**
	 * Get SimpleDateFormat instance of same thread.
	 */
	private static SimpleDateFormat DateTimeInstance() {
		// SimpleDateFormat is not thread-safe, so each thread creates and keeps its own instance
		// on first use.
		SimpleDateFormat df = ThreadDateTime.get();
		if (df == null) {
			df = new SimpleDateFormat(DATETIME_FORMAT);
			ThreadDateTime.set(df);
		}
		return df;
	}

	private static ThreadLocal<SimpleDateFormat> ThreadDateTime = new ThreadLocal<>();;

	private static String DATETIME_FORMAT = "dd/MM/yy HH:mm";

	private static final String HOUR = "H";

	private static final String DAY = "D";

	public static void setThrottlePropertyFromAppMeta(Map<String, String> configParams, ApplicationMetadata appMetadata, String throttleProperty) {
		// Only a non-blank value from the application config is copied; otherwise any existing
		// entry in configParams stays unchanged.
		String totalLimitRuntime = appMetadata.getAppConfig().get(throttleProperty);
		if(StringUtils.isNotBlank(totalLimitRuntime))
			configParams .put(throttleProperty, totalLimitRuntime);
	}
}
