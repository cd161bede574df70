/*
 * Bounded FIFO buffer of events between producers and consumers. Producers add with a non-blocking
 * enqueue that reports whether the event fit. Consumers block in dequeue until at least one event
 * is present, then take up to a batch.
 */
package com.solvavo.middleware.api.events.impl;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventQueue<T> {
    private static final Logger LOGGER = LogManager.getLogger(EventQueue.class);
    private final BlockingQueue<T> queue;

    EventQueue() {
        this(EventProperties.MAX_CAPACITY.getFromConfig());
    }

    public EventQueue(int maxCapacity) {
        queue = new LinkedBlockingQueue<>(maxCapacity);
        LOGGER.debug("Created event queue with max capacity: {}", maxCapacity);
    }

    public boolean enqueue(T eventData) {
        LOGGER.trace("Enqueue event: {}", eventData);
        return queue.offer(eventData);
    }

    /**
     * Appends to the caller's list rather than replacing it. take waits for the first event, then
     * drainTo moves at most batchSize - 1 more without waiting. A batchSize of 1000 yields between
     * 1 and 1000 events, and a batchSize below 1 still yields exactly one.
     */
    public void dequeue(List<T> eventBatch, int batchSize) throws InterruptedException {
        LOGGER.trace("Waiting on dequeue event");
        eventBatch.add(queue.take());

        queue.drainTo(eventBatch, batchSize - 1);
        LOGGER.debug("Dequeue event - number of events return: {}", eventBatch.size());
    }

    public boolean contains(T eventData) {
        LOGGER.trace("Checking status of event: {}", eventData);
        return queue.contains(eventData);
    }

    public int size() {
        return queue.size();
    }
}
