/*
 * Shared preparation and result handling for operands that work on one entity. preExecuteStep
 * wraps the caller's handler in a DataAdapterAsyncHandler and copies the service's
 * ADAPTER_OPERATION_TYPE config parameter into the adapter context. It then stores the entity
 * built by prepareEntity as the prepared result that subclasses pass to the adapter.
 * processResults copies a returned entity into the result, or sets status 204 when the adapter
 * returns none.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.dataobject.Result;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

abstract class EntityOperand extends AbstractOperand<Entity> {

    /**
     * Used both as the service config parameter name that is looked up and as the context key the
     * value is written under.
     */
    private static final String ADAPTER_OPERATION_TYPE = "ADAPTER_OPERATION_TYPE";

    @Override
    protected void preExecuteStep(Result resultInPreExecute, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(EntityOperand.class, "preExecuteStep");
        try {
            setDataAdapterAsyncHandler(new DataAdapterAsyncHandler<Entity>(this, asyncHandler));
            Context context = getDataAdapterData().getContext();
            context.put(ADAPTER_OPERATION_TYPE, getDataAdapterData().getServiceMetadata()
                    .getServiceConfigParamByParamName(ADAPTER_OPERATION_TYPE));
            setPreparedResult(prepareEntity());
        } finally {
            Tracer.stopSpan(span);
		}
    }

    @Override
    protected boolean isStorageSizeCheckRequired() {
        return isStorageSizeCheckDefined();
    }

    @Override
    protected void processResults(Entity dataAdapterResult) {
		Optional<TemnSpan> span = Tracer.createSpan(EntityOperand.class, "processResults");
        if (dataAdapterResult != null) {
            setDatasetToResult(getResult(), dataAdapterResult);
        } else {
            setResultParamInt("httpStatusCode", 204);
        }
        Tracer.stopSpan(span);
    }
}
