/*
 * Static helpers for the WebSocket event channel: recognising acknowledgement messages, adding
 * optional metadata to events, sending text to a client and building per-user private topic names.
 * handleMiddlewareEventsException sends through notifyRemote, which also records the send time on
 * the session's heartbeat.
 */
package com.solvavo.middleware.api.events.impl;

import com.google.gson.JsonObject;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.exceptions.MiddlewareEventsException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.io.IOException;

import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EventUtils {

    private static final Logger LOGGER = LogManager.getLogger(EventUtils.class);

    private EventUtils() {

    }

    public static boolean isAcknowledgementMessage(JsonObject message) {
        return message.has(EventProperties.ACKNOWLEDGEMENT);
    }

    /**
     * Null values are skipped, so callers can pass optional fields without checking them.
     */
    public static void addInEventDataIfNotNull(final EventData eventData, String key, Object value) {
        if (value != null) {
            LOGGER.debug("Adding key: {} with value: {} to event data.", key, value);
            eventData.addAdditionalMetadata(key, value);
        }
    }

    public static void handleMiddlewareEventsException(Session session, MiddlewareEventsException exception) {
        LOGGER.error("Handling middleware events exception for session {}", session.getId(), exception);
        // Only the two opstatus codes in isNotifyRemoteRequired send the exception message to the
        // client; other exceptions are only logged. A send failure is logged, not thrown.
        try {
            if (isNotifyRemoteRequired(exception)) {
                notifyRemote(session, exception.getMessage());
            }
        } catch (IOException ioe) {
            LOGGER.error("Error sending message to client for session {}", session.getId(), ioe);
        }
    }

    public static void notifyRemote(Session session, String message) throws IOException {
        // For a closed session, the send is skipped and only an error is logged.
        if (session.isOpen()) {
            LOGGER.debug("Notifying remote client for session {} with message {}", session.getId(), message);
            session.getBasicRemote().sendText(message);
            // The send time goes into the heartbeat's last-message timestamp, and only after
            // sendText returned without an exception.
            SessionHeartbeat hearbeat = SchedulerService.getInstance().getHeartbeatForSession(session);
            hearbeat.getLastMessageOnInMillis().set(System.currentTimeMillis());
        } else {
            LOGGER.error("Unable to notify remote as connection is closed for session {}", session.getId());
        }
    }

    public static String createPrivateTopicName(String userId, String clientId, String actualTopicName) {
        // Any blank part (null, empty or whitespace) makes this return null. The parts are joined
        // as user, topic, client, not in parameter order: userId "u1", clientId "c9" and topic
        // "orders" give "u1_orders_c9".
        if (StringUtils.isNoneBlank(userId, clientId, actualTopicName)) {
            return String.join(EventProperties.TOPIC_NAME_SEPARATOR, userId, actualTopicName, clientId);
        }
        return null;
    }

    private static boolean isNotifyRemoteRequired(MiddlewareEventsException exception) {
        return exception.getOpstatusCode() == Opstatus.CLIENT_EVENTS_WEBSOCKET_INCORRECT_REQUEST_PAYLOAD.getCode() ||
                exception.getOpstatusCode() == Opstatus.CLIENT_EVENTS_WEBSOCKET_SESSION_UPDATE_ERROR.getCode();
    }
}
