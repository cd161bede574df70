/*
 * Handles connector responses by running the connector's processResponse. For buffer-based
 * batching only, it then adds nextBatchId and hasMoreRecords, taken from the context's batch
 * state.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.model.Context;
import com.wellato.mapper.exception.MapperException;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;

public class ConnectorResponseAsyncHandler extends AbstractAsyncHandler {

    /**
     * Package-private, so only classes in this package can create it.
     */
    ConnectorResponseAsyncHandler() {
        // package private constructor
    }

    @Override
    protected Result processResponseAndUpdateBatchParams(Result finalResult, Context context)
            throws ConnectorException, MapperException, Exception {
        finalResult = invokeProcessResponse(finalResult, context);

        populateBatchParams(finalResult, context);

        return finalResult;
    }

    public void populateBatchParams(Result finalResult, Context context) {
        BatchContext batchContext = context.getBatchContext();
        // Without a batch context, or with another batch type, the result is left unchanged; a
        // blank pointer adds nothing either.
        if (null != batchContext && batchContext.getBatchType() == BatchContext.BATCHTYPE.BUFFER_BASED) {
            String batchPointer = batchContext.getBatchPointer();
            boolean hasMoreBatch = batchContext.hasMoreBatch();
            updateResultWithBatchParams(finalResult, batchPointer, String.valueOf(hasMoreBatch));
        }
    }

}
