/*
 * Reads entities matching the request criteria for the request's entity metadata. The returned
 * list is added to the result as one dataset named after that metadata. preExecuteStep only
 * installs the async handler, which executeStep then passes to the adapter.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.EntityList;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.Opstatus;

class QueryOperand extends AbstractOperand<EntityList> {

    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) {
        setDataAdapterAsyncHandler(new DataAdapterAsyncHandler<>(this, asyncHandler));
    }

    @Override
    protected void executeStep() throws DataAdapterException {
        // The metadata must be EntityMetadata; any other type fails the cast with a
        // ClassCastException.
        getDataAdapterData().getDataAdapter().read((EntityMetadata) getDataAdapterData().getMetadata(),
                getDataAdapterData().getCriteria(), getDataAdapterData().getContext(), getDataAdapterAsyncHandler());
    }

    @Override
    protected void processResults(EntityList dataAdapterResult) {
        // A null list adds no dataset, leaving the result without records.
        if (dataAdapterResult != null) {
            getResult().addDataset(convertEntityListToDataset(dataAdapterResult, getDataAdapterData().getMetadata().getName()));
        }
    }

    @Override
    protected String getOperandName() {
        return "read";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_READ_OPERATOR_ERROR.getCode();
    }

}
