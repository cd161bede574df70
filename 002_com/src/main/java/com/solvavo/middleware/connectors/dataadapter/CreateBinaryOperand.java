/*
 * Runs a binary create through the data adapter's binary adapter: it hands over the prepared
 * result and context and leaves the outcome to dataAdapterAsyncHandler, while the name and
 * opstatus code label logs and error results.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.solvavo.middleware.exceptions.Opstatus;

class CreateBinaryOperand extends BinaryOperand {

	@Override
	protected void executeStep() throws DataAdapterException {
		getDataAdapterData().getDataAdapter().getBinaryAdapter().create(preparedResult,
				getDataAdapterData().getContext(), null, dataAdapterAsyncHandler);
	}

	@Override
	protected String getOperandName() {
		return "create binary";
	}

	@Override
	protected int getOpstatusCode() {
		return Opstatus.DATA_ADAPTER_CREATE_BINARY_OPERATOR_ERROR.getCode();
	}

}
