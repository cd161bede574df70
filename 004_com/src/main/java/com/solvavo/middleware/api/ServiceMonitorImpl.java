/*
 * Wraps a caller-supplied Callable in a service timer, then records the measured time a second
 * time under the backend-request category. The timer is tagged with the service id, a fixed
 * version, the timer name and a parent service name resolved from the metrics bean. The
 * constructor fixes the service id and bean. monitor builds the tag map through prepareTimerInfo,
 * runs the callable, and marks the timer as failed if the callable throws. Whether it succeeds or
 * fails, it closes the timer before writing the second record.
 */
package com.solvavo.middleware.api;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class ServiceMonitorImpl implements ServiceMonitor {

    private static final String TIMER = "Timer";

    private static final Logger LOGGER = Logger.getLogger(ServiceMonitorImpl.class);

    private final String serviceId;

    private final MetricsBean metricsBean;

    public ServiceMonitorImpl(String serviceId, MetricsBean metricsBean) {
        this.serviceId = serviceId;
        // A null bean is replaced with a fresh one, so prepareTimerInfo always has a bean to
        // resolve the parent service name from.
        this.metricsBean = metricsBean != null ? metricsBean : new MetricsBean();
    }

    public <V> V monitor(String timerName, Callable<V> functionToExecute)
            throws Exception {

        LOGGER.D().debugLog(Logger.T, "Executing monitor function with timer name: {}", timerName);

        // The timer starts before the callable runs, so its elapsed time covers the whole call,
        // including a call that ends by throwing.
        FabricTimer fabricTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, "",
                prepareTimerInfo(timerName));
        try {
            return functionToExecute.call();
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Marking timer as error, execution failed with error: ");
            LOGGER.E().errorLog(Logger.T, "{}", e);
            // The exception is rethrown unchanged after the timer is marked, so callers see the
            // original failure while the timer holds the error state.
            fabricTimer.markAsError();
            throw e;
        } finally {
            // Closing first stops the timer, so the elapsed milliseconds read just below are
            // final; this backend-request record is written on both success and failure.
            fabricTimer.close();
            FabricTimer.manualUpdate(FabricTimerCategory.BACKEND_REQUEST,
                    MWMetricsTimer.getTimerName(FabricTimerCategory.BACKEND_REQUEST, timerName),
                    timerName, fabricTimer.getElapsedTimeInMilliseconds());
        }
    }

    private Map<String, String> prepareTimerInfo(String timerName) {

        Map<String, String> additionalTimerInfo = new HashMap<>();
        additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(), serviceId);
        // The version is always "1.0" whatever the caller does, and the verb, service type and
        // category on the following lines all carry the same "Timer" constant.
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
