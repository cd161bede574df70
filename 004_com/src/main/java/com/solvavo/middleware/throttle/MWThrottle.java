package com.solvavo.middleware.throttle;

import com.wellato.mobilefabric.throttle.Throttle;
import com.wellato.mobilefabric.throttle.ThrottleException;
import com.wellato.mobilefabric.throttle.Throttles;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.utilities.MaskUtils;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Throttler whose limit is read from configuration maps under its throttle name.
 */
public class MWThrottle {

    private final String throttleName;
    private final boolean distributeUniformlyAcrossNodes;
    private final Throttle<String> throttle;
    private final Environment environment;

    private Integer designTimeLimit;
    private Integer runtimeLimit;

    public MWThrottle(String throttleName, boolean distributeUniformlyAcrossNodes, String exceptionMessageFormat) {
        this(throttleName, distributeUniformlyAcrossNodes, exceptionMessageFormat, EnvironmentFactory.getEnvironment());
    }

    protected MWThrottle(String throttleName, boolean distributeUniformlyAcrossNodes, String exceptionMessageFormat,
                         Environment environment) {
        this.throttleName = throttleName;
        this.distributeUniformlyAcrossNodes = distributeUniformlyAcrossNodes;
        // The limit is supplied as a callback, so changes from updateDesignTimeLimit or
        // updateRuntimeLimit take effect on the next check without rebuilding the throttle.
        this.throttle = Throttles.newVariableLimit(exceptionMessageFormat, this::getLimit);
        this.environment = environment;
    }

    /**
     * Throws a {@link ConnectorException} if the limit is exceeded.
     */
    public void check(String identifier) throws ConnectorException {
        try {
            throttle.check(identifier);
        } catch (ThrottleException se) {
            // The throttle message is masked before being rethrown.
            MaskUtils.maskTrace(se.getMessage(), se);
            // 429: too many requests
            throw new ConnectorException("", MiddlewareException.OPSTATUS_THROTTLED, MiddlewareException.THROTTLE_HTTP_STATUS, se.getMessage());
        }
    }

    /**
     * Updates the design-time limit of this throttle from the given configuration.
     *
     * @param config               Map of updated timer persisted configuration.
     */
    public void updateDesignTimeLimit(Map<String, String> config) {
        designTimeLimit = getLimitFromMap(config);
    }

    /**
     * Updates the runtime limit of this throttle from the given configuration.
     *
     * @param config               Map of updated timer persisted configuration.
     */
    public void updateRuntimeLimit(Map<String, String> config) {
        runtimeLimit = getLimitFromMap(config);
    }

    /**
     * Return the limit to check against.
     * @return the limit value, or -1 if no limit is configured.
     */
    int getLimit(String identifier) {
        // With uniform distribution, the cluster-wide limit is split per node using integer
        // division. For example, a limit of 10 across 3 nodes gives 3 per node, and 2 across 3
        // gives 0.
        int numberOfNodes = distributeUniformlyAcrossNodes ? getNumberOfNodes() : 1;
        int limit = -1;
        // A runtime limit, when present, always overrides the design-time one. A negative
        // value such as -1 (no limit) is returned as is and not divided by the node count.
        if (runtimeLimit != null) {
            limit = runtimeLimit < 0 ? runtimeLimit : (runtimeLimit / numberOfNodes);
        } else if (designTimeLimit != null) {
            limit = designTimeLimit < 0 ? designTimeLimit : (designTimeLimit / numberOfNodes);
        }
        return limit;
    }

    private int getNumberOfNodes() {
        // Without an environment, the instance acts as a single node, so the limit is not divided.
        return environment != null ? environment.getNumberOfNodes() : 1;
    }

    /**
     * Reads the limit for this throttle; null if blank, -1 if not a number.
     *
     * @param config          - Map of updated timer persisted configuration.
     */
    private Integer getLimitFromMap(Map<String, String> config) {
        String limitStr = config.get(throttleName);
        // A blank or missing entry clears the limit (null), which lets a design-time value or "no
        // limit" apply. Non-numeric text becomes -1.
        return StringUtils.isBlank(limitStr) ? null : NumberUtils.toInt(limitStr, -1);
    }
}
