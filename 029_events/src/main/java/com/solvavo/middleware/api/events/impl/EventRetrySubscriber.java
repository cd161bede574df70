/*
 * Delivers a batch of events to subscribers and reschedules the parts that fail.
 * fireEventWithRetry calls each subscriber through notify and collects the events it failed on.
 * enqueueRetryEvent then either sends them through the shared EventNotifierImpl as a delayed
 * EventRetryData, or marks them FAILED_TO_NOTIFY once the limit is reached. When a retry event
 * arrives in onEvent, it is unwrapped and fed back into fireEventWithRetry for the single failed
 * subscriber with its raised count.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventStatus;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.EventSubscriberException;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class EventRetrySubscriber implements EventSubscriber {
    private static final Logger LOGGER = LogManager.getLogger(EventRetrySubscriber.class);
    private final EventNotifierImpl eventNotifier;

    EventRetrySubscriber(final EventNotifierImpl eventNotifier) {
        this.eventNotifier = eventNotifier;
    }

    @Override
    public void onEvent(final EventData eventData) {
        // Only EventRetryData carries the topic, subscriber and count needed for a retry; anything
        // else is logged and dropped.
        if (!(eventData instanceof EventRetryData)) {
            LOGGER.error("Event {} is invalid.", eventData);
            return;
        }
        EventRetryData retryEvent = (EventRetryData) eventData;
        // A fresh one-element set limits the retry to the subscriber that failed, so subscribers
        // that succeeded are not called again.
        Set<EventSubscriber> eventSubscribers = new HashSet<>();
        eventSubscribers.add(retryEvent.getActualSubscriber());
        fireEventWithRetry(retryEvent.getActualTopic(), eventSubscribers,
                retryEvent.getActualEvents(), retryEvent.getRetryCount());
    }

    /**
     * @param topic
     * @param eventSubscribers
     * @param eventData
     * @param retryCount        Retry count - 0 means it's the first attempt
     */
    public void fireEventWithRetry(String topic, final Set<EventSubscriber> eventSubscribers,
                                   final Set<EventData> eventData, final int retryCount) {
        LOGGER.debug("Inside fire event with retry for topic {}.", topic);
        int performanceThresholdInMillis = 1000;
        // Each event has one status shared by all subscribers. An event that fails for one
        // subscriber therefore stays RETRYING even if the others succeed.
        eventData.forEach(e -> e.setStatus(EventStatus.PROCESSING));
        for (EventSubscriber eventSubscriber : eventSubscribers) {
            Set<EventData> failedEvents = null;
            try {
                long startTime = System.currentTimeMillis();
                notify(eventData, eventSubscriber, retryCount);
                long timeTakenInMillis = System.currentTimeMillis() - startTime;
                if (timeTakenInMillis > performanceThresholdInMillis) {
                    LOGGER.info("Batch event with topic {} for subscriber {} taking long time: {} ms.",
                            topic, eventSubscriber.getClass().getSimpleName(), timeTakenInMillis);
                }
            } catch (final EventSubscriberException e) {
                LOGGER.warn("{} occurred while processing events.", e.getClass().getSimpleName(), e);
                // Only the events the subscriber reports are retried. If the exception reports
                // null or an empty set, nothing is retried and the events end up PROCESSED.
                failedEvents = e.getFailedEventData();
            } catch (final RuntimeException e) {
                LOGGER.warn("{} occurred while processing events.", e.getClass().getSimpleName(), e);
                // A runtime failure gives no per-event detail, so the whole batch is retried for
                // this subscriber.
                failedEvents = eventData;
            }
            if (failedEvents != null && !failedEvents.isEmpty()) {
                failedEvents.forEach(e -> e.setStatus(EventStatus.RETRYING));
                enqueueRetryEvent(topic, eventSubscriber, failedEvents, retryCount);
            }
        }
        // Only events that no subscriber reported as failed are still PROCESSING, so only they
        // become PROCESSED.
        eventData.stream().filter(e -> e.getStatus() == EventStatus.PROCESSING)
                .forEach(e -> e.setStatus(EventStatus.PROCESSED));
    }

    private void notify(final Set<EventData> eventData,
                        final EventSubscriber eventSubscriber, final int retryCount) {
        // Count 0 is the first delivery and counts toward subscriber totals; later attempts count
        // as retries instead.
        if (retryCount == 0) {
            eventData.forEach(e -> e.getMonitoringData().incrementSubscriberCount());
        } else {
            eventData.forEach(e -> e.getMonitoringData().incrementSubscriberRetryCount());
        }
        eventSubscriber.onEvent(eventData);
    }

    /**
     * @param topic
     * @param failedSubscriber
     * @param eventData
     * @param retryCount        Retry count - 0 means it's the first attempt
     */
    private void enqueueRetryEvent(String topic, EventSubscriber failedSubscriber,
                                   final Set<EventData> eventData, final int retryCount) {
        final int maxRetryCount = EventProperties.MAX_RETRY_COUNT.getFromConfig();
        // With the default limit of 3, attempts run with counts 0, 1, 2 and 3. A failure at count
        // 3 fails this test, and the events are given up.
        if (retryCount < maxRetryCount) {
            eventNotifier.notify(getRetryEvent(topic, failedSubscriber, eventData, retryCount));
        } else {
            LOGGER.warn("Event batch of size {}  with {} failed {} times for {} subscriber. " +
                            "Not retrying any more.", eventData.size(), topic, maxRetryCount,
                    failedSubscriber.getClass().getSimpleName());
            eventData.forEach(e -> e.setStatus(EventStatus.FAILED_TO_NOTIFY));
        }
    }

    private EventData getRetryEvent(final String topic, EventSubscriber failedSubscriber,
                                    final Set<EventData> eventData, final int retryCount) {

        final int retryDelay = EventProperties.RETRY_DELAY_IN_MILLIS.getFromConfig();
        LOGGER.warn("Event batch of size {} with {} queued for retry for {} subscribers. " +
                        "Retry count = {}, delay = {}.", eventData.size(), topic,
                failedSubscriber.getClass().getSimpleName(), retryCount, retryDelay);

        // The count is raised here, so when the retry runs, notify counts it as a retry and not as
        // a first delivery.
        EventData retryEvent = new EventRetryData(topic, failedSubscriber, eventData, retryCount + 1);
        retryEvent.setType(EventRetryData.RETRY_EVENT_TYPE);
        retryEvent.setProducer(EventRetryData.RETRY_EVENT_PRODUCER);
        retryEvent.setDelayNotificationInMilliseconds(retryDelay);
        return retryEvent;
    }
}
