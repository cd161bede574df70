package com.solvavo.middleware.api.events;

/**
 * Registers subscribers for topics. A subscriber of topic "a/b" also receives the events of
 * "a/b/c"; topics are not case sensitive.
 */
public interface EventManager {

    void subscribe(String topic, EventSubscriber eventSubscriber);

    void unsubscribe(String topic, EventSubscriber eventSubscriber);
}
