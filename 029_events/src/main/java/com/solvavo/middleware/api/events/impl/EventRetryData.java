/*
 * Event that carries a failed delivery back for another attempt. It names the original topic, the
 * one subscriber that failed, the events it failed on and the attempt number, and it is always
 * created on the internal retry topic.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;

import java.util.Objects;
import java.util.Set;

final class EventRetryData extends EventData {

    static final String EVENT_RETRY_TOPIC = "system/internal/event/retry";
    static final String RETRY_EVENT_TYPE = "retry";
    static final String RETRY_EVENT_PRODUCER = "system";

    private final String actualTopic;
    private final EventSubscriber actualSubscriber;
    private final Set<EventData> actualEvents;
    /**
     * Attempt number the retry will run as. EventRetrySubscriber stores the failed attempt's count
     * plus one here and compares it with MAX_RETRY_COUNT on the next failure.
     */
    private final int retryCount;

    EventRetryData(final String actualTopic, final EventSubscriber actualSubscriber,
                   final Set<EventData> actualEvents, final int retryCount) {
        super(EVENT_RETRY_TOPIC, "");
        // A null topic, subscriber or event set is rejected here with a NullPointerException, so
        // EventRetrySubscriber.onEvent uses the getters without checks.
        Objects.requireNonNull(actualTopic);
        Objects.requireNonNull(actualSubscriber);
        Objects.requireNonNull(actualEvents);
        this.actualTopic = actualTopic;
        this.actualSubscriber = actualSubscriber;
        this.actualEvents = actualEvents;
        this.retryCount = retryCount;
    }

    public String getActualTopic() {
        return actualTopic;
    }

    public EventSubscriber getActualSubscriber() {
        return actualSubscriber;
    }

    public Set<EventData> getActualEvents() {
        return actualEvents;
    }

    public int getRetryCount() {
        return retryCount;
    }

}
