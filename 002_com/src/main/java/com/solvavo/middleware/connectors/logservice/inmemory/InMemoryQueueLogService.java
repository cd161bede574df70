/*
 * Feeds metrics messages into the shared in-memory queue as their JSON text, for the consumer pool
 * to pick up. One lazily built instance wraps the MemoryQueue singleton.
 */
package com.solvavo.middleware.connectors.logservice.inmemory;

import com.solvavo.middleware.connectors.logservice.AbstractQueueService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class InMemoryQueueLogService extends AbstractQueueService {

    private static final Logger LOGGER = LogManager.getLogger(InMemoryQueueLogService.class);

    private final MemoryQueue memoryQueue = MemoryQueue.getInstance();

    private static class InMemoryQueueLogServiceHolder {
        private static InMemoryQueueLogService instance = new InMemoryQueueLogService();
    }

    public static InMemoryQueueLogService getInstance() {
        return InMemoryQueueLogServiceHolder.instance;
    }

    @Override
    public boolean pushMessage(JSONObject jsonObject) {
        try {
            String messageSentToMetrics = jsonObject.toString();
            LOGGER.debug("Message sent to Metrics :{}", messageSentToMetrics);
            // offer does not block: when the queue is at its configured capacity the message is
            // dropped, a warning is logged and the method still returns true.
            boolean messageInsertSuccess = memoryQueue.putMessage(messageSentToMetrics);
            if (!messageInsertSuccess) {
                LOGGER.warn("Queue has reached its maximum depth, insertion failed");
            }
            LOGGER.trace("Message successfully sent.");
            return true;
        } catch (Exception exception) {
            LOGGER.error("Error while pushing message into queue with name ", exception);
            // False is returned only when an exception is thrown before or during insertion.
            return false;
        }
    }

    public MemoryQueue getMemoryQueue() {
        return memoryQueue;
    }

    @Override
    public void shutdownQueueClient() {
        /* As we are using in-memory we do not need to shutdownQueueClient any client */
    }
}
