package com.solvavo.middleware.metrics;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.monitoring.MonitoringUtils;

/**
 * Use this AutoCloseable {@link MWMetricsTimer} class to measure code execution time
 * and pass this measured time to the {@link MetricsBean}.
 * The timer values measured can be used to send messages to a metric endpoint.
 *
 *     <p>Sample usage of MWMetricsTimer is below:</p>
 *     <pre>
 *     try (MWMetricsTimer timer = new MWMetricsTimer(metricsBean, parentTimerName, fabricTimerCategory, metricsName)) {
 *              // the code to be measured
 *     }
 *     </pre>
 * 
 */
public class MWMetricsTimer implements AutoCloseable{

    private static final Logger LOGGER = Logger.getLogger(MWMetricsTimer.class);

    private final MetricsBean metricsBean;
    private final FabricTimer fabricTimer;
    private final String metricsName;

    /**
     * Starts timing at construction, so the measured span runs from here until close(). The timer
     * name is derived from the parent name, so the category and parent given here decide where it
     * appears.
     */
    public MWMetricsTimer(MetricsBean metricsBean, String parentTimerName, FabricTimerCategory fabricTimerCategory, String metricsName){
        this.metricsBean = metricsBean;
        this.metricsName = metricsName;
        String timerName = getTimerName(fabricTimerCategory, parentTimerName);
        this.fabricTimer = FabricTimer.startNew(fabricTimerCategory, timerName, parentTimerName);

        LOGGER.D().debugLog(Logger.T, "Created Fabric Timer name with timer name {} and parent {}", timerName, parentTimerName);
    }

    @Override
    public void close(){
        // Stop the timer before reading it, so the elapsed value covers the whole try block.
        fabricTimer.close();
        long elapsedTimeInMilliseconds = fabricTimer.getElapsedTimeInMilliseconds();

        // With a null metrics bean the time is still measured and logged but not accumulated
        // anywhere.
        updateServiceTimeToMetricsBean(metricsBean, elapsedTimeInMilliseconds, metricsName);

        // Every close clears the stage name in the diagnostic context, whatever stage was set
        // before.
        DiagnosticContext.removeStageName();

        LOGGER.D().debugLog(Logger.T, "Updated metrics bean and stopped the Fabric Timer {}", fabricTimer.getTimerName());
    }

    /**
     * Use this static method to manually create a Fabric Timer with an elapsed duration
     * and update the metrics bean with the values.
     * This method is useful when you want to measure time of an asynchronous operation.
     * This method does not require a try-catch / try-with-resource as it updates all the
     * values in one static method.
     */
    public static void manualUpdate(DataControllerRequest request, FabricTimerCategory fabricTimerCategory, String metricsName, long elapsedTimeInMilliseconds){
        String parentTimerName = MonitoringUtils.getParentTimerName(request);
        String timerName = getTimerName(fabricTimerCategory, parentTimerName);
        FabricTimer.manualUpdate(fabricTimerCategory, timerName, parentTimerName, elapsedTimeInMilliseconds);

        MetricsBean metricsBean = null;
        // The lookup holds the request's monitor, so it runs one at a time with any other code
        // that locks the same request object.
        synchronized(request) {
            metricsBean = MonitoringUtils.getMetricsBeanFromRequest(request);
        }

        updateServiceTimeToMetricsBean(metricsBean, elapsedTimeInMilliseconds, metricsName);

        LOGGER.D().debugLog(Logger.T, "Updated metrics bean and manually updated the Fabric Timer {}", timerName);
    }

    /**
     * Adds serviceTime to the value already held under durationType. A null bean is ignored.
     */
    private static void updateServiceTimeToMetricsBean(MetricsBean metricsBean, long serviceTime, String durationType){
        if (metricsBean != null) {
            metricsBean.incrementParamValue(durationType, serviceTime);
        }
    }

    /**
     * Return a timer name based on the parent timer name.
     * The timer name is of the format - parentTimerName-category
     * This naming convention is useful for finding the parent and the category name just by
     * parsing the timer name string.
     */
    public static String getTimerName(FabricTimerCategory fabricTimerCategory, String parentTimerName){
        // For example, parent "svc" with a category named ABC gives "svc-abc". A null parent gives
        // "null-abc" through string concatenation.
        return parentTimerName + "-" + fabricTimerCategory.name().toLowerCase();
    }

}
