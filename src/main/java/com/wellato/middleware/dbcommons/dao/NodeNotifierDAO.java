/*
 * Reads server_timer_notification through BaseDAO.executeQuery, which opens and closes an admin
 * connection on each call. getLastNotificationTimeStamp returns the newest update time.
 * getNotifications returns rows newer than a given time as TimerNotification objects, collected
 * into a TenantNotifications under a key chosen by the caller. Details that are not valid JSON are
 * logged and replaced by an empty object, so one bad row does not fail the batch.
 */
package com.wellato.middleware.dbcommons.dao;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.wellato.middleware.dbcommons.entity.TenantNotifications;
import com.wellato.middleware.dbcommons.entity.TimerNotification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the notifications of server_timer_notification.
 */
public class NodeNotifierDAO extends BaseDAO {

    private static final Logger LOGGER = LogManager.getLogger(NodeNotifierDAO.class);

    private static final String LAST_TIMESTAMP = "select max(updated_date) from server_timer_notification";
    private static final String COLUMNS = "select notification_id, tenant_id, action, notification_details, updated_date"
            + " from server_timer_notification";

    /**
     * Time of the newest notification, or null when there is none.
     */
    public Timestamp getLastNotificationTimeStamp() throws SQLException {
        // max over an empty table still yields one row whose value is NULL, which getTimestamp
        // turns into null. The call also returns null when executeQuery has no database.
        return executeQuery(rs -> rs.next() ? rs.getTimestamp(1) : null, LAST_TIMESTAMP);
    }

    /**
     * Notifications written after the given time (all of them for null), oldest first, grouped by
     * the given function (for example by tenant).
     */
    public TenantNotifications getNotifications(Timestamp after, Function<TimerNotification, String> grouper)
            throws SQLException {
        // The strict > leaves out a row stamped exactly at the given time. notification_id breaks
        // ties between rows with equal update times, so their order stays stable.
        String query = COLUMNS + (after != null ? " where updated_date > ?" : "")
                + " order by updated_date, notification_id";
        Object[] params = after != null ? new Object[] {after} : new Object[0];
        TenantNotifications notifications = executeQuery(rs -> read(rs, after, grouper), query, params);
        // executeQuery returns null without a database, so an empty container carrying the same
        // time is returned instead.
        return notifications != null ? notifications : new TenantNotifications(after);
    }

    private static TenantNotifications read(ResultSet rs, Timestamp after, Function<TimerNotification, String> grouper)
            throws SQLException {
        TenantNotifications notifications = new TenantNotifications(after);
        while (rs.next()) {
            TimerNotification notification = new TimerNotification();
            notification.setId(rs.getLong("notification_id"));
            notification.setTenantId(rs.getString("tenant_id"));
            notification.setAction(rs.getString("action"));
            // The id is read before the details so that a parse error can be logged with it.
            notification.setNotificationDetails(details(rs.getString("notification_details"), notification.getId()));
            notification.setUpdatedDate(rs.getTimestamp("updated_date"));
            // A null key from the grouper is replaced by an empty string before the notification
            // is added.
            notifications.addNotification(StringUtils.defaultString(grouper.apply(notification)), notification);
        }
        return notifications;
    }

    private static JsonObject details(String text, long id) {
        if (StringUtils.isBlank(text)) {
            return new JsonObject();
        }
        try {
            // getAsJsonObject throws IllegalStateException when the text is a JSON array or
            // primitive. Malformed text throws JsonParseException.
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            LOGGER.error("Notification {} has details that are not a JSON object", id, e);
            return new JsonObject();
        }
    }
}
