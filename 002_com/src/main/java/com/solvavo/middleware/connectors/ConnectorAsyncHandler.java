/*
 * Turns an asynchronous callback into a blocking result: either callback stores its outcome and
 * counts down the shared latch, and the waiting caller then reads the outcome through
 * getFinalResult, which rethrows any stored error.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.dataobject.Result;

import java.util.concurrent.CountDownLatch;

/**
 * Async handler for connectors.
 */
public class ConnectorAsyncHandler implements AsyncHandler<Result> {
	
	private final CountDownLatch latch;
	private Result finalResult;
	private DataAdapterException exception;

	public ConnectorAsyncHandler(CountDownLatch latch) {
		this.latch = latch;
	}

	@Override
	public void onSuccess(Result result, Context context) {
		this.finalResult = result;
		// The count-down comes after the assignment so the thread released by await sees the
		// stored result.
		latch.countDown();
	}

	@Override
	public void onError(DataAdapterException exception, Context context) {
		this.exception = exception;
		latch.countDown();
	}
	
	/**
	 * Meant to be read after the latch is released; before that, null may come back.
	 */
	public Result getFinalResult() throws DataAdapterException {
		if (this.exception != null) {
			throw this.exception;
		}
		return this.finalResult;
		
	}
}
