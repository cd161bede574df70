/*
 * Keeps a process-wide map of scheduled timers by name. scheduleTimer runs an AbstractKonyTimer on
 * its own java.util.Timer with delay and period from configuration and records both under the
 * given name. stopTimer looks up that name and cancels both the Timer and the task.
 */
package com.solvavo.middleware.timer;

import com.solvavo.middleware.common.TimerProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KonyTimerScheduler {

    private static final Logger LOGGER = LogManager.getLogger(KonyTimerScheduler.class);

    private final Map<String, KonyTimerBean> timerBeanMap;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static KonyTimerScheduler konyTimerScheduler;

    private KonyTimerScheduler() {
        timerBeanMap = new HashMap<>();
    }

    public static KonyTimerScheduler getInstance() {
        if (konyTimerScheduler == null) {
            LOGGER.debug("Creating new instance of KonyTimerScheduler.");
            konyTimerScheduler = new KonyTimerScheduler();
        }
        return konyTimerScheduler;
    }

    public void stopTimer(String timerName) {
        LOGGER.debug("Stopping timer {}", timerName);
        // An unknown name finds no bean, and nothing is done.
        KonyTimerBean timerBean = timerBeanMap.get(timerName);
        if (timerBean != null) {
            if (timerBean.getTimer() != null) {
                // cancel drops every task scheduled on this Timer and purge clears cancelled tasks
                // from its queue; the map entry stays in place.
                timerBean.getTimer().cancel();
                timerBean.getTimer().purge();
            }
            if (timerBean.getTimerTask() != null) {
                timerBean.getTimerTask().cancel();
            }
        }
    }

    public void scheduleTimer(final String timerName, final AbstractKonyTimer konyBasicTimer) {
        // Every call creates a new Timer with its own thread; scheduling a name twice overwrites
        // the map entry, so stopTimer reaches only the latest one.
        Timer timer = new Timer();
        KonyTimerBean timerBean = new KonyTimerBean(timer, konyBasicTimer);
        konyBasicTimer.setTimerTaskName(timerName);

        long delay = (Long) TimerProperties.TIMER_DELAY.getFromConfig();
        long timerPeriod = (Long) TimerProperties.TIMER_PERIOD.getFromConfig();

        // Fixed-delay scheduling in milliseconds: with a delay of 60000 and a period of 30000, the
        // first run comes after a minute and later runs about 30 s after the previous one started.
        // A TimerTask can be scheduled only once, so passing the same timer again throws
        // IllegalStateException.
        timer.schedule(konyBasicTimer, delay, timerPeriod);
        LOGGER.debug("Started the Scheduler {}", timerName);
        timerBeanMap.put(timerName, timerBean);

    }
}
