/*
 * Times a middleware operation with a FabricTimer named under the request's parent timer, and adds
 * the elapsed milliseconds to the request's metrics bean under the given metrics name. The
 * constructor sets the diagnostic stage name and starts the timer. close stops the timer, records
 * the time and removes the stage name, so each instance fits one try-with-resources block.
 * manualUpdate records a duration that was already measured, without starting a timer, and builds
 * the same timer name and bean entry.
 */
package com.solvavo.middleware.metrics;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.monitoring.MonitoringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Timer to measure performance metrics for a middleware operation. Every timer
 * is associated with a Fabric Timer Category.
 */

public class MWMetricsTimer implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger(MWMetricsTimer.class);

	private final DataControllerRequest request;
	private final FabricTimer fabricTimer;
	private final String metricsName;

	public MWMetricsTimer(DataControllerRequest request, FabricTimerCategory fabricTimerCategory, String metricsName) {
		// The stage name stays on the diagnostic context until close removes it, so every
		// constructed timer must be closed.
		DiagnosticContext.setStageName(fabricTimerCategory.name());
		this.request = request;
		this.metricsName = metricsName;
		String parentTimerName = MonitoringUtils.getParentTimerName(request);
		String timerName = getTimerName(fabricTimerCategory, parentTimerName);
		// The timer is started last, so the work above is not counted in the measurement.
		fabricTimer = FabricTimer.startNew(fabricTimerCategory, timerName, parentTimerName);
		LOGGER.debug("Created Fabric Timer name with timer name {} and parent {}", timerName, parentTimerName);

	}

	@Override
	public void close() {
		// The timer is stopped before its elapsed time is read, so the value covers the whole span
		// from construction to close.
		fabricTimer.close();
		long elapsedTimeInMilliseconds = fabricTimer.getElapsedTimeInMilliseconds();
		updateServiceTimeToMetricsBean(request, elapsedTimeInMilliseconds, metricsName);
		DiagnosticContext.removeStageName();
		LOGGER.debug("Updated metrics bean and stopped the Fabric Timer {}", fabricTimer.getTimerName());
	}

	public static void manualUpdate(DataControllerRequest request, FabricTimerCategory fabricTimerCategory,
			String metricsName, long elapsedTimeInMilliseconds) {
		String parentTimerName = MonitoringUtils.getParentTimerName(request);
		String timerName = getTimerName(fabricTimerCategory, parentTimerName);
		FabricTimer.manualUpdate(fabricTimerCategory, timerName, parentTimerName, elapsedTimeInMilliseconds);
		updateServiceTimeToMetricsBean(request, elapsedTimeInMilliseconds, metricsName);
		LOGGER.debug("Updated metrics bean and manually updated the Fabric Timer {}", timerName);
	}

	private static void updateServiceTimeToMetricsBean(DataControllerRequest request, long serviceTime,
			String durationType) {
		MetricsBean metricsBean = null;
		// The bean lookup runs while holding the request's monitor. A null bean means nothing is
		// recorded.
		synchronized (request) {
			metricsBean = MonitoringUtils.getMetricsBeanFromRequest(request);
		}
		if (metricsBean != null) {
			// The time is added to the value under durationType, so repeated timings with one name
			// accumulate: 40 ms then 60 ms gives 100.
			metricsBean.incrementParamValue(durationType, serviceTime);
		}
	}

	public static String getTimerName(FabricTimerCategory fabricTimerCategory, String parentTimerName) {
		// For example, parent "child" and a category named ABC give "child-abc".
		return parentTimerName + "-" + fabricTimerCategory.name().toLowerCase();
	}

}
