/*
 * Buffers metrics JSON messages in a bounded in-memory queue. Once started with a data source, it
 * drains them through a consumer thread pool backed by MessageProcessing. A single instance is
 * exposed through a lazy holder class. start must run before anything is consumed, and shutdown
 * stops the pool only if one was created.
 */
package com.solvavo.middleware.metrics.impl;

import com.wellato.metrics.MessageProcessing;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.solvavo.middleware.api.events.impl.EventQueue;
import com.solvavo.middleware.metrics.MetricsProperties;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class InMemoryQueueLogService extends AbstractQueueService {

	/**
	 * logger instance
	 */
	private static final Logger LOGGER = LogManager.getLogger(InMemoryQueueLogService.class);

	/**
	 * Capacity is read from config once, when the singleton is constructed.
	 */
	private final EventQueue<String> memoryQueue = new EventQueue<>(
			MetricsProperties.METRICS_QUEUE_MAX_CAPACITY.getFromConfig());

	private InMemoryQueueConsumerThreadPool inMemoryQueueConsumerThreadPool;

	/**
	 * Thread safe lazy initialization singleton holder
	 */
	private static class InMemoryQueueLogServiceHolder {
		private static InMemoryQueueLogService instance = new InMemoryQueueLogService();
	}

	public static InMemoryQueueLogService getInstance() {
		return InMemoryQueueLogServiceHolder.instance;
	}

	@Override
	public boolean pushMessage(JSONObject jsonObject) {
		try {
			// Serialising at push time snapshots the object, so callers can keep mutating and
			// re-pushing the same JSONObject without altering messages already queued.
			String messageSentToMetrics = jsonObject.toString();
			LOGGER.debug("Message sent to metrics: {}", messageSentToMetrics);
			boolean messageInsertSuccess = memoryQueue.enqueue(messageSentToMetrics);
			if (!messageInsertSuccess) {
				LOGGER.warn("Queue has reached its maximum depth, insertion failed");
			} else
				LOGGER.trace("Message successfully sent.");
			return messageInsertSuccess;
		} catch (Exception e) {
			LOGGER.error("Error while pushing message into queue", e);
			return false;
		}
	}

	@Override
	public void start(DataSource dataSource) {

		// With a null data source no consumers start, so messages pile up until capacity is
		// reached and further pushes return false.
		if (dataSource != null) {
			LOGGER.info("Initializing in-memory queue metrics processing");
			MessageProcessing messageProcessing = new MessageProcessing(dataSource,
					DatabaseManagerFactory.getDatabaseManager().getDatabaseType(dataSource));
			inMemoryQueueConsumerThreadPool = new InMemoryQueueConsumerThreadPool(
					MetricsProperties.METRICS_MEMORY_QUEUE_CONSUMERS_COUNT.getFromConfig(), memoryQueue,
					messageProcessing);
			inMemoryQueueConsumerThreadPool.start();
		}

	}
	
	@Override
	public void shutdown() {
		// Still null when start never received a data source.
		if(inMemoryQueueConsumerThreadPool != null) {
			inMemoryQueueConsumerThreadPool.shutdown();
		}
	}
}
