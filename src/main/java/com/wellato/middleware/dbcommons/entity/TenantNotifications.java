package com.wellato.middleware.dbcommons.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Notifications read in one pass, grouped (by tenant), in the order they were written, with the
 * time of the newest.
 */
public class TenantNotifications {

    private final Map<String, List<TimerNotification>> notificationsByGroupId = new LinkedHashMap<>();
    private Timestamp lastNotificationTimeStamp;

    /**
     * @param lastNotificationTimeStamp the time to start from when nothing is added
     */
    public TenantNotifications(Timestamp lastNotificationTimeStamp) {
        this.lastNotificationTimeStamp = lastNotificationTimeStamp;
    }

    public void addNotification(String groupId, TimerNotification notification) {
        notificationsByGroupId.computeIfAbsent(groupId, k -> new ArrayList<TimerNotification>()).add(notification);
        Timestamp updated = notification.getUpdatedDate();
        if (updated != null && (lastNotificationTimeStamp == null || updated.after(lastNotificationTimeStamp))) {
            lastNotificationTimeStamp = updated;
        }
    }

    public Set<String> getGroupIds() {
        return Collections.unmodifiableSet(notificationsByGroupId.keySet());
    }

    public List<TimerNotification> getNotificationsByGroupId(String groupId) {
        List<TimerNotification> notifications = notificationsByGroupId.get(groupId);
        return notifications == null ? Collections.<TimerNotification>emptyList()
                : Collections.unmodifiableList(notifications);
    }

    /**
     * The newest notification time, or the start time when there were none.
     */
    public Timestamp getLastNotificationTimeStamp() {
        return lastNotificationTimeStamp;
    }
}
