/*
 * Runs batches of callable tasks on one fixed-size executor and appends each task's Result to a
 * caller-supplied list. The constructor builds the pool over a shared unbounded queue. runTasks
 * blocks until its whole batch finishes. shutDown stops the pool and clears its reference, so it
 * must be the last call.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.dataobject.Result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * Runs service tasks on a fixed-size thread pool and collects their results
 *
 */
public class ServiceThreadPooler {
	private static final Logger LOGGER = Logger.getLogger(ServiceThreadPooler.class);
	private ThreadPoolExecutor threadPool = null;
	/**
	 * Unbounded, so tasks beyond the thread count wait here rather than being rejected.
	 */
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

	public ServiceThreadPooler(int poolNum, int keepAlive) {
		// Core and maximum sizes are equal, so the pool runs a fixed poolNum threads.
		threadPool = new ThreadPoolExecutor(poolNum, poolNum, keepAlive, TimeUnit.MILLISECONDS, queue);

	}

	public void runTasks(ArrayList taskList, ArrayList<Result> results) throws InterruptedException, ExecutionException {

		// invokeAll blocks until every task has finished and returns futures in task-list order,
		// so results follow taskList order.
		List<Future<Boolean>> futureList = threadPool.invokeAll(taskList);
		if (futureList != null && !futureList.isEmpty()) {
			for (Iterator itr = futureList.iterator(); itr.hasNext();) {
				Future<Result> futBool = (Future<Result>) itr.next();
				LOGGER.debug("Task Completed: " + futBool.isDone());
				// get rethrows a task's failure as ExecutionException, which ends the loop with
				// the earlier results already added.
				Result res = futBool.get();
				results.add(res);
			}
		}
		LOGGER.debug("Queue List BackLog Count: " + queue.size());

	}

	public void shutDown() {
		try {
			if (null != threadPool) {
				LOGGER.debug("Closing Object Pool ...");
				// New tasks are refused, but tasks already queued still run.
				threadPool.shutdown();
				LOGGER.debug("Closed Object Pool successfully ...");
			}
		} finally {
			if (null != threadPool && !threadPool.isShutdown()) {
				LOGGER.debug(" In finally Closing Object Pool ...");
				threadPool.shutdownNow();
				LOGGER.debug("In finally Closed Object Pool successfully ...");
			}

			threadPool = null;
			if (null != queue) {
				// Leftover queued tasks are cancelled without interruption before the queue is
				// emptied.
				for (Runnable task : queue) {
					if (task instanceof Future) {
						((Future<?>) task).cancel(false);
					}
				}
				queue.clear();
			}
		}
	}

}
