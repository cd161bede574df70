/*
 * Captures the one outcome of an asynchronous adapter call: a success stores the result, an error
 * stores the exception. Either one counts down the latch to release a waiting thread.
 * getFinalResult then rethrows the stored exception or returns the result.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.dataobject.Result;

import java.util.concurrent.CountDownLatch;

public class ConnectorAsyncHandler implements AsyncHandler<Result> {
    private final CountDownLatch latch;
    /**
     * Not volatile. A thread that has awaited the latch still sees these values, because countDown
     * happens-before the await returns.
     */
    private Result finalResult;
    private DataAdapterException exception;

    public ConnectorAsyncHandler(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void onSuccess(Result result, Context context) {
        this.finalResult = result;
        latch.countDown();
    }

    @Override
    public void onError(DataAdapterException dataAdapterException, Context context) {
        this.exception = dataAdapterException;
        latch.countDown();
    }

    public Result getFinalResult() throws DataAdapterException {
        if (exception != null) {
            // An error takes precedence over any stored result.
            throw exception;
        }
        return finalResult;
    }
}
