/*
 * Accepts events for publication. It checks that an event has a topic and has never been queued,
 * attaches the shared status observer, marks the event WAITING and puts it on the queue that the
 * consumer threads drain.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventNotifier;
import com.solvavo.middleware.api.events.EventStatus;

import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

class EventNotifierImpl implements EventNotifier {

    private final EventQueue<EventData> eventQueue;
    private final BiConsumer<EventStatus, EventData> statusObserver;

    EventNotifierImpl(EventQueue<EventData> eventQueue, BiConsumer<EventStatus, EventData> statusObserver) {
        this.eventQueue = eventQueue;
        this.statusObserver = statusObserver;
    }

    public EventQueue<EventData> getEventQueue() {
        return eventQueue;
    }

    @Override
    public void notify(EventData eventData) {
        if (StringUtils.isBlank(eventData.getTopic())) {
            throw new IllegalArgumentException("Topic cannot be null or empty.");
        }
        // An event object that has already been notified is rejected, since its status is no
        // longer NONE.
        if (eventData.getStatus() != EventStatus.NONE) {
            throw new IllegalStateException("Event is already queued or processed.");
        }
        // The observer is attached before the status is set, so it is already in place for the
        // WAITING change and any FAILED_TO_QUEUE change.
        eventData.addStatusObserver(statusObserver);
        eventData.setStatus(EventStatus.WAITING);
        if (!eventQueue.enqueue(eventData)) {
            eventData.setStatus(EventStatus.FAILED_TO_QUEUE);
        }
    }

    public void notify(String topic, Object data) {
        notify(new EventData(topic, data));
    }

}
