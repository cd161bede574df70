/*
 * Keeps a topic-to-subscribers registry and, as the processor fed from the notifier's queue,
 * delivers batches of events to the subscribers of each topic. Topics are normalized by dropping
 * one trailing slash and lowercasing, both when registering and when matching. An event reaches
 * subscribers of its exact topic and of every topic nested beneath it, and delivery goes through a
 * retry subscriber registered on an internal topic. Each registration carries a flag saying
 * whether unsubscribeOnDestroy removes it; only annotation-based subscription sets it.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventManager;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class EventManagerImpl extends EventProcessor<EventData> implements EventManager {
    private static final Logger LOGGER = LogManager.getLogger(EventManagerImpl.class);
    /**
     * Inner maps act as concurrent sets of subscribers, with the Boolean as the remove-on-destroy
     * flag; an inner map left empty is removed, so a present key has at least one subscriber.
     */
    private final Map<String, ConcurrentHashMap<EventSubscriber, Boolean>> subscribers;
    private final EventRetrySubscriber retrySubscriber;

    EventManagerImpl(EventNotifierImpl eventNotifier) {
        super(eventNotifier.getEventQueue(), EventProperties.EVENTS_BATCH_FETCH_SIZE.getFromConfig());
        subscribers = new ConcurrentHashMap<>();
        this.retrySubscriber = new EventRetrySubscriber(eventNotifier);
        // Registered with flag false, so unsubscribeOnDestroy keeps it.
        subscribe("system/internal/event/retry", this.retrySubscriber);
    }

    @Override
    public void subscribe(String topic, EventSubscriber eventSubscriber) {
        subscribeCore(topic, eventSubscriber, false);
    }

    @Override
    public void unsubscribe(String topic, EventSubscriber eventSubscriber) {
        LOGGER.debug("Unsubscribing event subscriber for topic {}", topic);
        throwIfTopicOrSubscriberIsInvalid(topic, eventSubscriber);
        topic = sanitizeTopic(topic);
        // Returning null from the remapping removes the topic key; an unknown topic is a no-op.
        subscribers.computeIfPresent(topic, (kTopic, vTopicSubscribers) -> unsubscribe(kTopic, eventSubscriber, vTopicSubscribers));
        LOGGER.debug("Unsubscribed event subscriber for topic {}", topic);
    }

    public void subscribe(Set<Class<?>> annotatedEventSubscribers) {
        LOGGER.debug("Subscribing {} subscribers based on the annotation", annotatedEventSubscribers.size());
        annotatedEventSubscribers.forEach(annotatedEventSubscriber -> {
            try {
                // Needs a no-argument constructor; any failure, including a class without the
                // annotation (annotation is then null), is logged and only that class is skipped.
                EventSubscriber subscriber = (EventSubscriber) annotatedEventSubscriber.getDeclaredConstructor().newInstance();
                IntegrationEventSubscriber annotation = annotatedEventSubscriber.getAnnotation(IntegrationEventSubscriber.class);
                for (String topic : annotation.topics()) {
                    subscribeCore(topic, subscriber, true);
                }
            } catch (Throwable e) {
                LOGGER.error("Unable to instantiate EventSubscriber: {}", annotatedEventSubscriber.getName(), e);
            }
        });
    }

    public void unsubscribeOnDestroy() {
        for (String topic : subscribers.keySet()) {
            LOGGER.debug("Clearing subscriber for topic {}", topic);
            // Per-topic computeIfPresent keeps each removal atomic against concurrent subscribes.
            subscribers.computeIfPresent(topic, (kTopic, vTopicSubscribers) -> unsubscribeOnDestroy(kTopic, vTopicSubscribers));
        }
    }

    public boolean hasSubscriber(String topic) {
        // Checks the exact topic only, unlike fireEvent, which also reaches subscribers of nested
        // topics.
        Set<EventSubscriber> topicSubscribers = getTopicSubscribers(topic);
        return CollectionUtils.isNotEmpty(topicSubscribers);
    }

    Set<EventSubscriber> getTopicSubscribers(String topic) {
        ConcurrentHashMap<EventSubscriber, Boolean> topicSubscribers = subscribers.getOrDefault(sanitizeTopic(topic), null);
        // Returns null rather than an empty set when the topic is absent; otherwise a live view of
        // the inner map's keys.
        return topicSubscribers != null ? topicSubscribers.keySet(): null;
    }

    @Override
    protected void fireEvent(List<EventData> eventBatch, boolean waitForDelay) {
        // Groups by raw topic and drops events equal to each other; normalizing happens later, so
        // "Orders" and "orders" form separate groups yet reach the same subscribers.
        Map<String, Set<EventData>> eventGroup = eventBatch.stream().collect(Collectors.groupingBy(EventData::getTopic, Collectors.toSet()));
        for (Map.Entry<String, Set<EventData>> entry: eventGroup.entrySet()) {
            Set<EventData> listToNotify = new HashSet<>();
            for (EventData eventData: entry.getValue()) {
                // With waitForDelay set, events not yet due go back to the queue; without it every
                // event in the group fires.
                if (waitForDelay && !eventData.canNotify()) {
                    LOGGER.trace("Re-queuing the event {} as it is not time yet.", eventData.getTopic());
                    getEventQueue().enqueue(eventData);
                    continue;
                }
                listToNotify.add(eventData);
            }
            if (!listToNotify.isEmpty()) {
                LOGGER.debug("List not empty. Going to fire events");
                // Delivery starts at retry count 0.
                retrySubscriber.fireEventWithRetry(entry.getKey(), getMatchingSubscribers(entry.getKey()), listToNotify, 0);
            }
        }
    }

    private synchronized Set<EventSubscriber> getMatchingSubscribers(String topic) {
        if (subscribers.isEmpty()) {
            LOGGER.debug("Subscriber list is empty.");
            return Collections.emptySet();
        }
        LOGGER.debug("Finding matching subscriber fot topic: {}.", topic);
        String topicWithoutSlash = sanitizeTopic(topic);

        Set<EventSubscriber> topicSubscribers = getExactMatchingSubscribers(topicWithoutSlash);

        // The slash limits matching to real child topics: for "orders", "orders/created" matches
        // but "ordersx" does not.
        String topicWithSlash = topicWithoutSlash + "/";
        addChildSubscribers(topicWithSlash, topicSubscribers);
        LOGGER.trace("Found {} matching subscribers for event {}", topicSubscribers.size(), topic);
        return topicSubscribers;
    }

    private void subscribeCore(String topic, EventSubscriber eventSubscriber, boolean unsubscribeOnDestroy) {
        LOGGER.debug("Subscribing event subscriber for topic {}", topic);
        throwIfTopicOrSubscriberIsInvalid(topic, eventSubscriber);
        topic = sanitizeTopic(topic);
        // compute runs atomically per key, so concurrent subscribes to a new topic share one inner
        // map; re-subscribing an equal subscriber keeps one entry and overwrites its flag.
        subscribers.compute(topic, (kTopic, vTopicSubscribers) -> {
            if (vTopicSubscribers == null) {
                vTopicSubscribers = new ConcurrentHashMap<>();
            }
            vTopicSubscribers.put(eventSubscriber, unsubscribeOnDestroy);
            return vTopicSubscribers;
        });
        LOGGER.debug("Subscribed event subscriber for topic {}", topic);
    }

    private Set<EventSubscriber> getExactMatchingSubscribers(String topicWithoutSlash) {
        final Set<EventSubscriber> topicSubscribers = new LinkedHashSet<>();
        if (subscribers.containsKey(topicWithoutSlash)) {
            topicSubscribers.addAll(subscribers.get(topicWithoutSlash).keySet());
        }
        return topicSubscribers;
    }

    private void addChildSubscribers(String topicWithSlash, Set<EventSubscriber> topicSubscribers) {
        for (String subscribedTopic: subscribers.keySet()) {
            if (subscribedTopic.startsWith(topicWithSlash)) {
                topicSubscribers.addAll(subscribers.get(subscribedTopic).keySet());
            }
        }
    }

    private static ConcurrentHashMap<EventSubscriber, Boolean> unsubscribe(String topic, EventSubscriber eventSubscriber, ConcurrentHashMap<EventSubscriber, Boolean> topicSubscribers) {
        topicSubscribers.remove(eventSubscriber);
        if (topicSubscribers.isEmpty()) {
            LOGGER.debug("Subscriber list empty for topic {}", topic);
            topicSubscribers = null;
        }
        return topicSubscribers;
    }

    private static ConcurrentHashMap<EventSubscriber, Boolean> unsubscribeOnDestroy(String topic, ConcurrentHashMap<EventSubscriber, Boolean> topicSubscribers) {
        for (EventSubscriber eventSubscriber: topicSubscribers.keySet()) {
            // unsubscribe returns null once the last subscriber goes, which the null check guards
            // and which makes computeIfPresent drop the topic; subscribers flagged false stay.
            if (topicSubscribers != null && topicSubscribers.get(eventSubscriber)) {
                topicSubscribers = unsubscribe(topic, eventSubscriber, topicSubscribers);
            }
        }
        return topicSubscribers;
    }

    private static String sanitizeTopic(String topic) {
        // Only one trailing slash is removed, so "a//" becomes "a/"; lowercasing uses the default
        // locale.
        return StringUtils.removeEnd(topic, "/").toLowerCase();
    }

    private static void throwIfTopicOrSubscriberIsInvalid(String eventType, EventSubscriber eventSubscriber) {
        // isBlank rejects null, empty and whitespace-only topics.
        if (StringUtils.isBlank(eventType)) {
            LOGGER.error("Empty topic.");
            throw new IllegalArgumentException("Topic cannot be null or empty.");
        }
        if (eventSubscriber == null) {
            LOGGER.error("Null event subscriber.");
            throw new IllegalArgumentException("Event subscriber cannot be null.");
        }
    }

}
