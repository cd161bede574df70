/*
 * Deletes one record through the data adapter. preExecuteStep runs the inherited preparation and
 * then copies every field of the prepared entity into a Key. executeStep passes that key, the
 * entity metadata and the shared context to the adapter's delete, and the async handler receives
 * the outcome. processResults sets a deleted count of 1 or a 204 status.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.Key;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.Opstatus;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

class DeleteOperand extends EntityOperand {

    /**
     * Built in preExecuteStep and read in executeStep, so preExecuteStep must run first; each
     * field name and value of the prepared entity becomes one key field.
     */
    private Key deleteKey;

    @Override
    protected void preExecuteStep(Result resultInPreExecute, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "preExecuteStep");
        try {
            // The parent call sets the async handler and the prepared entity that the loop below
            // reads.
            super.preExecuteStep(resultInPreExecute, asyncHandler);
            deleteKey = new Key();
            for (String key : getPreparedResult().getFieldNames()) {
                deleteKey.getKeyFields().put(key, getPreparedResult().getFieldValue(key));
            }
        } finally {
            Tracer.stopSpan(span);
		}
    }

    @Override
    protected void executeStep() throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeStep");
        try {
            // The criteria are put into the context under "CriteriaObject" before the call, so the
            // adapter can find them there.
            getDataAdapterData().getContext().put("CriteriaObject", getDataAdapterData().getCriteria());
            getDataAdapterData().getDataAdapter().delete((EntityMetadata) getDataAdapterData().getMetadata(), deleteKey, getDataAdapterData().getContext(), getDataAdapterAsyncHandler());
        } finally {
            Tracer.stopSpan(span);
		}
    }

    @Override
    protected void processResults(Entity dataAdapterResult) {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "processResults");
        // Unlike the parent, a returned entity is not copied into the result; only the count of 1
        // is set.
        if (dataAdapterResult != null) {
            setResultParamInt("deletedRecords", 1);
        } else {
            setResultParamInt("httpStatusCode", 204);
        }
        Tracer.stopSpan(span);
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
