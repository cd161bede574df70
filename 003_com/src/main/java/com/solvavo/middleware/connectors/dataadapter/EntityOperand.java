/*
 * Shared base for entity operations. Before execution it wraps the caller's handler in a
 * DataAdapterAsyncHandler, copies the service's ADAPTER_OPERATION_TYPE config into the context and
 * prepares the entity. Afterwards, a returned entity is copied into the result dataset, and a null
 * one becomes HTTP 204.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.solvavo.middleware.dataobject.Result;

abstract class EntityOperand extends AbstractOperand<Entity> {

    private static final String ADAPTER_OPERATION_TYPE = "ADAPTER_OPERATION_TYPE";

    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
        setDataAdapterAsyncHandler(new DataAdapterAsyncHandler<>(this, asyncHandler));
        Context context = getDataAdapterData().getContext();
        context.put(ADAPTER_OPERATION_TYPE,
                getDataAdapterData().getServiceMetadata().getServiceConfigParamByParamName(ADAPTER_OPERATION_TYPE));
        // Subclasses read this prepared entity in their own preExecuteStep and executeStep, so it
        // must be set before they run.
        setPreparedResult(prepareEntity());
    }

    @Override
    protected boolean isStorageSizeCheckRequired() {
        return isStorageSizeCheckDefined();
    }

    @Override
    protected void processResults(Entity dataAdapterResult) {
        if (dataAdapterResult != null) {
            setDatasetToResult(getResult(), dataAdapterResult);
        } else {
            setResultParamInt("httpStatusCode", 204);
        }
    }
}
