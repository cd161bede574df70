/*
 * Binary update step: hands the prepared result and context, with null as the third argument, to
 * the binary adapter's update along with the async handler. It names itself update binary and
 * supplies the update-binary opstatus code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.solvavo.middleware.exceptions.Opstatus;

class UpdateBinaryOperand extends BinaryOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().getBinaryAdapter().update(getPreparedResult(),
                getDataAdapterData().getContext(), null, getDataAdapterAsyncHandler());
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
