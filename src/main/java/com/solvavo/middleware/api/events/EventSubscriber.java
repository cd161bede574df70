package com.solvavo.middleware.api.events;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Receives the events of the topics it is subscribed to.
 */
public interface EventSubscriber {

    /**
     * Called once for every event of a subscribed topic.
     *
     * @param eventData the event
     */
    void onEvent(EventData eventData);

    /**
     * Called with a batch of events of one topic. The default delivers them one by one; the events
     * whose delivery threw are collected and reported in an {@link EventSubscriberException}, so
     * only those are retried.
     *
     * @param events the batch
     */
    default void onEvent(Set<EventData> events) {
        Set<EventData> failedEvents = new LinkedHashSet<>();
        RuntimeException firstFailure = null;
        for (EventData eventData : events) {
            try {
                onEvent(eventData);
            } catch (RuntimeException e) {
                failedEvents.add(eventData);
                if (firstFailure == null) {
                    firstFailure = e;
                }
            }
        }
        if (!failedEvents.isEmpty()) {
            throw new EventSubscriberException(failedEvents.size() + " of " + events.size()
                    + " events failed in subscriber " + getClass().getName(), firstFailure, failedEvents);
        }
    }
}
