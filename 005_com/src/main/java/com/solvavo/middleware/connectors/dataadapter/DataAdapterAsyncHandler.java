/*
 * Turns the adapter's callbacks into a blocking wait. Whichever of onSuccess or onError runs
 * stores its outcome and counts down the shared latch, after which a thread waiting on that latch
 * can read getResult or getException. Both fields are written before countDown, so a thread
 * returning from await sees those writes.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class DataAdapterAsyncHandler<T> implements AsyncHandler<T> {

	public static final Logger logger = Logger.getLogger(DataAdapterAsyncHandler.class);

	private final CountDownLatch latch;

	private T result;

	private DataAdapterException exception;

	/**
	 * @param latch
	 */
	public DataAdapterAsyncHandler(final CountDownLatch latch) {
		this.latch = latch;
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellato.adapter.handler.AsyncHandler#onSuccess(java.lang.Object, com.wellato.adapter.model.Context)
	 */
	@Override
	public void onSuccess(T result, Context context) {
		logger.debug("Succesfully executed the Data Adapter operation");
		this.result = result;
		latch.countDown();
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellato.adapter.handler.AsyncHandler#onError(com.wellato.adapter.exception.DataAdapterException,
	 * com.wellato.adapter.model.Context)
	 */
	@Override
	public void onError(DataAdapterException e, Context context) {
		logger.error("Error occurred while executing the Data Adapter operation ", e);
		exception = e;
		// The result is cleared so that callers can detect failure by testing getResult for null.
		result = null;
		latch.countDown();
	}


	public T getResult() {
		return result;
	}

	public DataAdapterException getException() {
		return exception;
	}

}
