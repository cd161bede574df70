/*
 * Keeps one java.util.Timer per named timer task so that tasks can be scheduled and later stopped
 * by name. scheduleTimer names the task, schedules it on a new Timer using the delay and period
 * from the task's TimerProperties, then records both in the shared map that stopTimer reads.
 */
package com.solvavo.middleware.timer;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.log4j.Logger;

public class KonyTimerScheduler {
	private static final Logger LOGGER = Logger
			.getLogger(KonyTimerScheduler.class);
	private final Map<String, KonyTimerBean> timerBeanMap = new HashMap<String, KonyTimerBean>();
	private static KonyTimerScheduler konyTimerScheduler = null;

	private KonyTimerScheduler() {
	}

	public static KonyTimerScheduler getInstance() {
		if (konyTimerScheduler == null) {
			LOGGER.debug("Creating new instance of KonyTimerScheduler.");
			konyTimerScheduler = new KonyTimerScheduler();
		}
		return konyTimerScheduler;
	}

	/**
	 * Method to stop the scheduler task which is scheduled
	 * 
	 * @param timerName
	 *            Name of the timer.
	 */
	public void stopTimer(final String timerName) {
		LOGGER.debug("Stopping timer " + timerName);
		KonyTimerBean timerBean = timerBeanMap.get(timerName);
		if (timerBean != null) {
			if (timerBean.getTimer() != null) {
				// Cancelling the Timer ends its thread, and purge drops cancelled tasks from its
				// queue.
				timerBean.getTimer().cancel();
				timerBean.getTimer().purge();
			}
			if (timerBean.getTimerTask() != null) {
				timerBean.getTimerTask().cancel();
			}
		}
	}

	/**
	 * Method to schedule timer task
	 * 
	 * @param timerName
	 *            Name of the timer.
	 * @param konyBasicTimer
	 *            timer task to schedule
	 */
	public void scheduleTimer(final String timerName, final AbstractKonyTimer konyBasicTimer) {
		Timer timer = new Timer();
		KonyTimerBean timerBean = new KonyTimerBean(timer, konyBasicTimer);
		konyBasicTimer.setTimerTaskName(timerName);
		
		// Delay and period are in milliseconds, and Timer.schedule rejects a period that is not
		// positive or a task that was already scheduled or cancelled.
		timer.schedule(konyBasicTimer, konyBasicTimer.getTimerProperties().getDelay(), konyBasicTimer.getTimerProperties().getTimePeriod());
		
		
		LOGGER.debug("Started the Scheduler " + timerName);
		// Scheduling under an existing name replaces the map entry, so stopTimer then reaches only
		// the newer timer.
		timerBeanMap.put(timerName, timerBean);

	}

	public static Timestamp convertStringToDate(String date)
			throws ParseException {

		// Expects decimal epoch milliseconds, so "1000" gives one second past the epoch.
		// Non-numeric text throws NumberFormatException.
		return new Timestamp(Long.valueOf(date));

	}

	public static String convertDateToString(Timestamp lastReloadedTime) {

		// Adds one millisecond, so a time of 1000 ms yields "1001".
		return String.valueOf(lastReloadedTime.getTime() + 1);

	}
}
