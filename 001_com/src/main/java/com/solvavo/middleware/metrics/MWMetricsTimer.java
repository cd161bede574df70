package com.solvavo.middleware.metrics;

import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.monitoring.MonitoringUtils;

import org.apache.log4j.Logger;

/**
 * 
 * This utility class is used to ease the handling of Fabric timers for metric calculations.
 *
 */
public class MWMetricsTimer implements AutoCloseable {

	private static final Logger LOGGER = Logger.getLogger(MWMetricsTimer.class);

	private final DataControllerRequest request;

	private final FabricTimer fabricTimer;

	private final String metricsName;

	/**
	 * To start a new Timer for a specific timer category. The parent timer name is taken from the
	 * {@link DataControllerRequest}.
	 * 
	 * @param request DataControllerRequest
	 * @param fabricTimerCategory FabricTimerCategory
	 * @param metricsName metrics name
	 */
	public MWMetricsTimer(final DataControllerRequest request, final FabricTimerCategory fabricTimerCategory,
			final String metricsName) {
		this.request = request;
		this.metricsName = metricsName;
		String parentTimerName = MonitoringUtils.getParentTimerName(request);
		String timerName = getTimerName(fabricTimerCategory, parentTimerName);
		fabricTimer = FabricTimer.startNew(fabricTimerCategory, timerName, parentTimerName);
		LOGGER.debug(
				"Created Fabric Timer name with timer name " + timerName + " and parent " + parentTimerName);
	}

	@Override
	public void close() {
		// stops and closes the Fabric Timer, then records the elapsed time
		fabricTimer.close();
		long elapsedTimeInMilliseconds = fabricTimer.getElapsedTimeInMilliseconds();
		updateServiceTimeToMetricsBean(request, elapsedTimeInMilliseconds, metricsName);
		LOGGER.debug("Updated metrics bean and stopped the Fabric Timer " + fabricTimer.getTimerName());
	}

	/**
	 * Helper method to manually update a Fabric Timer
	 * 
	 * @param request DataControllerRequest
	 * @param fabricTimerCategory FabricTimerCategory
	 * @param metricsName metrics name
	 * @param elapsedTimeInMilliseconds elapsed time for summed up earlier invocation of a sub-component
	 *        processing
	 */
	public static void manualUpdate(final DataControllerRequest request,
			final FabricTimerCategory fabricTimerCategory, final String metricsName,
			final long elapsedTimeInMilliseconds) {
		String parentTimerName = MonitoringUtils.getParentTimerName(request);
		String timerName = getTimerName(fabricTimerCategory, parentTimerName);
		FabricTimer.manualUpdate(fabricTimerCategory, timerName,
				parentTimerName, elapsedTimeInMilliseconds);
		updateServiceTimeToMetricsBean(request, elapsedTimeInMilliseconds, metricsName);
		LOGGER.debug("Updated metrics bean and manually updated the Fabric Timer " + timerName);
	}

	private static void updateServiceTimeToMetricsBean(final DataControllerRequest request,
			final long serviceTime, final String durationType) {
		MetricsBean metricsBean = null;
		synchronized (request) {
			metricsBean = MonitoringUtils.getMetricsBeanFromRequest(request);
		}

		if (metricsBean != null) {
			metricsBean.addDuration(durationType, serviceTime);
		}
	}

	public static String getTimerName(final FabricTimerCategory fabricTimerCategory,
			final String parentTimerName) {
		return parentTimerName + "-" + fabricTimerCategory.name().toLowerCase();
	}

}
