package com.solvavo.middleware.timer.observers;

import com.wellato.middleware.dbcommons.entity.NodeInfo;
import com.wellato.middleware.dbcommons.entity.TimerNotification;

/**
 * Handles one kind of timer notification (services published or deleted, assets changed, SSL
 * certificates changed, health checks); the notification timers keep one observer per notification
 * action and hand each notification of that action to it on every node.
 */
public interface NotificationObserver {

    /**
     * Called once when the timer starts, before any notification is processed; nothing to do by
     * default.
     */
    default void initialize() {
    }

    /**
     * Processes the notification on the node described by nodeInfo.
     */
    void process(TimerNotification timerNotification, NodeInfo nodeInfo);
}
