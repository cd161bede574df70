/*
 * Runs an entity create through the data adapter with the prepared result, context and async
 * handler, and supplies the name and opstatus code used for logging and errors.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.solvavo.middleware.exceptions.Opstatus;

class CreateOperand extends EntityOperand {

	@Override
	protected void executeStep() throws DataAdapterException {
		getDataAdapterData().getDataAdapter().create(preparedResult, getDataAdapterData().getContext(),
				dataAdapterAsyncHandler);
		// The operand drops its reference to the payload once the call has been submitted.
		preparedResult = null;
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
