package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.solvavo.middleware.dataobject.Result;

/**
 * Base class for the Data Adapter operands that work on {@link Entity}
 * objects. Before execution it prepares the {@link Entity}, and it writes
 * the returned {@link Entity} into the {@link Result}.
 */
abstract class EntityOperand extends AbstractOperand<Entity> {
	
    private static final String ADAPTER_OPERATION_TYPE = "ADAPTER_OPERATION_TYPE";

	@Override
    protected void preExecuteStep(Result inputParams, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
		// The handler has to exist before prepareEntity runs, because subclasses pass it to the
		// adapter in executeStep.
		dataAdapterAsyncHandler = new DataAdapterAsyncHandler<>(this, asyncHandler);
		Context context = getDataAdapterData().getContext();
		// The service's ADAPTER_OPERATION_TYPE config value is copied into the context under the
		// same key, and may be null.
		context.put(ADAPTER_OPERATION_TYPE, getDataAdapterData().getServiceMetadata().getServiceConfigParamByParamName(ADAPTER_OPERATION_TYPE));
		preparedResult = prepareEntity();
	}

	@Override
    protected boolean isStorageSizeCheckRequired() {
		return isStorageSizeCheckDefined(); 
	}

	@Override
	protected void processResults(Entity dataAdapterResult) {
		if(dataAdapterResult != null) {
			setDatasetToResult(getResult(), dataAdapterResult);
		}
		else {
			this.setResultParamInt("httpStatusCode", 204);
		}
	}
}
