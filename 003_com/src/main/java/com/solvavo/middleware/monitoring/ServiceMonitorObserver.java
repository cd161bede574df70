/*
 * Applies configuration updates: it passes the performance-measurement switch and its millisecond
 * threshold from the updated map into the timer configuration, and the environment-monitoring
 * switch into the memory configuration.
 */
package com.solvavo.middleware.monitoring;

import com.wellato.mobilefabric.memory.FabricMemoryConfig;
import com.wellato.mobilefabric.timer.FabricTimerConfig;
import com.solvavo.middleware.config.Observer;

import java.util.Map;

public class ServiceMonitorObserver implements Observer {

    @Override
    public void updateConfiguration(Map<String, Object> updatedMap) {
        MonitoringProperties.ENABLE_PERF_MEASUREMENT.applyUpdateFromMap(updatedMap, FabricTimerConfig::setEnabled);    
        MonitoringProperties.THRESHOLD_FOR_PERF_MEASUREMENT.applyUpdateFromMap(updatedMap, FabricTimerConfig::setThresholdInMilliSeconds);
        MonitoringProperties.ENABLE_ENVIRONMENT_MONITORING.applyUpdateFromMap(updatedMap, FabricMemoryConfig::setEnabled);  
    }

}
