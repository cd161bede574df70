/*
 * Buffers metrics messages in a bounded in-memory queue and, once started with a data source,
 * drains them into that database through a consumer pool. pushMessage serialises a JSON message
 * and enqueues it, start builds a MessageProcessing for the data source's database type and starts
 * the pool, and shutdown stops the pool. The single instance comes from getInstance, and the queue
 * exists from construction, so messages can be pushed before start is called.
 */
package com.solvavo.middleware.connectors.logservice.inmemory;

import com.wellato.metrics.MessageProcessing;
import com.solvavo.middleware.api.events.impl.EventQueue;
import com.solvavo.middleware.connectors.logservice.AbstractQueueService;
import com.solvavo.middleware.connectors.logservice.MetricsProperties;
import com.solvavo.middleware.environment.MiddlewareDbManager;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class InMemoryQueueLogService extends AbstractQueueService {
    private static final Logger LOGGER = LogManager.getLogger(InMemoryQueueLogService.class);

    /**
     * Capacity is read from config once, when the singleton is created; pushMessage treats a false
     * result from enqueue as the queue being at this limit.
     */
    private final EventQueue<String> memoryQueue = new EventQueue<>((Integer) MetricsProperties.METRICS_QUEUE_MAX_CAPACITY.getFromConfig());

    private InMemoryQueueConsumerThreadPool inMemoryQueueConsumerThreadPool;

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation makes that happen once.
     */
    private static class InMemoryQueueLogServiceHolder {
        private static InMemoryQueueLogService instance = new InMemoryQueueLogService();
    }

    public static InMemoryQueueLogService getInstance() {
        return InMemoryQueueLogServiceHolder.instance;
    }

    @Override
    public boolean pushMessage(JSONObject message) {
        try {
            String messageSentToMetrics = message.toString();
            LOGGER.debug("Message sent to Metrics :{}", messageSentToMetrics);
            boolean messageInsertSuccess = memoryQueue.enqueue(messageSentToMetrics);

            if (!messageInsertSuccess) {
                LOGGER.warn("Queue has reached its maximum depth, insertion failed");
            }
            LOGGER.trace("Message successfully sent.");
            return true;
        } catch (Exception e) {
            LOGGER.error("Error while pushing message into queue with name ", e);
            return false;
        }
    }

    @Override
    public void start(DataSource dataSource) {
        // With a null data source no consumer pool is created, so pushed messages stay in the
        // queue and shutdown does nothing.
        if (dataSource != null) {
            LOGGER.info("Initializing in-memory queue metrics processing");
            MessageProcessing messageProcessing = new MessageProcessing(dataSource, MiddlewareDbManager.getDatabaseType(dataSource));
            this.inMemoryQueueConsumerThreadPool = new InMemoryQueueConsumerThreadPool(
                    (Integer) MetricsProperties.METRICS_MEMORY_QUEUE_CONSUMERS_COUNT.getFromConfig(), memoryQueue, messageProcessing);
            inMemoryQueueConsumerThreadPool.start();
        }
    }

    @Override
    public void shutdown() {
        if (inMemoryQueueConsumerThreadPool != null) {
            inMemoryQueueConsumerThreadPool.shutdown();
        }
    }
}
