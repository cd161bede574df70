/*
 * Sends the prepared entity to the adapter's partialUpdate and reports the outcome. The entity
 * comes from the inherited preExecuteStep, so that must run first. The parent's processResults
 * copies a returned entity into the result or sets status 204, and a non-null entity also sets
 * updatedRecords to 1.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.exceptions.Opstatus;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

class PartialUpdateOperand extends EntityOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeStep");
        try {
            getDataAdapterData().getDataAdapter().partialUpdate(getPreparedResult(), getDataAdapterData().getContext(), getDataAdapterAsyncHandler());
        } finally {
            Tracer.stopSpan(span);
		}
    }

    @Override
    protected void processResults(Entity dataAdapterResult) {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "processResults");
        try {
            // The parent runs first, so the returned dataset is added before the count.
            super.processResults(dataAdapterResult);
            if (dataAdapterResult != null) {
                setResultParamInt("updatedRecords", 1);
            }
        } finally {
            Tracer.stopSpan(span);
		}
    }

    @Override
    protected String getOperandName() {
        return "partial update";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_PARTIAL_UPDATE_OPERATOR_ERROR.getCode();
    }
}
