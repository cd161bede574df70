/*
 * Runs a background thread that periodically closes expired connections in a pooled connection
 * manager, along with connections idle for more than 30 s. One instance exists at a time:
 * getInstance creates it and shutdown wakes the loop, ends it and clears the instance.
 */
package com.solvavo.middleware.connectors.utility;

import java.util.concurrent.TimeUnit;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

final class IdleConnectionTimeoutThread extends Thread {

	private final Object syncObj = new Object();
	private boolean isExecuted;
	private final PoolingHttpClientConnectionManager connMgr;
	private final long timeout;
	private static final int IDLE_CONNECTION_TIMEOUT_IN_SECS = 30;
	private static IdleConnectionTimeoutThread instance;
	private volatile boolean shutdown;

	public boolean isExecuted() {
		return isExecuted;
	}

	/**
	 * @param connMgr
	 * @param timeout
	 *            timeout in milli seconds
	 */
	private IdleConnectionTimeoutThread(PoolingHttpClientConnectionManager connMgr, long timeout) {
		super("HttpClientIdleConnectionTimeoutThread");
		this.connMgr = connMgr;
		this.timeout = timeout;
	}

	/**
	 * Synchronized so that concurrent first calls create only one thread; once an instance exists,
	 * its arguments are ignored.
	 */
	synchronized static IdleConnectionTimeoutThread getInstance(PoolingHttpClientConnectionManager connMgr,
			long timeout) {
		if (instance == null) {
			instance = new IdleConnectionTimeoutThread(connMgr, timeout);
		}
		return instance;
	}

	/**
	 * Never creates an instance, so this returns null before the first creation or after shutdown.
	 */
	public static IdleConnectionTimeoutThread getInstance() {
		return instance;
	}

	@Override
	public void run() {
		isExecuted = true;
		try {
			while (!shutdown) {
				synchronized (syncObj) {
					// Waits up to timeout ms, or until shutdown notifies. With a 15000 ms
					// interval, a connection idle for 31 s is closed on the next pass. A timeout
					// of zero waits until notified.
					syncObj.wait(timeout);
				}
				connMgr.closeExpiredConnections();
				connMgr.closeIdleConnections(IDLE_CONNECTION_TIMEOUT_IN_SECS, TimeUnit.SECONDS);
			}
		} catch (final InterruptedException ex) {
			// interruption ends the eviction loop
		}
	}

	public void shutdown() {
		shutdown = true;
		synchronized (syncObj) {
			syncObj.notifyAll();
		}
		// Clearing the instance makes the next getInstance build a new thread, because a finished
		// Thread cannot be started again.
		instance = null;
	}

	public static void terminateInstanceIfExists() {
		if (instance != null) {
			instance.shutdown();
		}

	}

}
