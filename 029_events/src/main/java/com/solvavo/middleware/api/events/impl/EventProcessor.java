/*
 * Consumer loop run by each pool thread. It repeatedly dequeues up to batchSize events into a
 * reused list and passes them to fireEvent, until the shared stop flag is set. After stopping,
 * processLeftOverEvents takes everything still queued in one batch and fires it with delay checks
 * off.
 */
package com.solvavo.middleware.api.events.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class EventProcessor<T> implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(EventProcessor.class);
    private final EventQueue<T> eventQueue;
    private final int batchSize;
    /**
     * An AtomicBoolean, so the flag set by shutdown on one thread is seen by every consumer
     * thread.
     */
    private final AtomicBoolean stopProcessing;

    public EventProcessor(final EventQueue<T> eventQueue, final int batchSize) {
        this.eventQueue = eventQueue;
        this.batchSize = batchSize;
        this.stopProcessing = new AtomicBoolean(false);
    }

    protected EventQueue<T> getEventQueue() {
        return eventQueue;
    }

    public boolean hasStoppedProcessing() {
        return stopProcessing.get();
    }

    @Override
    public void run() {
        LOGGER.debug("Events processing is starting.");
        // Several threads call run on the same processor at once, so each thread keeps its own
        // list and clears it every round.
        final List<T> eventBatch = new ArrayList<>(batchSize);
        while (!hasStoppedProcessing()) {
            try {
                eventBatch.clear();
                processEvents(eventBatch);
            } catch (InterruptedException e) {
                // An interrupt is logged and the loop goes on. Only the stop flag ends it.
                LOGGER.warn("Events processing interrupted.", e);
            }
        }
        LOGGER.debug("Events processing thread exiting.");
    }

    public void shutdown() {
        LOGGER.debug("Events processing is shutting down.");
        stopProcessing.set(true);
    }

    public void processLeftOverEvents() throws InterruptedException {
        LOGGER.debug("Processing left over events.");
        if (eventQueue.size() > 0) {
            final List<T> leftOverEvents = new ArrayList<>();
            eventQueue.dequeue(leftOverEvents, eventQueue.size());
            fireEvent(leftOverEvents, false);
        }
    }

    protected void processEvents(List<T> eventBatch) throws InterruptedException {
        // dequeue is allowed to throw InterruptedException, so it can wait, and the stop flag is
        // checked only after it returns.
        eventQueue.dequeue(eventBatch, batchSize);
        fireEvent(eventBatch, true);
    }

    protected abstract void fireEvent(List<T> eventBatch, boolean waitForDelay);
}
