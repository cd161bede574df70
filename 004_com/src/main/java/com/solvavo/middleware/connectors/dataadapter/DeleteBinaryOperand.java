/*
 * Deletes a binary through the adapter's binary adapter, passing it the prepared result, context
 * and async handler; the trace span is stopped even if delete throws. Failures are reported with
 * the operand name and the delete-binary opstatus code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.exceptions.Opstatus;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

class DeleteBinaryOperand extends BinaryOperand {

	@Override
	protected void executeStep() throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeStep");
		try {
			getDataAdapterData().getDataAdapter().getBinaryAdapter().delete(getPreparedResult(),
					getDataAdapterData().getContext(), getDataAdapterAsyncHandler());
		} finally {
			Tracer.stopSpan(span);
		}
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
