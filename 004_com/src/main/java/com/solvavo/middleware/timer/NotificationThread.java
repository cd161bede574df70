package com.solvavo.middleware.timer;

import com.wellato.middleware.dbcommons.entity.NodeInfo;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.timer.observers.NotificationObserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.wellato.mobilefabric.temenos.Logger.T;

/**
 * Processes one tenant's notifications in list order, passing each to the observer registered
 * under its action name together with this node's info. Actions with no registered observer are
 * skipped. Each notification has its own catch, so one failure is logged with its id, group and
 * action, and the rest of the list still runs.
 */
public class NotificationThread implements Callable<Void> {

    private static final Logger LOGGER = Logger.getLogger(NotificationThread.class);

    private Map<String, NotificationObserver> notificationProcessorsMap;
    private List<TimerNotification> timerNotifications;
    private NodeInfo nodeInfo;
    private String groupId;

    public NotificationThread(Map<String, NotificationObserver> notificationProcessorsMap,
                              List<TimerNotification> timerNotifications,
                              String groupId,
                              NodeInfo nodeInfo) {
        this.notificationProcessorsMap = notificationProcessorsMap;
        this.timerNotifications = timerNotifications;
        this.nodeInfo = nodeInfo;
        this.groupId = groupId;
    }

    @Override
    public Void call() throws Exception {
        LOGGER.D().debugLog(T, "Notification Thread started for group {}", groupId);
        timerNotifications.forEach(timerNotification -> {
                    try {
                        // The lookup key is the notification's action string, matching the
                        // TimerActions names used when observers are registered.
                        NotificationObserver notificationProcessor = notificationProcessorsMap.get(timerNotification.getAction());
                        if (notificationProcessor != null) {
                            notificationProcessor.process(timerNotification, nodeInfo);
                        }
                    } catch (Throwable e) {
                        LOGGER.E().errorLog(T, "Error occured while processing notification -> id {}, group {}, action {}",
                                timerNotification.getId(),
                                groupId,
                                timerNotification.getAction());
                    }
                }
        );
        LOGGER.D().debugLog(T, "Finished processing group {}", groupId);
        // Void callable, so the future only signals completion.
        return null;
    }
}
