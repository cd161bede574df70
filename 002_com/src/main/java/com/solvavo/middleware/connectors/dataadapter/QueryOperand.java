/*
 * Runs an entity read on the data adapter, using the request's metadata, criteria and context,
 * with results routed back through a handler built in preExecuteStep. A non-null entity list is
 * converted into a dataset named after the metadata and added to the result.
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

        this.dataAdapterAsyncHandler = new DataAdapterAsyncHandler<>(this, asyncHandler);
    }

    @Override
    protected void executeStep() throws DataAdapterException {
        // The metadata must be an EntityMetadata here, or the cast throws a ClassCastException.
        getDataAdapterData().getDataAdapter().read((EntityMetadata) getDataAdapterData().getMetadata(),
                getDataAdapterData().getCriteria(), getDataAdapterData().getContext(), dataAdapterAsyncHandler);
    }

    @Override
    protected void processResults(EntityList dataAdapterResult) {
        // A null list adds no dataset, so the result carries no entry for the entity.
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
