/*
 * Runs the entity update step of a data adapter operand: executeStep passes the prepared result,
 * context and async handler to the adapter's update inside a tracing span stopped in finally.
 * processResults first runs the parent's handling, then records how many records were updated. The
 * name and opstatus code describe failures of this step.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.exceptions.Opstatus;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

class UpdateOperand extends EntityOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "executeStep");
        try {
            this.getDataAdapterData().getDataAdapter().update(this.getPreparedResult(), this.getDataAdapterData().getContext(), this.getDataAdapterAsyncHandler());
        } finally {
            Tracer.stopSpan(span);
        }
    }

    @Override
    protected void processResults(Entity dataAdapterResult) {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "processResults");
        super.processResults(dataAdapterResult);
        // A non-null entity result counts as exactly one updated record; a null result leaves
        // "updatedRecords" unset.
        if (dataAdapterResult != null) {
            setResultParamInt("updatedRecords", 1);
        }
        Tracer.stopSpan(span);
    }

    @Override
    protected String getOperandName() {
        return "update";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_UPDATE_OPERATOR_ERROR.getCode();
    }
}
