/*
 * Runs a fixed number of consumer threads over the in-memory metrics queue and hands each fetched
 * batch of message strings to MessageProcessing. getEventProcessor returns the same single
 * receiver instance to every caller, so all threads share it.
 */
package com.solvavo.middleware.metrics.impl;

import com.wellato.metrics.MessageProcessing;
import com.solvavo.middleware.api.events.impl.EventExecutor;
import com.solvavo.middleware.api.events.impl.EventProcessor;
import com.solvavo.middleware.api.events.impl.EventQueue;
import com.solvavo.middleware.metrics.MetricsProperties;

import java.util.List;

class InMemoryQueueConsumerThreadPool extends EventExecutor<String> {

	private final InMemoryQueueReceiver inMemoryQueueReceiver;

	InMemoryQueueConsumerThreadPool(int noOfConsumers, EventQueue<String> memoryQueue,
			MessageProcessing messageProcessing) {
		super(noOfConsumers, "KONY-METRICS-CONSUMER-THREAD-POOL-");
		inMemoryQueueReceiver = new InMemoryQueueReceiver(memoryQueue, messageProcessing);
	}

	@Override
	protected EventProcessor<String> getEventProcessor() {
		return inMemoryQueueReceiver;
	}

	private static class InMemoryQueueReceiver extends EventProcessor<String> {

		private final MessageProcessing messageProcessing;

		InMemoryQueueReceiver(EventQueue<String> memoryQueue, MessageProcessing messageProcessing) {
			// The batch size is read from config once, when the pool is built, so a changed
			// setting only takes effect in a newly built pool.
			super(memoryQueue, MetricsProperties.METRICS_MEMORY_QUEUE_BATCH_FETCH_SIZE.getFromConfig());
			this.messageProcessing = messageProcessing;
		}

		@Override
		protected void fireEvent(List<String> messages, boolean batchSlept) {
			// batchSlept is ignored here; every fetched batch goes straight to processMessages.
			messageProcessing.processMessages(messages);
		}

	}

}
