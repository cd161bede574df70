/*
 * Holds one bounded, blocking queue of metrics message strings shared between producers and
 * consumers, with its capacity read from configuration when the singleton is created.
 */
package com.solvavo.middleware.connectors.logservice.inmemory;

import com.solvavo.middleware.connectors.logservice.MetricsProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MemoryQueue {

    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>(
        (Integer) MetricsProperties.METRICS_QUEUE_MAX_CAPACITY.getFromConfig());

    private static final MemoryQueue MEMORY_QUEUE = new MemoryQueue();

    private MemoryQueue() {

    }

    public static MemoryQueue getInstance() {
        return MEMORY_QUEUE;
    }

    public BlockingQueue<String> getQueue() {
        return queue;
    }

    public boolean putMessage(String message) {
        return queue.offer(message);
    }

    public String getMessage() throws InterruptedException {
        return queue.take();
    }

    public List<String> getMessages(int batchSize) throws InterruptedException {
        /* take first message */
        List<String> messagesBatch = new ArrayList<>(batchSize);
        // take waits for a first message; drainTo then moves up to batchSize - 1 more without
        // waiting, so with batchSize 10 and 4 queued the batch holds 4.
        messagesBatch.add(queue.take());
        queue.drainTo(messagesBatch, batchSize - 1);
        return messagesBatch;
    }

}
