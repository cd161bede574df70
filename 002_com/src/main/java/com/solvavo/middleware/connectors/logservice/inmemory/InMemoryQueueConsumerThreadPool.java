/*
 * Runs the consumers that drain the in-memory metrics queue, through a single instance built at
 * class load with its consumer count read from configuration. The fixed thread pool has exactly as
 * many threads as consumers, so startQueueConsumers gives each receiver its own thread to loop on.
 * shutDownPool signals every tracked receiver to stop, then shuts the executor down and forgets
 * the receivers.
 */
package com.solvavo.middleware.connectors.logservice.inmemory;

import com.wellato.metrics.MessageProcessing;
import com.solvavo.middleware.connectors.logservice.MetricsProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InMemoryQueueConsumerThreadPool {

    private static final Logger LOGGER = LogManager.getLogger(InMemoryQueueConsumerThreadPool.class);

    private final ExecutorService executorService;

    private final int concurrentConsumersCount;

    private final List<InMemoryQueueReceiver> inMemoryQueueReceivers;

    private static InMemoryQueueConsumerThreadPool inMemoryQueueConsumerThreadPool = new InMemoryQueueConsumerThreadPool(
        (Integer) MetricsProperties.METRICS_MEMORY_QUEUE_CONSUMERS_COUNT.getFromConfig());

    private InMemoryQueueConsumerThreadPool(int consumersCount) {
        LOGGER.debug("Createating consumer thread pool with consumer count {}", consumersCount);
        this.concurrentConsumersCount = consumersCount;
        inMemoryQueueReceivers = new ArrayList<>(consumersCount);
        // Threads are named with a counter starting at 1, so a pool of 3 yields the suffixes 1, 2
        // and 3.
        executorService = Executors.newFixedThreadPool(consumersCount, new ThreadFactory() {
            private final AtomicInteger integer = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "KONY-METRICS-CONSUMER-THREAD-POOL-" + integer.getAndIncrement());
            }
        });
    }

    public static InMemoryQueueConsumerThreadPool getInstance() {
        return inMemoryQueueConsumerThreadPool;
    }

    public void startQueueConsumers(MemoryQueue memoryQueue, MessageProcessing messageProcessing) {
        LOGGER.debug("Starting metrics queue consumers");
        // A second call submits more receivers than there are threads; because each receiver loops
        // until stopped, the extra ones wait in the executor's queue.
        IntStream.range(0, getConcurrentConsumersCount()).forEach(consumerId -> {
            InMemoryQueueReceiver inMemoryQueueLogService = new InMemoryQueueReceiver(consumerId, memoryQueue,
                messageProcessing);
            executorService.execute(inMemoryQueueLogService);
            inMemoryQueueReceivers.add(inMemoryQueueLogService);
        });
    }

    public void shutDownPool() {
        LOGGER.debug("Before stopping the consumer thread pool");
        inMemoryQueueReceivers.forEach(inmqr -> inmqr.stopProcessing());
        // shutdown accepts no new tasks and does not interrupt running ones, so a receiver ends
        // only once its loop sees the cleared flag.
        executorService.shutdown();
        inMemoryQueueReceivers.clear();
        LOGGER.debug("Successfully shutdown consumer thread pool");
    }

    public int getConcurrentConsumersCount() {
        return concurrentConsumersCount;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<InMemoryQueueReceiver> getInMemoryQueueReceivers() {
        return inMemoryQueueReceivers;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
