package com.solvavo.middleware.api;

import java.util.concurrent.Callable;

/**
 * Abstraction for providing custom monitoring of service execution.
 * 
 * <p>
 * Custom implementation of {@link ServiceMonitor} can be
 * proxy object that can monitor service execution, time spent, memory used, etc.,
 * using monitoring tools like { zabbix, nagios, appdynamics,
 * dynatrace}.
 *
 */

public interface ServiceMonitor {
    /**
     * Used by Fabric core to emit monitored value
     * 
     * @param metricGroup
     *            unique identifier of service request
     * @param task
     *            lambda expression for service call
     * @return response of service invocation
     * @throws Exception
     *             if service invocation fails
     */
    public <V> V monitor(String metricGroup, Callable<V> task) throws Exception;
}
