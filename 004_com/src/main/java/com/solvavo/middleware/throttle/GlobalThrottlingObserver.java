/*
 * Turns a JSON array of per-operation throttling entries into a map and hands it to
 * ThrottleUtil.updateGlobalThrottlingInfo. Both entry points share one parsing path:
 * loadGlobalThrottleProperties reads the stored configuration, and updateConfiguration reacts to
 * configuration changes. Each array element becomes one GlobalThrottlingInfo, keyed by its
 * upper-cased complete path.
 */
package com.solvavo.middleware.throttle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.config.Observer;
import com.solvavo.middleware.utilities.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GlobalThrottlingObserver implements Observer {
    private static final Logger LOGGER = Logger.getLogger(GlobalThrottlingObserver.class);

    private static final String RESOURCE_PATH = "resourcePath";
    private static final String HTTP_METHOD = "httpMethod";
    private static final String TOTAL_RATE_LIMIT_PER_MINUTE = "totalRateLimitPerMinute";
    private static final String IP_RATE_LIMIT_PER_MINUTE = "ipRateLimitPerMinute";

    @Override
    public void updateConfiguration(Map<String, Object> updatedMap) {
        // Updates that do not carry the global throttling key leave the current throttling map
        // untouched.
        if (!hasGlobalThrottlingChange(updatedMap)) {
            return;
        }

        // The cast sits outside the parser's try block, so a non-String value throws
        // ClassCastException to the caller.
        String throttlingConfig = (String) updatedMap
                .get(GlobalThrottlingProperties.GLOBAL_OPERATION_THROTTLING_INFO.getName());

        ThrottleUtil.updateGlobalThrottlingInfo(getOperationThrottlingConfig(throttlingConfig));
    }

    public static void loadGlobalThrottleProperties() {
        String config = GlobalThrottlingProperties.GLOBAL_OPERATION_THROTTLING_INFO.getFromConfig();
        ThrottleUtil.updateGlobalThrottlingInfo(getOperationThrottlingConfig(config));
    }

    /**
     * A blank config, or one that throws while parsing, still yields a map. The map is empty, or
     * holds the entries read before the failure, and it replaces the previous map.
     */
    private static Map<String, GlobalThrottlingInfo> getOperationThrottlingConfig(String throttlingConfig) {
        LOGGER.D().debugLog(Logger.T, "Global Throttling Config JSON : {}", throttlingConfig);
        Map<String, GlobalThrottlingInfo> operationThrottlingMap = new HashMap<>();
        if (StringUtils.isNotBlank(throttlingConfig)) {
            try {
                JsonArray throttlingArray = JsonUtil.jsonToArray(throttlingConfig);

                for (int i = 0; i < throttlingArray.size(); i++) {
                    GlobalThrottlingInfo info = getGlobalThrottlingInfo(throttlingArray.get(i).getAsJsonObject());
                    // Entries whose upper-cased paths match overwrite each other, so the last one
                    // in the array wins.
                    operationThrottlingMap.put(info.getCompletePathInUpperCase(), info);
                }
            } catch (Exception ex) {
                LOGGER.E().errorLog(Logger.T,
                        "Error occurred while reading Global Throttling Operation Configuration: {}", throttlingConfig, ex);
            }
        }

        return operationThrottlingMap;
    }

    private static GlobalThrottlingInfo getGlobalThrottlingInfo(JsonObject jsonObject) {
        String resourcePath = jsonObject.get(RESOURCE_PATH).getAsString();
        String httpMethod = jsonObject.get(HTTP_METHOD).getAsString();
        // Both limits are optional and fall back to -1 when read through JsonUtil.optAsInt. Only
        // resourcePath and httpMethod must be present.
        int totalRateLimitPerMinute = JsonUtil.optAsInt(jsonObject, TOTAL_RATE_LIMIT_PER_MINUTE, -1);
        int ipRateLimitPerMinute = JsonUtil.optAsInt(jsonObject, IP_RATE_LIMIT_PER_MINUTE, -1);

        return new GlobalThrottlingInfo(resourcePath, httpMethod, totalRateLimitPerMinute, ipRateLimitPerMinute);
    }

    private static boolean hasGlobalThrottlingChange(Map<String, Object> updatedMap) {
        return updatedMap.containsKey(GlobalThrottlingProperties.GLOBAL_OPERATION_THROTTLING_INFO.getName());
    }
}
