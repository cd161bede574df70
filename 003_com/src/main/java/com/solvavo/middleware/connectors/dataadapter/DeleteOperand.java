/*
 * Deletes an entity. After the shared entity preparation, every field of the prepared result
 * becomes a key field, the request criteria go into the context, and the adapter deletes by that
 * key. A non-null returned entity reports one deleted record, and a null one reports HTTP 204.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.Key;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.Opstatus;

class DeleteOperand extends EntityOperand {

    private Key deleteKey;

    /**
     * The parent call must run first, because the prepared entity read here is set there. Every
     * prepared field goes into the key, not just identity fields.
     */
    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
        super.preExecuteStep(result, asyncHandler);
        deleteKey = new Key();
        for (String key : getPreparedResult().getFieldNames()) {
            deleteKey.getKeyFields().put(key, getPreparedResult().getFieldValue(key));
        }
    }

    @Override
    protected void executeStep() throws DataAdapterException {
        // The criteria are placed in the context before the delete call, since the context is the
        // only argument that carries them to the adapter.
        getDataAdapterData().getContext().put("CriteriaObject", getDataAdapterData().getCriteria());
        getDataAdapterData().getDataAdapter().delete((EntityMetadata) getDataAdapterData().getMetadata(), deleteKey, getDataAdapterData().getContext(),
                getDataAdapterAsyncHandler());
    }

    /**
     * Replaces the parent's dataset copy: no deleted entity data is written to the result, only a
     * count or a status.
     */
    @Override
    protected void processResults(Entity dataAdapterResult) {
        if (dataAdapterResult != null) {
            setResultParamInt("deletedRecords", 1);
        } else {
            setResultParamInt("httpStatusCode", 204);
        }
    }

    @Override
    protected String getOperandName() {
        return "delete";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_DELETE_OPERATOR_ERROR.getCode();
    }

}
