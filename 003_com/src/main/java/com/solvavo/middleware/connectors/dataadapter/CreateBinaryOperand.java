/*
 * Binary operand that sends the prepared BinaryField to the adapter's binary create call, passing
 * null as the third argument and reporting failures with the create-binary opstatus code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.solvavo.middleware.exceptions.Opstatus;

class CreateBinaryOperand extends BinaryOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().getBinaryAdapter().create(getPreparedResult(), getDataAdapterData().getContext(),
                null, getDataAdapterAsyncHandler());
    }

    @Override
    protected String getOperandName() {
        return "create binary";
    }

    @Override
    protected int getOpstatusCode() {
        // This code is written into the result as "opstatus" when an error has no middleware
        // cause.
        return Opstatus.DATA_ADAPTER_CREATE_BINARY_OPERATOR_ERROR.getCode();
    }

}
