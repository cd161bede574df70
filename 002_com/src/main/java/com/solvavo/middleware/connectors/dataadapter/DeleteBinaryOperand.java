/*
 * Binary delete step: it passes the prepared result and request context to the adapter's binary
 * adapter, which reports completion through the async handler. Failures map to the delete-binary
 * opstatus code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.solvavo.middleware.exceptions.Opstatus;

class DeleteBinaryOperand extends BinaryOperand {

	@Override
    protected void executeStep() throws DataAdapterException {
		getDataAdapterData().getDataAdapter().getBinaryAdapter().delete(preparedResult, 
				getDataAdapterData().getContext(), dataAdapterAsyncHandler);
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
