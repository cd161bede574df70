package com.solvavo.middleware.api.events;

import com.google.gson.Gson;
import com.solvavo.middleware.api.ServicesManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * One event: a topic and its data, with the producer, the type and additional metadata. The
 * transient fields (status, observers, monitoring, delay, services manager) stay in this process
 * and are not part of the JSON form.
 */
public class EventData {

    private static final String APP_ID_METADATA_KEY = "serviceId";

    private String topic;
    private Object data;
    private String producer;
    private String type;
    private String authenticationToken;
    private Map<String, Object> sessionData;
    private Map<String, Object> additionalMetadata = new HashMap<>();

    private transient ServicesManager servicesManager;
    private transient volatile EventStatus status = EventStatus.NONE;
    private transient BiConsumer<EventStatus, EventData> statusObserver;
    private transient MonitoringData monitoringData = new MonitoringData();
    private transient long notifyNotBeforeInMillis;

    /**
     * Used by JSON readers; the field initializers give a NONE status and empty metadata.
     */
    protected EventData() {
    }

    public EventData(String topic, Object data) {
        this.topic = topic;
        this.data = data;
    }

    /**
     * @param servicesManager services manager of the request that raised the event, for
     *                        subscribers that call other services
     */
    public EventData(String topic, Object data, ServicesManager servicesManager) {
        this(topic, data);
        this.servicesManager = servicesManager;
    }

    public String getTopic() {
        return topic;
    }

    protected void setTopic(String topic) {
        this.topic = topic;
    }

    public Object getData() {
        return data;
    }

    public String getProducer() {
        return producer;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public void addAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void addSessionData(Map<String, Object> sessionData) {
        this.sessionData = sessionData;
    }

    public Map<String, Object> getSessionData() {
        return sessionData;
    }

    public void addAdditionalMetadata(String key, Object value) {
        getMetadataMap().put(key, value);
    }

    public Object getAdditionalMetadata(String key) {
        return getMetadataMap().get(key);
    }

    /**
     * Name of the app that raised the event: the app id kept in the "serviceId" metadata by the
     * service layer, else the producer.
     */
    public String getAppName() {
        Object appId = getAdditionalMetadata(APP_ID_METADATA_KEY);
        return appId != null ? String.valueOf(appId) : producer;
    }

    public EventStatus getStatus() {
        return status;
    }

    /**
     * Changes the status, records the timing for monitoring and tells the status observers.
     */
    public void setStatus(EventStatus status) {
        this.status = status;
        getMonitoringData().onStatus(status);
        BiConsumer<EventStatus, EventData> observer = statusObserver;
        if (observer != null) {
            observer.accept(status, this);
        }
    }

    /**
     * Adds an observer of status changes; observers run in the order added.
     */
    public synchronized void addStatusObserver(BiConsumer<EventStatus, EventData> observer) {
        if (observer == null) {
            return;
        }
        statusObserver = statusObserver == null ? observer : statusObserver.andThen(observer);
    }

    /**
     * Holds the event back for the given time, counted from now.
     */
    public void setDelayNotificationInMilliseconds(int delayInMilliseconds) {
        this.notifyNotBeforeInMillis = System.currentTimeMillis() + Math.max(0, delayInMilliseconds);
    }

    /**
     * @return true when no delay is set or the delay has passed
     */
    public boolean canNotify() {
        return System.currentTimeMillis() >= notifyNotBeforeInMillis;
    }

    public MonitoringData getMonitoringData() {
        if (monitoringData == null) {
            monitoringData = new MonitoringData();
        }
        return monitoringData;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return "EventData[topic=" + topic + ", type=" + type + ", producer=" + producer + ", status=" + status + "]";
    }

    private Map<String, Object> getMetadataMap() {
        if (additionalMetadata == null) {
            additionalMetadata = new HashMap<>();
        }
        return additionalMetadata;
    }

    /**
     * Timings and subscriber counts of one event. Wait time runs from queuing to the first
     * processing, elapsed time from the first processing to the final status.
     */
    public static class MonitoringData {
        private final AtomicInteger subscriberCount = new AtomicInteger();
        private final AtomicInteger subscriberRetryCount = new AtomicInteger();
        private final AtomicInteger subscriberErrorCount = new AtomicInteger();
        private volatile long queuedAtInMillis;
        private volatile long processingStartedAtInMillis;
        private volatile long finishedAtInMillis;

        void onStatus(EventStatus status) {
            long now = System.currentTimeMillis();
            switch (status) {
                case WAITING:
                    if (queuedAtInMillis == 0) {
                        queuedAtInMillis = now;
                    }
                    break;
                case PROCESSING:
                    if (processingStartedAtInMillis == 0) {
                        processingStartedAtInMillis = now;
                    }
                    break;
                case RETRYING:
                    subscriberErrorCount.incrementAndGet();
                    break;
                case FAILED_TO_NOTIFY:
                    subscriberErrorCount.incrementAndGet();
                    finishedAtInMillis = now;
                    break;
                case PROCESSED:
                case FAILED_TO_QUEUE:
                    finishedAtInMillis = now;
                    break;
                default:
                    break;
            }
        }

        public void incrementSubscriberCount() {
            subscriberCount.incrementAndGet();
        }

        public void incrementSubscriberRetryCount() {
            subscriberRetryCount.incrementAndGet();
        }

        public int getSubscriberCount() {
            return subscriberCount.get();
        }

        public int getSubscriberRetryCount() {
            return subscriberRetryCount.get();
        }

        public int getSubscriberErrorCount() {
            return subscriberErrorCount.get();
        }

        public long getWaitTimeInMilliseconds() {
            if (queuedAtInMillis == 0) {
                return 0;
            }
            long end = processingStartedAtInMillis != 0 ? processingStartedAtInMillis : System.currentTimeMillis();
            return end - queuedAtInMillis;
        }

        public long getElapsedTimeInMilliseconds() {
            if (processingStartedAtInMillis == 0) {
                return 0;
            }
            long end = finishedAtInMillis != 0 ? finishedAtInMillis : System.currentTimeMillis();
            return end - processingStartedAtInMillis;
        }
    }
}
