/*
 * Owns a fixed-size thread pool and runs the subclass's EventProcessor on it. start submits the
 * same processor once per thread, so every thread loops over one shared queue. shutdown stops the
 * processor loop, closes the pool, waits up to one second, then drains what is left in the queue
 * on the calling thread.
 */
package com.solvavo.middleware.api.events.impl;

import com.wellato.mobilefabric.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class EventExecutor<T> {

    private static final Logger LOGGER = LogManager.getLogger(EventExecutor.class);
    private final ExecutorService executorService;
    private final int concurrentConsumersCount;

    protected EventExecutor(final int consumersCount, final String threadNamePrefix) {
        LOGGER.debug("Creating events consumer thread pool with consumer count {}", consumersCount);
        this.concurrentConsumersCount = consumersCount;
        executorService = Executors.newFixedThreadPool(consumersCount, new NamedThreadFactory(threadNamePrefix));
    }

    public void start() {
        LOGGER.debug("Starting events queue consumer threads. Consumers count: {}.", concurrentConsumersCount);
        final EventProcessor<T> eventProcessor = getEventProcessor();
        if (eventProcessor != null) {
            // With consumersCount 4, four tasks run the same processor at once. A null processor
            // leaves the pool idle.
            IntStream.range(0, concurrentConsumersCount).forEach(i -> executorService.execute(eventProcessor));
        }
    }

    public void shutdown() {
        LOGGER.debug("Before stopping events consumer thread pool");
        int waitForTerminationInSecs = 1;
        final EventProcessor<T> eventProcessor = getEventProcessor();
        if (eventProcessor == null) {
            executorService.shutdown();
            return;
        }
        // The stop flag is set before the pool is shut down, so running loops exit after their
        // current batch.
        getEventProcessor().shutdown();
        executorService.shutdown();
        try {
            executorService.awaitTermination(waitForTerminationInSecs, TimeUnit.SECONDS);
            // This runs even if threads are still busy, because the result of awaitTermination is
            // ignored. Left-over events are fired with delay checks off.
            getEventProcessor().processLeftOverEvents();
        } catch (InterruptedException e) {
            LOGGER.warn("Shutdown process interrupted", e);
        }
        LOGGER.debug("Successfully shutdown events consumer thread pool");
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    protected abstract EventProcessor<T> getEventProcessor();
}
