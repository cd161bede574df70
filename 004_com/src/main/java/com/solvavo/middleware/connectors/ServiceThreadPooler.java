/*
 * Runs batches of Result-producing tasks on a fixed-size thread pool backed by its own queue.
 * runTasks waits until every task in a batch has finished, then appends their results to the
 * caller's list in submission order. shutDown stops the pool and empties the shared queue, so the
 * pool cannot take new tasks afterwards.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.NamedThreadFactory;
import com.solvavo.middleware.dataobject.Result;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceThreadPooler {

    private static final Logger LOGGER = Logger.getLogger(ServiceThreadPooler.class);
    /**
     * Unbounded queue shared with the pool. Because the core and maximum sizes are equal, the pool
     * never grows beyond someNum threads, and extra tasks wait here.
     */
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor threadPool;

    public ServiceThreadPooler(int someNum, int keepAliveTime) {
        // Core and maximum size are both someNum; keepAliveTime is read as milliseconds.
        this.threadPool = new ThreadPoolExecutor(someNum, someNum, (long) keepAliveTime, TimeUnit.MILLISECONDS, queue, new NamedThreadFactory("KONY-SERVER-SERVICE-THREAD-POOL-", true));
    }

    public void runTasks(List<? extends Callable<Result>> callableTasks, List<Result> errors) throws InterruptedException, ExecutionException {
        // invokeAll blocks until every task completes and returns the futures in the same order as
        // callableTasks.
        List<Future<Result>> invokeAll = threadPool.invokeAll(callableTasks);
        for (Future<Result> future : invokeAll) {
            LOGGER.D().debugLog(Logger.T, "Task Completed: {}", future.isDone());
            // Each task's Result is appended, not only the failed ones. If a task threw, get
            // rethrows it as an ExecutionException, which ends the loop and leaves later results
            // out of the list.
            errors.add(future.get());
        }
        LOGGER.D().debugLog(Logger.T, "Queue List BackLog Count: {}", queue.size());
    }

    public void shutDown() {
        try {
            if (!threadPool.isShutdown()) {
                LOGGER.D().debugLog(Logger.T, "Closing ThreadPool...");
                // After shutdown, already queued tasks still run, new submissions are rejected,
                // and isShutdown becomes true.
                threadPool.shutdown();
                LOGGER.D().debugLog(Logger.T, "Closed ThreadPool successfully");
            }
        } finally {
            // Runs even when shutdown throws. The second check only calls shutdownNow if the pool
            // was never marked shut down.
            queue.clear();
            if (!threadPool.isShutdown()) {
                LOGGER.D().debugLog(Logger.T, "In finally closing ThreadPool...");
                threadPool.shutdownNow();
                LOGGER.D().debugLog(Logger.T, "In finally closed ThreadPool successfully");
            }
        }
    }

}
