/*
 * WebSocket endpoint at /ServerEvents/Stream that links client sessions to EventsService. Opening
 * a connection first stores the client id and tenant bean through ClientEventsHelper, then
 * registers the session with the service. Each text message is wrapped, authenticated to add a
 * user id, and passed on. Pong frames and closes go straight to the service. Errors that are
 * MiddlewareEventsException are handed to EventUtils for session-level handling.
 */
package com.solvavo.middleware.api.events;

import com.google.gson.JsonParseException;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.workflow.schedule.timer.job.WorkflowSchedulerService;
import com.solvavo.middleware.api.events.exceptions.MiddlewareEventsException;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.api.events.impl.EventUtils;
import com.solvavo.middleware.api.events.impl.EventsService;
import com.solvavo.middleware.api.events.impl.WebsocketsMessageDataHolder;
import com.solvavo.middleware.exceptions.Opstatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value = "/ServerEvents/Stream")
public class EventsEndpoint {

    private static final Logger LOGGER = Logger.getLogger(EventsEndpoint.class);
    /**
     * Under the default configurator of the Java WebSocket API, each connection gets its own
     * endpoint instance, so these helpers belong to that one connection.
     */
    private final EventsService eventsService = new EventsService(EventController.getInstance());
    private final ClientEventsHelper clientEventsHelper = new ClientEventsHelper();
    private static final String DEFAULT_PONG_MESSAGE = "Kony Server Default PongMessage";

    @OnOpen
    public void onOpen(Session session) throws MiddlewareEventsException {
        LOGGER.D().debugLog(Logger.T, "Events connection opened: {}", session.getId());
        // If session setup fails, the exception stops the open before EventsService sees the
        // session. The container then reports it to onError.
        clientEventsHelper.updateSessionOnOpen(session);
        eventsService.onOpen(session);
        // The returned instance is not kept; only the call itself is needed here.
        WorkflowSchedulerService.getInstance();
    }

    @OnMessage
    public void onMessage(Session session, String messageJson) throws Exception {
        LOGGER.D().debugLog(Logger.T, "Events onMessage - From: {}, Message: {}", session.getId(), messageJson);
        try {
            WebsocketsMessageDataHolder sessionData = new WebsocketsMessageDataHolder(session, messageJson);
            sessionData = clientEventsHelper.authenticateOnMessage(sessionData);
            eventsService.onMessage(sessionData);
        } catch (JsonParseException e) {
            // JSON that can't be parsed is turned into a MiddlewareEventsException with an
            // incorrect-payload status, which reaches onError. Other exceptions propagate
            // unchanged.
            throw new MiddlewareEventsException(Opstatus.CLIENT_EVENTS_WEBSOCKET_INCORRECT_REQUEST_PAYLOAD);
        }
    }

    @OnMessage
    public void onPongMessage(Session session, PongMessage pongMessage) throws IOException {
        String pongedMessage = DEFAULT_PONG_MESSAGE;
        // Only array-backed buffers are decoded, as UTF-8 over the whole backing array. Any other
        // pong is reported with the default text.
        if(pongMessage.getApplicationData().hasArray()) {
            pongedMessage = new String(pongMessage.getApplicationData().array(), StandardCharsets.UTF_8);
        }
        LOGGER.D().debugLog(Logger.T, "Events onMessage - From: {}, Message: {}", session.getId(), pongedMessage);
        eventsService.onPongMessage(session, pongedMessage);
    }

    @OnClose
    public void onClose(Session session) throws IOException {
        LOGGER.D().debugLog(Logger.T, "Events connection closed: {}", session.getId());
        eventsService.onClose(session);
    }

    @OnError
    public void onError(Session session, Throwable throwable) {
        LOGGER.W().warnLog(Logger.T, "Events error occurred for session {}", session.getId());
        LOGGER.W().warnLog(Logger.T, "{}", throwable);
        // Other throwables are only logged as warnings, with no response to the client.
        if (throwable instanceof MiddlewareEventsException) {
            EventUtils.handleMiddlewareEventsException(session, (MiddlewareEventsException) throwable);
        }
    }
}
