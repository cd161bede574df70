/*
 * Runs batches of Result-producing tasks on a fixed-size thread pool and collects their results.
 * runTasks blocks until the whole batch is done; shutDown releases the pool, after which this
 * object cannot run tasks again.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.dataobject.Result;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceThreadPooler {
	private static final Logger LOGGER = LogManager.getLogger(ServiceThreadPooler.class);

	private ThreadPoolExecutor threadPool;
	private final LinkedBlockingQueue<Runnable> queue;

	public ServiceThreadPooler(int poolNum, int keepAlive) {
		queue = new LinkedBlockingQueue<>();
		// Core and maximum size are both poolNum and the queue is unbounded, so at most poolNum
		// tasks run at once while the rest wait; keepAlive is read as milliseconds.
		threadPool = new ThreadPoolExecutor(poolNum, poolNum, keepAlive, TimeUnit.MILLISECONDS, queue);
	}

	public void runTasks(List<? extends Callable<Result>> taskList, List<Result> results)
			throws InterruptedException, ExecutionException {

		// invokeAll returns only after every task has finished or failed, so the get calls below
		// do not block.
		List<Future<Result>> futureList = threadPool.invokeAll(taskList);

		for (Future<Result> futBool : futureList) {
			LOGGER.debug("Task Completed: {}", futBool.isDone());
			// Results are added in task-list order; a failed task makes get throw
			// ExecutionException, leaving earlier results in the list and later ones missing.
			Result res = futBool.get();
			results.add(res);
		}
		LOGGER.debug("Queue List BackLog Count: {}", queue.size());
	}

	public void shutDown() {
		try {
			if (threadPool != null) {
				LOGGER.debug("Closing Object Pool ...");
				threadPool.shutdown();
				LOGGER.debug("Closed Object Pool successfully ...");
			}
		} finally {
			// A completed shutdown sets the shut-down state, so shutdownNow runs only when
			// shutdown threw.
			if (threadPool != null && !threadPool.isShutdown()) {
				LOGGER.debug(" In finally Closing Object Pool ...");
				threadPool.shutdownNow();
				LOGGER.debug("In finally Closed Object Pool successfully ...");
			}
			threadPool = null;
			if (queue != null) {
				queue.clear();
			}
		}
	}
}
