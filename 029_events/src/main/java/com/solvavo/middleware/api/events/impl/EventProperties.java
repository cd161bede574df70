/*
 * Collects the event subsystem's settings in one place. Typed configuration properties each pair a
 * config key with a value type and a default. Plain string and int constants serve as JSON field
 * names, event metadata keys, session attribute names and separators. Other classes read the typed
 * properties through getFromConfig: EventQueue does so for its capacity, and EventRetrySubscriber
 * for its retry limit and delay.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.config.ConfigProperty;

/**
 * The Comparable bound on T is passed straight through to ConfigProperty, and every property
 * declared here uses Integer.
 */
public final class EventProperties<T extends Comparable<T>> extends ConfigProperty<T> {

    public static final EventProperties<Integer> CONSUMERS_THREAD_COUNT = new EventProperties<>(
            "KONY_SERVER_EVENTS_CONSUMERS_THREAD_COUNT", Integer.class, 2);

    /**
     * EventQueue's no-argument constructor uses this as the queue bound. Once 120000 events are
     * waiting by default, further enqueue calls return false instead of blocking.
     */
    public static final EventProperties<Integer> MAX_CAPACITY = new EventProperties<>(
            "KONY_SERVER_EVENTS_MAX_CAPACITY", Integer.class, 120000);

    public static final EventProperties<Integer> EVENTS_BATCH_FETCH_SIZE = new EventProperties<>(
            "KONY_SERVER_EVENTS_BATCH_FETCH_SIZE", Integer.class, 1000);

    /**
     * EventRetrySubscriber passes this value to setDelayNotificationInMilliseconds on each retry
     * event it builds, 5000 by default.
     */
    public static final EventProperties<Integer> RETRY_DELAY_IN_MILLIS = new EventProperties<>(
            "KONY_SERVER_EVENTS_RETRY_DELAY_IN_MILLIS", Integer.class, 5000);

    /**
     * EventRetrySubscriber retries only while the retry count is below this value. The default 3
     * therefore allows the first attempt plus three retries before a batch is marked
     * FAILED_TO_NOTIFY.
     */
    public static final EventProperties<Integer> MAX_RETRY_COUNT = new EventProperties<>(
            "KONY_SERVER_EVENTS_MAX_RETRY_COUNT", Integer.class, 3);

    public static final EventProperties<Integer> EVENT_WEBSOCKET_EXECUTOR_WORKER_SERVICE_POOL_SIZE = new EventProperties<>(
            "KONY_SERVER_EVENTS_WEBSOCKET_WORKER_THREAD_POOL_SIZE", Integer.class, 2);

    public static final EventProperties<Integer> EVENT_WEBSOCKET_PING_SCHEDULED_TIME_IN_SECONDS = new EventProperties<>(
            "KONY_SERVER_EVENT_WEBSOCKET_PING_SCHEDULED_TIME_IN_SECONDS", Integer.class, 30);

    public static final EventProperties<Integer> EVENT_WEBSOCKET_SESSION_IDLE_TIMEOUT_IN_MINS = new EventProperties<>(
            "KONY_SERVER_EVENTS_WEBSOCKET_SESSION_IDLE_TIMEOUT_IN_MINS", Integer.class, 30);

    public static final String REQUEST_EVENT_TOPICS = "request.event.topics";

    public static final String RESPONSE_EVENT_TOPICS = "response.event.topics";

    public static final String BIND_EVENT_TOPICS = "bind.event.topics";

    public static final String EVENT_TOPICS_SEPARATOR = ";";

    public static final String SERVICE_ID = "serviceId";

    public static final String OBJECT_ID = "objectId";

    public static final String OPERATION_ID = "operationId";

    public static final String SERVICE_VERSION = "serviceVersion";

    public static final String HEADERS = "headers";

    public static final String QUERY_PARAMS = "queryParams";

    public static final String REQUEST_URL = "requestUrl";

    public static final String EVENT_TYPE = "event_type";

    public static final String EVENT_SOURCE = "event_source";

    public static final String APP_NAME = "app_name";

    public static final String SUBSCRIBERS_COUNT = "subscribers_count";

    public static final String SUBSCRIBERS_ERROR_COUNT = "subscribers_error_count";

    public static final String DEFAULT_EVENT_TYPE = "Custom";

    /**
     * Opcodes of the WebSocket ping and pong control frames.
     */
    public static final int PING_OPCODE = 9;

    public static final int PONG_OPCODE = 10;

    public static final int EXECUTOR_THREAD_PRIORITY = Thread.NORM_PRIORITY;

    public final static String SUBSCRIBE = "subscribe";

    public final static String EVENTS = "events";

    public final static String UNSUBSCRIBE = "unsubscribe";

    /**
     * EventUtils.isAcknowledgementMessage treats any incoming JSON message that has this key as an
     * acknowledgement, whatever its value.
     */
    public final static String ACKNOWLEDGEMENT = "ack";

    public final static String EVENT_ID = "eventId";

    public final static String CODE = "code";

    public final static String MESSAGE = "message";

    public final static String SUCCESS_TOPICS = "successTopics";

    public final static String FAILED_TOPICS = "failedTopics";

    public final static String PUBLIC = "public";

    public final static String PRIVATE = "private";

    public final static String TOPIC_KEY = "topics";

    public final static String CLIENT_UNIQUE_ID = "clientUUID";

    public static final String SESSION_PROPERTY_CLIENT_ID = "clientId";

    public static final String SESSION_PROPERTY_TENANT_BEAN = "tenantBean";

    /**
     * EventUtils.createPrivateTopicName places this between the user id, topic and client id.
     */
    public static final String TOPIC_NAME_SEPARATOR = "_";

    /**
     * Private, so the constants declared in this class are the only instances; the default value
     * goes to ConfigProperty unchanged.
     */
    private EventProperties(final String propName, final Class<T> propType, final T defaultValue) {
        super(propName, propType, defaultValue);
    }
}
