/*
 * Creates an entity by handing the prepared entity and the shared context to the data adapter's
 * create, with the async handler receiving the outcome, then drops the operand's reference to it;
 * failures carry the create opstatus code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.exceptions.Opstatus;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

class CreateOperand extends EntityOperand {
	@Override
	protected void executeStep() throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(getClass(), "executeStep");
		try {
			getDataAdapterData().getDataAdapter().create(getPreparedResult(), getDataAdapterData().getContext(),
					getDataAdapterAsyncHandler());
			setPreparedResult(null); // Clearing the memory from this prepared
										// entity
		} finally {
			Tracer.stopSpan(span);
		}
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
