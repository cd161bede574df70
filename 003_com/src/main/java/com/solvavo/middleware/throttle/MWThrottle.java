package com.solvavo.middleware.throttle;

import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class MWThrottle extends AbstractThrottle {

	private Integer designTimeLimit;
	private Integer runtimeLimit;

	public MWThrottle(String throttleName, boolean distributeUniformlyAcrossNodes,
			String exceptionMessageFormat) {
		this(throttleName, distributeUniformlyAcrossNodes, exceptionMessageFormat,
				EnvironmentFactory.getEnvironment());
	}

	protected MWThrottle(String throttleName, boolean distributeUniformlyAcrossNodes,
			String exceptionMessageFormat, Environment environment) {
		super(throttleName, distributeUniformlyAcrossNodes, exceptionMessageFormat, environment);
	}

	/**
	 * Updates the design time limit using the provided property map
	 * 
	 * @param config map containing this throttle's design time limit
	 */
	public void updateDesignTimeLimit(Map<String, String> config) {
		this.designTimeLimit = getLimitFromMap(config);
	}

	/**
	 * Updates the runtime time limit using the provided property map
	 * 
	 * @param config map containing this throttle's runtime time limit
	 */
	public void updateRuntimeLimit(Map<String, String> config) {
		this.runtimeLimit = getLimitFromMap(config);
	}

	@Override
	protected int getLimit(String identifier) {
		return runtimeLimit != null ? runtimeLimit
				: (designTimeLimit != null ? designTimeLimit : -1);
	}

	private Integer getLimitFromMap(Map<String, String> config) {
		String limitStr = config.get(getThrottleName());
		return StringUtils.isBlank(limitStr)
				? null
				: NumberUtils.toInt(limitStr, -1);
	}
}
