package com.solvavo.middleware.api;

import com.solvavo.middleware.exceptions.MiddlewareException;

/**
 * Submits usage metrics of custom code to the metering service.
 */
public interface MeteringService {

    /**
     * @param metricId      id of the metric
     * @param metricValue   value to submit
     * @param isIncremental true to add the value to the current one, false to replace it
     * @param isBuffered    true to send it with the next batch instead of at once
     * @return true when the metric was accepted
     */
    boolean submitMetricToMeteringService(String metricId, int metricValue, boolean isIncremental,
            boolean isBuffered) throws MiddlewareException;
}
