/*
 * Deletes binary content: the adapter's binary adapter receives the prepared result and the
 * adapter context, completion is reported through the operand's async handler, and failures map to
 * the delete-binary opstatus code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.solvavo.middleware.exceptions.Opstatus;

class DeleteBinaryOperand extends BinaryOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().getBinaryAdapter()
                .delete(getPreparedResult(), getDataAdapterData().getContext(), getDataAdapterAsyncHandler());
    }

    @Override
    protected String getOperandName() {
        return "delete binary";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_DELETE_BINARY_OPERATOR_ERROR.getCode();
    }

}
