/*
 * Total per-operation rate limits, looked up by the upper-cased operation key in the shared
 * configured map. An operation with no entry there gets -1.
 */
package com.solvavo.middleware.throttle;

import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GlobalOperationThrottle extends AbstractThrottle {

	private final Map<String, GlobalThrottlingInfo> configuredGlobalThrottlingInfo;

	public GlobalOperationThrottle(Map<String, GlobalThrottlingInfo> configuredGlobalThrottlingInfo) {
		this(configuredGlobalThrottlingInfo, EnvironmentFactory.getEnvironment());
	}

	protected GlobalOperationThrottle(Map<String, GlobalThrottlingInfo> configuredGlobalThrottlingInfo,
									  Environment environment) {
		// Passing true spreads the configured total over the nodes. 100 per minute on 4 nodes
		// gives 25 per node, and 3 on 4 nodes gives max(1, 0) = 1.
		super("totalRateLimit", true,
				"Global Rate Limit has been exceeded for operation {0} at {1}. Please contact your administrator for more details.",
				environment);
		this.configuredGlobalThrottlingInfo = configuredGlobalThrottlingInfo;
	}

	@Override
	protected int getLimit(String identifier) {
		String path = StringUtils.upperCase(identifier);
		if (!configuredGlobalThrottlingInfo.containsKey(path)) {
			return -1;
		}
		return configuredGlobalThrottlingInfo.get(path).getTotalRateLimitPerMinute();
	}
}
