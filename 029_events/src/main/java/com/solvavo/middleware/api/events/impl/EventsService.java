/*
 * Handles the lifecycle of WebSocket sessions that receive events. Opening a session registers a
 * per-session heartbeat with the shared SchedulerService instance, incoming JSON messages are
 * routed to acknowledgement, subscribe and unsubscribe handling, and closing drops every
 * subscription and removes the heartbeat. The heartbeat is the state shared between calls: it
 * carries the liveness timestamps and retry count, and holds the inner subscriber, which is
 * created on the first subscribe request. Requested topic names are mapped to per-user, per-client
 * private names through EventUtils. The subscriber registers those names with the event manager
 * and, on delivery, rewrites workflow events back to the name the client asked for. Each
 * subscribe, unsubscribe or publish request answers the client with at most one JSON status built
 * from lists of succeeded and failed topics.
 */
package com.solvavo.middleware.api.events.impl;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.WorkflowEventData;
import com.solvavo.middleware.api.events.WorkflowEventsService;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.WorkflowServiceException;
import com.solvavo.middleware.service.registry.ServiceRegistry;
import com.solvavo.middleware.utilities.FabricRuntimeExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service which handles the WebSocket events.
 */
public class EventsService {

    private static final Logger LOGGER = LogManager.getLogger(EventsService.class);
    /**
     * Supplies the event notifier used by processEvents and the event manager used by the inner
     * subscriber to register and drop topics.
     */
    private final EventController eventController;

    public EventsService(EventController eventController) {

        this.eventController = eventController;
    }

    /**
     * Websocket connection endpoint.
     *
     * @param session
     */
    public void onOpen(Session session) {

        // A fresh heartbeat with no subscriber is stored for the session here, so later lookups
        // through getHeartbeatForSession find it; the subscriber is attached only by the first
        // subscribe request.
        registerSession(session);
    }

    /**
     * Accepts the messages from client.
     *
     * @param sessionData
     */    
    public void onMessage(WebsocketsMessageDataHolder sessionData) {

        Session session = sessionData.getSession();
        JsonObject message = sessionData.getMessage();

        LOGGER.debug("Inside onMessage for session {} with message: {}", session.getId(), message);
        try {
            // Acknowledgements are handled first and return early, so a message recognised as an
            // acknowledgement never reaches subscribe or unsubscribe handling and gets no status
            // response.
            if (EventUtils.isAcknowledgementMessage(message)) {
                processAcknowledgementMessage(sessionData);
                return;
            }
            if (sessionData.isAuthorized()) {
                // Any authorized message counts as a sign of life: it refreshes the last-pong time
                // and resets the retry count, just as a real pong does.
                updateSessionHeartbeatRetryAndLastPong(session);
                // Subscribe runs before unsubscribe, so a message that both subscribes and
                // unsubscribes the same topic leaves it unsubscribed; each step sends its own
                // response, if any.
                processSubscribe(sessionData);
                processUnsubscribe(sessionData);
            } else {
                LOGGER.info("Unauthorized websocket connection");
                sendUnauthorizedMessage(session);
            }
        } catch (Exception e) {
            LOGGER.error("Error occurred in onMessage for events for session {}.", session.getId(), e);
            // Any exception escaping the handlers, including IOException from sending a status,
            // ends in this generic error reply; a failure while sending the reply is only logged.
            try {
                sendErrorMessage(session);
            } catch (IOException ioe) {
                LOGGER.error("Exception occurred while sending error response to client.", ioe);
            }
        }
    }

    /**
     * Processes the Ponged messages received from the client.
     *
     * @param session
     * @param pongedMessage
     */
    public void onPongMessage(Session session, String pongedMessage) {

        LOGGER.debug("Ponged Message for session {} is {}", session.getId(), pongedMessage);
        // A pong carries no payload that is used; it only refreshes the heartbeat's liveness data.
        updateSessionHeartbeatRetryAndLastPong(session);
    }

    /**
     * Triggered as soon as session gets closed on user side.
     *
     * @param session
     */
    public void onClose(Session session) {

        LOGGER.debug("Inside onClose method for session {}", session.getId());
        // The subscriber is null when the session never subscribed, in which case only the
        // heartbeat removal below applies.
        SessionEventSubscriber eventSubscriber = getSubscriberForSession(session);
        if (eventSubscriber != null) {
            eventSubscriber.unsubscribeAll();    
        }        
        // The subscriptions are dropped first, while the heartbeat that holds the subscriber can
        // still be reached through the scheduler.
        deregisterSession(session);
    }

    /**
     * Deregisters the session from event system.
     *
     * @param session
     */
    public static void deregisterSession(Session session) {

        LOGGER.info("Deregistering session {}", session.getId());
        // Static so it can be called without an instance; removing the heartbeat also drops the
        // reference to the session's subscriber.
        SchedulerService.getInstance().removeSessionHeartbeat(session);
    }

    /**
     * Accepts the event from client and processes it.
     *
     * @param session
     * @param message
     *
     * @throws IOException
     */
    public void processEvents(Session session,JsonObject message) throws IOException {

        // Each event's topic goes into exactly one of these lists, and the lists decide which
        // status is sent at the end; if there is no "events" key, both stay empty and no response
        // is sent.
        List<String> successTopics = new ArrayList<>();
        List<String> failedTopics = new ArrayList<>();
        // Holds the topic of the last event parsed, so the outer catch reports that topic, or null
        // if no event was parsed before the failure.
        String topicName = null;

        if (message.has("events")) {
            LOGGER.debug("Message has events key.");
            try {
                // getAsJsonArray or getAsJsonObject throwing because of a wrong JSON shape aborts
                // the rest of the loop, and the outer catch records it; events published before
                // that point stay in successTopics.
                JsonArray events = message.get("events").getAsJsonArray();
                for (int i = 0; i < events.size(); i++) {
                    // Gson copies the JSON fields onto a new EventData, so the topic comes from
                    // the event's own payload.
                    EventData eventData = toEventData(events.get(i).getAsJsonObject());
                    topicName = eventData.getTopic();
                    try {
                        // A failure to notify affects only this event; the loop continues with the
                        // next one.
                        eventController.getEventNotifier().notify(eventData);
                        successTopics.add(topicName);
                    } catch (Exception e) {
                        LOGGER.error(
                            "Error occurred while publishing the events for topic {} in session {}.", 
                            topicName, session.getId(), e
                        );
                        failedTopics.add(topicName);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error occurred while publishing the events for session {}.", session.getId(), e);
                failedTopics.add(topicName);
            }
        }

        // For example, with three events where the second fails to publish, both lists are
        // non-empty and the client gets the partial-success status listing both.
        sendResponseToClient(session, Opstatus.CLIENT_EVENTS_PUBLISH_SUCCESS, 
            Opstatus.CLIENT_EVENTS_PUBLISH_ERROR, Opstatus.CLIENT_EVENTS_PUBLISH_PARTIAL_SUCCESS,
            successTopics, failedTopics);
    }

    SessionEventSubscriber getSubscriberForSession(Session session) {

        SessionHeartbeat heartbeat = getHeartbeatForSession(session);
        // The cast holds because processSubscribe stores only SessionEventSubscriber instances on
        // the heartbeat; the result is null when nothing has been stored.
        return (SessionEventSubscriber) heartbeat.getSessionEventSubscriber();
    }

    SessionHeartbeat getHeartbeatForSession(Session session) {

        return SchedulerService.getInstance().getHeartbeatForSession(session);
    }

    /**
     * Only WorkflowServiceException is caught here; other exceptions, such as "ack" not being a
     * JSON object, propagate to onMessage and trigger the generic error reply.
     */
    private void processAcknowledgementMessage(WebsocketsMessageDataHolder sessionData) {
        try {
            JsonObject message = sessionData.getMessage();
            if (message.has("ack")) {
                // The last-message time is updated as soon as an "ack" key is present, even when
                // the event id that follows is missing or unusable.
                updateSessionHeartbeatLastMessage(sessionData.getSession());
                JsonElement eventIdElement = message.get("ack").getAsJsonObject().get("eventId");
                // Only a non-blank JSON string id is accepted; a numeric or null id is ignored
                // without any reply.
                if (eventIdElement != null && eventIdElement.isJsonPrimitive() && ((JsonPrimitive) eventIdElement).isString()) {
                    String eventId = eventIdElement.getAsString();
                    if (StringUtils.isNotBlank(eventId)) {
                        WorkflowEventsService wfEventsService = ServiceRegistry.getService(WorkflowEventsService.class);
                        wfEventsService.updateEventAsProcessed(eventId);
                    }
                }
            }
        } catch (WorkflowServiceException e) {
            LOGGER.error("Error processing acknowledgement message for session {}", sessionData.getSession().getId(), e);
        }
    }

    /**
     * Same response rules as processSubscribe, but a session with no subscriber reports every
     * requested topic as failed instead of creating a subscriber.
     */
    private void processUnsubscribe(WebsocketsMessageDataHolder sessionData) throws IOException {
        List<String> successTopics = new ArrayList<>();
        List<String> failedTopics = new ArrayList<>();
        Session session = sessionData.getSession();
        JsonObject message = sessionData.getMessage();
        String originalTopicName = null;

        // process private topics
        if (message.has("unsubscribe")) {
            LOGGER.debug("Message has unsubscribe key.");
            try {
                String userId = sessionData.getUserId();
                String clientId = (String) session.getUserProperties().get("clientId");
                // generate private topic names
                JsonObject unsubscribers = message.get("unsubscribe").getAsJsonObject()
                    .get("topics").getAsJsonObject();
                // Malformed or blank entries go straight into failedTopics here, so a request can
                // be partially successful even before any topic is unsubscribed.
                List<String> topics = processTopicNames(unsubscribers, failedTopics);
                // Keys are the generated private names used with the event manager; values are the
                // names the client sent, which are the ones reported back.
                Map<String, String> topicNames = generatePrivateTopicNames(userId, clientId, topics);

                SessionEventSubscriber eventSubscriber = getSubscriberForSession(session);
                if (eventSubscriber != null) {
                    for (Map.Entry<String, String> aTopicEntry : topicNames.entrySet()) {
                        String actualTopicName = aTopicEntry.getKey();
                        originalTopicName = aTopicEntry.getValue();
                        eventSubscriber.unsubscribe(actualTopicName, originalTopicName);
                        successTopics.add(originalTopicName);
                    }
                    // Once the last topic is gone the heartbeat is removed from the scheduler, and
                    // the session stops being tracked until it is registered again.
                    if (!eventSubscriber.isSubscribedToAnyTopic()) {
                        deregisterSession(session);
                    }
                } else {
                    LOGGER.debug("No subscriber exists for session {},", session.getId());
                    // The original names are reported, never the generated private names.
                    topicNames.forEach((actualTopic, originalTopic) -> failedTopics.add(originalTopic));
                }
            } catch (IllegalStateException e) {
                LOGGER.error("Error occurred while getting topic names from payload in session {}.", session.getId(), e);
                // Gson's getAsJsonObject throws IllegalStateException when "unsubscribe" or
                // "topics" is not an object; in that case the whole message text is reported as
                // the failed topic.
                failedTopics.add(message.toString());
            } catch (Exception e) {
                LOGGER.error("Error occurred while unsubscribe in session {}.", session.getId(), e);
                // Topics unsubscribed before the failure stay in successTopics, so the client
                // receives a partial-success status naming the topic that was being processed.
                failedTopics.add(originalTopicName);
            }
        }

        sendResponseToClient(session, Opstatus.CLIENT_EVENTS_UNSUBSCRIBE_SUCCESS, Opstatus.CLIENT_EVENTS_UNSUBSCRIBE_ERROR,
            Opstatus.CLIENT_EVENTS_UNSUBSCRIBE_PARTIAL_SUCCESS, successTopics, failedTopics);        
    }

    /**
     * Accepts subscribe request from client and subscribes to event system for respective
     * topic.
     *
     * @param sessionData
     *
     * @throws IOException
     */
    private void processSubscribe(WebsocketsMessageDataHolder sessionData) throws IOException {

        List<String> successTopics = new ArrayList<>();
        List<String> failedTopics = new ArrayList<>();
        String originalTopicName = null;
        Session session = sessionData.getSession();
        JsonObject message = sessionData.getMessage();

        // process private topics
        if (message.has("subscribe")) {
            LOGGER.debug("Message has subscribe key.");
            try {
                SessionEventSubscriber eventSubscriber;
                // The subscriber lives on the heartbeat so that later unsubscribe and close calls
                // on the same session find the same instance.
                SessionHeartbeat heartbeat = getHeartbeatForSession(session);
                if (heartbeat.getSessionEventSubscriber() != null) {
                    eventSubscriber = (SessionEventSubscriber) heartbeat.getSessionEventSubscriber();
                } else {
                    eventSubscriber = new SessionEventSubscriber(session);
                    heartbeat.setSessionEventSubscriber(eventSubscriber);
                    // The heartbeat is stored again after the subscriber is attached, keeping the
                    // scheduler's entry in step with it.
                    registerSessionSessionHeartbeat(session, heartbeat);
                }

                String userId = sessionData.getUserId();
                String clientId = (String) session.getUserProperties().get("clientId");
                // generate private topic names
                JsonObject subscribers = message.get("subscribe").getAsJsonObject()
                    .get("topics").getAsJsonObject();
                // A missing "private" key gives an empty list, so no subscriptions are made and
                // only topics already marked failed are reported.
                List<String> topics = processTopicNames(subscribers, failedTopics);
                Map<String, String> topicNames = generatePrivateTopicNames(userId, clientId, topics);
                for (Map.Entry<String, String> aTopicEntry : topicNames.entrySet()) {
                    String actualTopicName = aTopicEntry.getKey();
                    originalTopicName = aTopicEntry.getValue();
                    // Subscribing to a private name that is already held is a no-op inside the
                    // subscriber, but it is still reported as a success.
                    eventSubscriber.subscribe(actualTopicName, originalTopicName);
                    successTopics.add(originalTopicName);
                }
            } catch (IllegalStateException e) {
                LOGGER.error("Error occurred while getting topic names from payload in session {}.", session.getId(), e);
                // Covers a "subscribe" or "topics" value that is not a JSON object; the full
                // message text becomes the failed entry.
                failedTopics.add(message.toString());
            } catch (Exception e) {
                LOGGER.error("Error occurred while subscribe in session {}.", session.getId(), e);
                // A missing "topics" key fails here with originalTopicName still null, so the
                // failed list holds a single null.
                failedTopics.add(originalTopicName);
            }
        }

        // send response to the client
        sendResponseToClient(session, Opstatus.CLIENT_EVENTS_SUBSCRIBE_SUCCESS, Opstatus.CLIENT_EVENTS_SUBSCRIBE_ERROR,
            Opstatus.CLIENT_EVENTS_SUBSCRIBE_PARTIAL_SUCCESS, successTopics, failedTopics);
    }
    
    /**
     * Picks the status from the two lists: both non-empty gives partial success with both lists,
     * only successes gives the success code, only failures gives the error code, and both empty
     * sends nothing.
     */
    private void sendResponseToClient(Session session, Opstatus successOpstatusCode, Opstatus errorOpstatusCode,
        Opstatus partialSuccessOpstatusCode, List<String> successTopics, List<String> failedTopics) throws IOException {
        JsonObject message;
        // Nothing is sent to a null or closed session, and no error is raised for it.
        if (session != null && session.isOpen()) {
            LOGGER.debug("Session is open with id: {}", session.getId());
            message = new JsonObject();
            if (!successTopics.isEmpty() && !failedTopics.isEmpty()) {
                message.addProperty("code", partialSuccessOpstatusCode.getCode());
                message.addProperty("message", partialSuccessOpstatusCode.getMessage());
                message.add("successTopics", new Gson().toJsonTree(successTopics));
                message.add("failedTopics", new Gson().toJsonTree(failedTopics));
                EventUtils.notifyRemote(session, message.toString());
            } else {
                // These two branches exclude each other, because the case where both lists are
                // non-empty was handled above, so the shared message object is filled at most
                // once.
                if (!successTopics.isEmpty()) {
                    message.addProperty("code", successOpstatusCode.getCode());
                    message.addProperty("message", successOpstatusCode.getMessage());
                    message.add("successTopics", new Gson().toJsonTree(successTopics));
                    EventUtils.notifyRemote(session, message.toString());
                }
                if (!failedTopics.isEmpty()) {
                    message.addProperty("code", errorOpstatusCode.getCode());
                    message.addProperty("message", errorOpstatusCode.getMessage());
                    message.add("failedTopics", new Gson().toJsonTree(failedTopics));
                    EventUtils.notifyRemote(session, message.toString());
                }
            }
        }
    }

    /**
     * Returns the valid topic names in request order and appends every rejected entry to the
     * caller's failedTopics list as a side effect.
     */
    private List<String> processTopicNames(JsonObject privateTopics, List<String> failedTopics) {
        List<String> successTopics = new LinkedList<>();
        if (privateTopics.has("private")) {
            try {
                JsonArray topics = privateTopics.get("private").getAsJsonArray();
                for (JsonElement topicJsonElement : topics) {
                    // Example: ["a", " ", null, 5] returns ["a"] and adds " ", null and "5" to
                    // failedTopics.
                    if (topicJsonElement.isJsonPrimitive() && ((JsonPrimitive) topicJsonElement).isString()) {
                        String topicName = topicJsonElement.getAsString();
                        if (StringUtils.isNotBlank(topicName)) {
                            successTopics.add(topicName);
                        } else {
                            failedTopics.add(topicName);
                        }
                    } else if (topicJsonElement.isJsonNull()) {
                        failedTopics.add(null);
                    } else {
                        LOGGER.debug("Unable to add topic name {}", topicJsonElement);
                        failedTopics.add(topicJsonElement.toString());
                    }
                }
            } catch (Exception e) {
                // If "private" is not an array the error is only logged: the returned list is
                // empty and nothing is reported as failed for it.
                LOGGER.error("Failed getting private events {}", privateTopics, e);
            }
        }
        return successTopics;
    }

    /**
     * Iteration order of the returned HashMap is unspecified, so success lists may not follow
     * request order.
     */
    private Map<String, String> generatePrivateTopicNames(String userId, String clientId, List<String> topics) {
        Map<String, String> topicNames = new HashMap<>();
        for (String actualTopicName : topics) {
            String generatedTopicName = EventUtils.createPrivateTopicName(userId, clientId, actualTopicName);
            // A blank generated name silently drops the topic: it ends up in neither the success
            // nor the failed list; if two topics generate the same name, the later one replaces
            // the earlier.
            if (StringUtils.isNotBlank(generatedTopicName)) {
                topicNames.put(generatedTopicName, actualTopicName);
            }
        }
        return topicNames;
    }

    /**
     * Sends error message to the client.
     *
     * @param session
     *
     * @throws IOException
     */
    private void sendErrorMessage(Session session) throws IOException {

        JsonObject message = new JsonObject();
        message.addProperty("code", Opstatus.CLIENT_EVENTS_WEBSOCKET_ON_MESSAGE_EXCEPTION.getCode());
        message.addProperty("message", Opstatus.CLIENT_EVENTS_WEBSOCKET_ON_MESSAGE_EXCEPTION.getMessage());
        EventUtils.notifyRemote(session, message.toString());
    }

    /**
     * Sent when an incoming message fails authorization; the session is not closed or
     * deregistered.
     */
    private void sendUnauthorizedMessage(Session session) throws IOException {

        JsonObject message = new JsonObject();
        message.addProperty("code", Opstatus.CLIENT_EVENTS_WEBSOCKET_ERROR_VALIDATING_AUTH_TOKEN.getCode());
        message.addProperty("message", 
            Opstatus.CLIENT_EVENTS_WEBSOCKET_ERROR_VALIDATING_AUTH_TOKEN.getMessage());
        EventUtils.notifyRemote(session, message.toString());
    }

    private void registerSession(Session session) {

        // Uses addOrUpdate, so opening an already known session replaces its heartbeat, along with
        // any subscriber it held.
        registerSessionSessionHeartbeat(session, new SessionHeartbeat(session));
    }

    private void registerSessionSessionHeartbeat(Session session, SessionHeartbeat sessionHeartbeat) {

        SchedulerService.getInstance().addOrUpdateSessionHeartbeat(session, sessionHeartbeat);
    }

    /**
     * Records the last pong time and resets the retry count of the session's heartbeat.
     *
     * @param session
     */
    private void updateSessionHeartbeatRetryAndLastPong(Session session) {

        SessionHeartbeat heartbeat = getHeartbeatForSession(session);
        heartbeat.getLastPongReceived().set(System.currentTimeMillis());
        // Setting retry back to the configured maximum restores the full retry count after a sign
        // of life.
        heartbeat.getRetry().set(EventProperties.MAX_RETRY_COUNT.getFromConfig());
    }

    /**
     * Records the time of the last acknowledgement message received from the client.
     *
     * @param session
     */
    private void updateSessionHeartbeatLastMessage(Session session) {
        SessionHeartbeat heartbeat = getHeartbeatForSession(session);
        // Refreshed only by acknowledgement messages, kept apart from the pong timestamp.
        heartbeat.getLastMessageOnInMillis().set(System.currentTimeMillis());
    }

    private static EventData toEventData(JsonObject eventDataJson) {

        // A new Gson instance per call; JSON fields absent from the payload keep EventData's
        // defaults.
        return new Gson().fromJson(eventDataJson, EventData.class);
    }

    /**
     * Non-static so it can reach the outer eventController; one instance is attached to each
     * subscribing session's heartbeat.
     */
    private class SessionEventSubscriber implements EventSubscriber {

        private final Session session;

        /**
         * Maps each private topic name to the name the client sent; concurrent so event delivery
         * can read it while subscribe or unsubscribe change it.
         */
        private final Map<String, String> topics = new ConcurrentHashMap<>();

        SessionEventSubscriber(Session session) {

            this.session = session;
        }

        public void subscribe(String actualTopicName, String originalTopicName) {
            // Guards against registering the same subscriber twice with the event manager for one
            // private topic.
            if (!topics.containsKey(actualTopicName)) {
                eventController.getEventManager().subscribe(actualTopicName, this);
                topics.put(actualTopicName, originalTopicName);
            }
        }

        public void unsubscribe(String actualTopicName, String originalTopicName) {
            // The event manager is called even for a topic that was never subscribed; removing an
            // absent key from the map is harmless.
            eventController.getEventManager().unsubscribe(actualTopicName, this);
            topics.remove(actualTopicName);
        }

        public void unsubscribeAll() {
            // Each held topic is dropped from the event manager before the map is cleared.
            topics.forEach((actualTopicName, originalTopicName) -> {
                eventController.getEventManager().unsubscribe(actualTopicName, this);
            });
            topics.clear();
        }

        public boolean isSubscribedToAnyTopic() {
            return !topics.isEmpty();
        }

        /**
         * For workflow events the private topic is replaced with the client's original name from
         * the map; if the topic is not in the map, null is passed instead.
         */
        public void onEvent(EventData eventData) {
            // replace the topic name with the one passed in the subscribe message
            if (eventData instanceof WorkflowEventData) {
                ((WorkflowEventData) eventData).replaceTopicName(this.topics.get(eventData.getTopic()));
            }
            LOGGER.debug("Notifying about event {} to session {}", eventData.getTopic(), session.getId());
            try {
                // An event for a closed session is dropped with a warning rather than treated as
                // an error.
                if (session.isOpen()) {
                    EventUtils.notifyRemote(session, eventData.toJson());
                } else {
                    LOGGER.warn("Unable to send notification as session was closed for {}", session.getId());
                }
            } catch (IOException e) {
                // A send failure is rethrown as a runtime exception with the subscriber error
                // status, so it reaches whoever delivered the event.
                FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.CLIENT_EVENTS_SUBSCRIBER_ERROR, e);
            }

        }
    }
}
