/*
 * Runs the binary update step of a data adapter operand: it passes the prepared result, the
 * context, null and the async handler to the binary adapter's update. A tracing span wraps the
 * call and is stopped in finally, even when update throws. The operand name and opstatus code
 * describe failures of this step.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.exceptions.Opstatus;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

class UpdateBinaryOperand extends BinaryOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "executeStep");
        try {
            this.getDataAdapterData().getDataAdapter().getBinaryAdapter().update(this.getPreparedResult(), this.getDataAdapterData().getContext(), null, this.getDataAdapterAsyncHandler());
        } finally {
            Tracer.stopSpan(span);
        }
    }

    @Override
    protected String getOperandName() {
        return "update binary";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_UPDATE_BINARY_OPERATOR_ERROR.getCode();
    }
}
