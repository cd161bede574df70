package com.solvavo.middleware.throttle;

import com.wellato.mobilefabric.throttle.Throttle;
import com.wellato.mobilefabric.throttle.ThrottleException;
import com.wellato.mobilefabric.throttle.Throttles;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

public abstract class AbstractThrottle {

	private final String throttleName;
	private final boolean distributeUniformlyAcrossNodes;
	private final Throttle<String> throttle;
	private final Environment environment;

	/**
	 * Constructor
	 * 
	 * @param throttleName                 throttle name
	 * @param distributeUniformlyAcrossNodes enable distributing throttle limit evenly
	 *                                       across nodes
	 * @param exceptionMessageFormat       format of the exception message for this
	 *                                       throttle
	 * @param environment                  environment providing the number of nodes
	 */
	public AbstractThrottle(String throttleName, boolean distributeUniformlyAcrossNodes,
			String exceptionMessageFormat, Environment environment) {
		this.throttleName = throttleName;
		this.distributeUniformlyAcrossNodes = distributeUniformlyAcrossNodes;
		throttle = Throttles.newVariableLimit(exceptionMessageFormat, this::getLimitPerNode);
		this.environment = environment;
	}

	/**
	 * checks the throttle threshold against the given identifier
	 * 
	 * @param identifier throttle identifier
	 * @throws ConnectorException if the throttle threshold is exceeded
	 */
	public void check(String identifier) throws ConnectorException {
		try {
			throttle.check(identifier);
		} catch (ThrottleException te) {
			// 429: Too Many Requests
			throw new ConnectorException("Throttle", te, MiddlewareException.THROTTLE_HTTP_STATUS, Opstatus.MW_THROTTLED,
					new Object[] { te.getMessage() });
		}
	}

	protected abstract int getLimit(String identifier);

	protected String getThrottleName() {
		return throttleName;
	}

	protected int getLimitPerNode(String identifier) {
		int limit = getLimit(identifier);
		return distributeUniformlyAcrossNodes && limit != -1 && limit != 0
				? Math.max(1, limit / getNumberOfNodes())
				: limit;
	}

	private int getNumberOfNodes() {
		return null != environment ? environment.getNumberOfNodes()
				: (int) ServerProperties.NUMBER_OF_NODES.getDefaultValue();
	}
}
