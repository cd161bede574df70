package com.solvavo.middleware.api.events;

/**
 * Publishes events; subscribers of the event topic receive them asynchronously.
 */
public interface EventNotifier {

    /**
     * Queues the event for its subscribers. An event can be notified only once.
     *
     * @param eventData the event, with a non-blank topic
     */
    void notify(EventData eventData);
}
