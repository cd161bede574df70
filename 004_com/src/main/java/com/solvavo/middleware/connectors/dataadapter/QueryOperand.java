/*
 * Runs a read through the data adapter and adds the returned entity list to the result as one
 * dataset. preExecuteStep sets up the handler that executeStep passes to the adapter's read call,
 * so it has to run first. The read's outcome goes to that handler rather than being used here, and
 * processResults then converts it.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.EntityList;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.Opstatus;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

class QueryOperand extends AbstractOperand<EntityList> {

    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) {
        Optional<TemnSpan> traceId = Tracer.createSpan(this.getClass(), "executeStep");
        setDataAdapterAsyncHandler(new DataAdapterAsyncHandler<>(this, asyncHandler));
        Tracer.stopSpan(traceId);
    }

    @Override
    protected void executeStep() throws DataAdapterException {
        Optional<TemnSpan> traceId = Tracer.createSpan(this.getClass(), "executeStep");
        try {
            // The metadata must be an EntityMetadata, or this cast throws ClassCastException. The
            // call's return value is not used.
            getDataAdapterData().getDataAdapter().read((EntityMetadata) getDataAdapterData().getMetadata(),
                    getDataAdapterData().getCriteria(), getDataAdapterData().getContext(), this.getDataAdapterAsyncHandler());
        } finally {
            Tracer.stopSpan(traceId);
        }
    }

    @Override
    protected void processResults(EntityList dataAdapterResult) {
        Optional<TemnSpan> traceId = Tracer.createSpan(this.getClass(), "processResults");
        // A null entity list adds nothing, so the result gets no dataset.
        if (dataAdapterResult != null) {
            // The dataset is named after the metadata's name.
            this.getResult().addDataset(convertEntityListToDataset(dataAdapterResult, getDataAdapterData().getMetadata().getName()));
        }
        Tracer.stopSpan(traceId);
    }

    @Override
    protected String getOperandName() {
        return "read";
    }

    @Override
    protected int getOpstatusCode() {
        // This is the Opstatus code for read failures, where QueryOperand differs from
        // ServiceOperand.
        return Opstatus.DATA_ADAPTER_READ_OPERATOR_ERROR.getCode();
    }
}
