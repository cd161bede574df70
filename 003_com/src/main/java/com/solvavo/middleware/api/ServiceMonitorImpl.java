/*
 * Times arbitrary callables under a service-category FabricTimer, tagged with the monitor's
 * service id and its fully qualified parent service name. After each run, the elapsed time is
 * mirrored into a backend-request timer derived from the same timer name. A failing callable marks
 * the timer as error, and its exception is rethrown unchanged.
 */
package com.solvavo.middleware.api;

import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceMonitorImpl implements ServiceMonitor {

    private static final String TIMER = "Timer";
    private static final Logger LOGGER = LogManager.getLogger(ServiceMonitorImpl.class);

    private final String serviceId;
    private final MetricsBean metricsBean;

    public ServiceMonitorImpl(String serviceId, MetricsBean metricsBean) {
        this.serviceId = serviceId;
        // A null metricsBean is replaced with an empty MetricsBean, so prepareTimerInfo always has
        // one to pass to getFullyQualifiedParentServiceName.
        this.metricsBean = metricsBean != null ? metricsBean : new MetricsBean();
    }

    public <V> V monitor(String timerName, Callable<V> functionToExecute) throws Exception {
        LOGGER.debug("Executing monitor function with timer name: {}", timerName);
        FabricTimer fabricTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, "",
                prepareTimerInfo(timerName));
        try {
            return functionToExecute.call();
        } catch (Exception e) {
            LOGGER.error("Marking timer as error, execution failed with error: ", e);
            // Only the service timer is marked as error; the backend-request update below records
            // the duration either way.
            fabricTimer.markAsError();
            throw e;
        } finally {
            // Runs on success and on failure alike, so the backend-request timer receives the
            // elapsed time even when the callable threw.
            fabricTimer.close();
            FabricTimer.manualUpdate(FabricTimerCategory.BACKEND_REQUEST,
                    MWMetricsTimer.getTimerName(FabricTimerCategory.BACKEND_REQUEST, timerName), timerName,
                    fabricTimer.getElapsedTimeInMilliseconds());
        }
    }

    private Map<String, String> prepareTimerInfo(String timerName) {
        Map<String, String> additionalTimerInfo = new HashMap<>();
        additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(), serviceId);
        // Version is fixed at "1.0", and verb, type and category are all set to "Timer"; within a
        // monitor, only the operation name changes with timerName.
        additionalTimerInfo.put(MonitoringProperties.SERVICE_VERSION.getName(), "1.0");
        additionalTimerInfo.put(MonitoringProperties.OPERATION_NAME.getName(), timerName);
        additionalTimerInfo.put(MonitoringProperties.VERB.getName(), TIMER);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_TYPE.getName(), TIMER);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), TIMER);
        additionalTimerInfo.put(MonitoringProperties.PARENT_SERVICE_NAME.getName(),
                MonitoringUtils.getFullyQualifiedParentServiceName(metricsBean));
        return additionalTimerInfo;
    }
}
