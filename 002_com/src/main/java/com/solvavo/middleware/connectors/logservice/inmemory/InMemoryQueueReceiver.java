/*
 * Consumes the in-memory metrics queue on one pool thread, fetching batches and passing each to
 * the supplied message processor until told to stop.
 */
package com.solvavo.middleware.connectors.logservice.inmemory;

import com.wellato.metrics.MessageProcessing;
import com.solvavo.middleware.connectors.logservice.MetricsProperties;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InMemoryQueueReceiver implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(InMemoryQueueReceiver.class);

    /**
     * Read once from configuration when the class loads and shared by every receiver.
     */
    private static final Integer BATCH_FETCH_SIZE = (Integer) MetricsProperties.METRICS_MEMORY_QUEUE_BATCH_FETCH_SIZE
        .getFromConfig();

    private final int consumerId;

    private final MemoryQueue memoryQueue;

    private final MessageProcessing messageProcessing;

    /**
     * volatile, so that a stopProcessing call from another thread is seen by the consumer loop.
     */
    private volatile boolean executeConsumer = true;

    public InMemoryQueueReceiver(int consumerId, MemoryQueue memoryQueue, MessageProcessing messageProcessing) {
        this.consumerId = consumerId;
        this.memoryQueue = memoryQueue;
        this.messageProcessing = messageProcessing;
    }

    @Override
    public void run() {
        try {
            processMessages();
        } catch (InterruptedException e) {
            // An interrupt while waiting on the queue ends the loop and is only logged here.
            LOGGER.error("Failed to create a new thread for queue receiver", e);
        }
    }

    private void processMessages() throws InterruptedException {
        LOGGER.debug("Initiated message consumer with name {}", consumerId);
        while (isExecuteConsumer()) {
            // Blocks until at least one message is queued, then returns between 1 and
            // BATCH_FETCH_SIZE messages; the stop flag is checked again only after the batch is
            // processed.
            List<String> messages = memoryQueue.getMessages(BATCH_FETCH_SIZE);
            LOGGER.trace("Messages fetched from memory queue for processing");
            messageProcessing.processMessages(messages);
        }
    }

    public void stopProcessing() {
        this.executeConsumer = false;
        LOGGER.debug("Stoped polling memory queue");
    }

    public boolean isExecuteConsumer() {
        return executeConsumer;
    }
}
