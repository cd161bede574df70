/*
 * Keeps one lazily created registry that maps timer names to the java.util.Timer running each
 * timer task. scheduleTimer gives every task its own Timer thread and runs it repeatedly with the
 * configured delay and period. stopTimer cancels both the Timer and the task, but the name stays
 * in the map until it is scheduled again and overwritten.
 */
package com.solvavo.middleware.timer;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.TimerProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import static com.wellato.mobilefabric.temenos.Logger.T;

public final class KonyTimerScheduler {
    private static final Logger LOGGER = Logger.getLogger(KonyTimerScheduler.class);

    private static KonyTimerScheduler konyTimerScheduler;

    private final Map<String, KonyTimerBean> timerBeanMap;

    private KonyTimerScheduler() {
        timerBeanMap = new HashMap<>();
    }

    public static KonyTimerScheduler getInstance() {
        // Created on the first getInstance call and reused afterwards.
        if (konyTimerScheduler == null) {
            LOGGER.D().debugLog(T, "Creating new instance of KonyTimerScheduler.");
            konyTimerScheduler = new KonyTimerScheduler();
        }
        return konyTimerScheduler;
    }

    public void stopTimer(String timerName) {
        LOGGER.D().debugLog(T, "Stopping timer {}", timerName);
        KonyTimerBean timerBean = timerBeanMap.get(timerName);
        if (timerBean != null) {
            if (timerBean.getTimer() != null) {
                // cancel stops the Timer thread once any running task finishes; purge then drops
                // cancelled tasks from its queue.
                timerBean.getTimer().cancel();
                timerBean.getTimer().purge();
            }
            if (timerBean.getTimerTask() != null) {
                timerBean.getTimerTask().cancel();
            }
        }
    }

    public void scheduleTimer(String timerName, AbstractKonyTimer konyBasicTimer) {
        Timer timer = new Timer();
        KonyTimerBean timerBean = new KonyTimerBean(timer, konyBasicTimer);
        konyBasicTimer.setTimerTaskName(timerName);
        long delay = TimerProperties.TIMER_DELAY.getFromConfig();
        long timerPeriod = TimerProperties.TIMER_PERIOD.getFromConfig();
        // java.util.Timer schedules with fixed delay, each run timed from when the previous one
        // actually ran; it throws IllegalStateException for a task already scheduled or cancelled,
        // so a stopped task object cannot be scheduled again, and the map is then not updated.
        timer.schedule(konyBasicTimer, delay, timerPeriod);
        LOGGER.D().debugLog(T, "Started the Scheduler {}", timerName);
        timerBeanMap.put(timerName, timerBean);
    }
}
