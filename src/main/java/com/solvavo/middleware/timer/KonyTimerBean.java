package com.solvavo.middleware.timer;

import java.util.Timer;

/**
 * A scheduled middleware timer: the java.util.Timer thread and the timer task it runs, kept
 * together so both can be cancelled when the timer is stopped.
 */
public class KonyTimerBean {

    private final Timer timer;
    private final AbstractKonyTimer timerTask;

    public KonyTimerBean(Timer timer, AbstractKonyTimer timerTask) {
        this.timer = timer;
        this.timerTask = timerTask;
    }

    public Timer getTimer() {
        return timer;
    }

    public AbstractKonyTimer getTimerTask() {
        return timerTask;
    }
}
