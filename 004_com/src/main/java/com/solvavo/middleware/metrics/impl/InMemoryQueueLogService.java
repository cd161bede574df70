/*
 * Keeps metrics messages as JSON strings in a bounded in-memory queue. A pool of consumer threads
 * drains the queue and passes each message to MessageProcessing, which is built on the data source
 * given to start. pushMessage is the producer side and returns false when enqueue fails or throws,
 * so the base class reports Failure. start must run with a non-null data source before any
 * consumer exists, and shutdown stops the pool only if one was started.
 */
package com.solvavo.middleware.metrics.impl;

import com.wellato.metrics.MessageProcessing;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.events.impl.EventQueue;
import com.solvavo.middleware.metrics.MetricsProperties;
import com.solvavo.middleware.metrics.MetricsUtils;

import javax.sql.DataSource;

import org.json.JSONObject;

/**
 * Log service which uses an in-memory queue. The queue capacity is bounded by
 * the {@link MetricsProperties#METRICS_QUEUE_MAX_CAPACITY} value.
 *
 */
public class InMemoryQueueLogService extends AbstractQueueService {

    private static final Logger LOGGER = Logger.getLogger(InMemoryQueueLogService.class);

    /**
     * The capacity is read once, when the singleton is built, and the configured value must be an
     * Integer.
     */
    private final EventQueue<String> memoryQueue = new EventQueue<>(MetricsProperties.METRICS_QUEUE_MAX_CAPACITY.getFromConfig());
    private InMemoryQueueConsumerThreadPool inMemoryQueueConsumerThreadPool;

    private static class InMemoryQueueLogServiceHolder {
        /**
         * Created on the first getInstance call through the holder class, which the JVM
         * initialises once, so every caller shares one queue.
         */
        private static InMemoryQueueLogService instance = new InMemoryQueueLogService();
    }

    public static InMemoryQueueLogService getInstance() {
        return InMemoryQueueLogServiceHolder.instance;
    }

    @Override
    public boolean pushMessage(JSONObject message) {
        try {
            String messageSentToMetrics = message.toString();
            boolean messageInsertSuccess = this.memoryQueue.enqueue(messageSentToMetrics);

            if (LOGGER.D().isDebugEnabled()) {
                LOGGER.D().debugLog(Logger.T, "Message sent to metrics: {}", MetricsUtils.getPayloadToLog(message));
            }

            if (!messageInsertSuccess) {
                LOGGER.W().warnLog(Logger.T,
                        "Queue has reached its maximum depth, insertion failed");
            } else {
                LOGGER.D().traceLog(Logger.T, "Message successfully sent.");
            }

            return messageInsertSuccess;
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error while pushing message into queue", e);
            return false;
        }
    }

    @Override
    public void start(DataSource dataSource) {
        // Consumers are started only when a data source is available
        if (dataSource != null) {
            LOGGER.I().infoLog(Logger.T, "Initializing in-memory queue metrics processing");
            // The database type is read from the data source so MessageProcessing can work with
            // that database.
            MessageProcessing messageProcessing = new MessageProcessing(dataSource, DatabaseManagerFactory.getDatabaseManager()
                    .getDatabaseType(dataSource));
            // The consumers read the same queue instance that pushMessage fills; their count comes
            // from configuration.
            this.inMemoryQueueConsumerThreadPool = new InMemoryQueueConsumerThreadPool(MetricsProperties.METRICS_MEMORY_QUEUE_CONSUMERS_COUNT.getFromConfig(),
                    this.memoryQueue, messageProcessing);
            this.inMemoryQueueConsumerThreadPool.start();
        }

    }

    @Override
    public void shutdown() {
        // The pool is null when start was never called or had no data source, and then there is
        // nothing to stop.
        if (this.inMemoryQueueConsumerThreadPool != null) {
            this.inMemoryQueueConsumerThreadPool.shutdown();
        }
    }
}
