package com.solvavo.middleware.api.events;

import java.util.Collections;
import java.util.Set;

/**
 * Thrown by a subscriber when some events of a batch could not be handled; only those events are
 * retried.
 */
public class EventSubscriberException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient Set<EventData> failedEventData;

    public EventSubscriberException(String message, Set<EventData> failedEventData) {
        this(message, null, failedEventData);
    }

    public EventSubscriberException(String message, Throwable cause, Set<EventData> failedEventData) {
        super(message, cause);
        this.failedEventData = failedEventData != null ? failedEventData : Collections.<EventData>emptySet();
    }

    public Set<EventData> getFailedEventData() {
        return failedEventData;
    }
}
