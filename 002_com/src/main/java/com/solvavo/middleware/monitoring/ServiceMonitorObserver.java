/*
 * Pushes updated monitoring settings from a configuration change onto the runtime configs. The
 * performance-measurement switch and its threshold go to FabricTimerConfig, and environment
 * monitoring goes to FabricMemoryConfig.
 */
package com.solvavo.middleware.monitoring;

import com.wellato.mobilefabric.memory.FabricMemoryConfig;
import com.wellato.mobilefabric.timer.FabricTimerConfig;
import com.solvavo.middleware.config.Observer;

import java.util.Map;

public class ServiceMonitorObserver implements Observer {

    @Override
    public void updateConfiguration(final Map<String, Object> updatedMap) {
        // Each property receives the whole updated map and the setter to call with its value.
        MonitoringProperties.KONY_SERVER_PERF_MEASUREMENT.applyUpdateFromMap(updatedMap, FabricTimerConfig::setEnabled);
        MonitoringProperties.THRESHOLD_FOR_PERF_MEASUREMENT.applyUpdateFromMap(updatedMap,
                FabricTimerConfig::setThresholdInMilliSeconds);
        MonitoringProperties.KONY_SERVER_ENVIRONMENT_MONITORING.applyUpdateFromMap(updatedMap,
                FabricMemoryConfig::setEnabled);
    }

}
