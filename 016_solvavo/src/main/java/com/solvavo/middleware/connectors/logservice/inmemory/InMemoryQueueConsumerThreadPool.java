/*
 * Runs a fixed number of consumer threads that drain the shared in-memory metrics queue and pass
 * each fetched batch of JSON strings to MessageProcessing. The constructor builds a single
 * receiver around the queue and the MessageProcessing instance, and getEventProcessor always
 * returns that same receiver.
 */
package com.solvavo.middleware.connectors.logservice.inmemory;

import com.wellato.metrics.MessageProcessing;
import com.solvavo.middleware.api.events.impl.EventExecutor;
import com.solvavo.middleware.api.events.impl.EventProcessor;
import com.solvavo.middleware.api.events.impl.EventQueue;
import com.solvavo.middleware.connectors.logservice.MetricsProperties;

import java.util.List;

class InMemoryQueueConsumerThreadPool extends EventExecutor<String> {

    private final InMemoryQueueReceiver inMemoryQueueReceiver;

    InMemoryQueueConsumerThreadPool(int consumersCount, final EventQueue<String> memoryQueue, MessageProcessing messageProcessing) {
        super(consumersCount, "KONY-METRICS-CONSUMER-THREAD-POOL-");
        this.inMemoryQueueReceiver = new InMemoryQueueReceiver(memoryQueue, messageProcessing);
    }

    @Override
    protected EventProcessor<String> getEventProcessor() {
        return inMemoryQueueReceiver;
    }


    private static class InMemoryQueueReceiver extends EventProcessor<String> {
        private final MessageProcessing messageProcessing;

        InMemoryQueueReceiver(EventQueue<String> memoryQueue, MessageProcessing messageProcessing) {
            // The batch fetch size is read from config each time a receiver is built, and the cast
            // assumes the property holds an Integer.
            super(memoryQueue, (Integer) MetricsProperties.METRICS_MEMORY_QUEUE_BATCH_FETCH_SIZE.getFromConfig());
            this.messageProcessing = messageProcessing;
        }

        @Override
        protected void fireEvent(List<String> messages) {
            // The whole fetched batch goes to processMessages in one call.
            messageProcessing.processMessages(messages);
        }
    }
}
