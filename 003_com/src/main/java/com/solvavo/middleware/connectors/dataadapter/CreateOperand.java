/*
 * Entity operand that submits the prepared result to the adapter's create call and reports
 * failures with the create opstatus code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.solvavo.middleware.exceptions.Opstatus;

class CreateOperand extends EntityOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().create(getPreparedResult(), getDataAdapterData().getContext(),
                getDataAdapterAsyncHandler());
        // The prepared result is cleared once the create call returns, so the operand no longer
        // holds it after submission.
        setPreparedResult(null);
    }

    @Override
    protected String getOperandName() {
        return "create";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_CREATE_OPERATOR_ERROR.getCode();
    }

}
