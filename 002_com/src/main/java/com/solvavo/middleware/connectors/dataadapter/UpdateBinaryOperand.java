/*
 * Updates binary data by passing the prepared result and context to the binary adapter, and
 * reports failures as update binary with the matching opstatus code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.solvavo.middleware.exceptions.Opstatus;

class UpdateBinaryOperand extends BinaryOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        // Null is passed as the third argument, and the outcome is delivered through the async
        // handler.
        getDataAdapterData().getDataAdapter().getBinaryAdapter().update(preparedResult, getDataAdapterData().getContext(),
                null, dataAdapterAsyncHandler);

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
