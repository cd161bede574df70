/*
 * Creates binary content by passing the prepared BinaryField and the shared context to the binary
 * adapter's create, with the wrapping async handler receiving the outcome; failures are reported
 * with the create-binary opstatus code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.exceptions.Opstatus;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

class CreateBinaryOperand extends BinaryOperand {

	@Override
	protected void executeStep() throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(getClass(), "executeStep");
		try {
			getDataAdapterData().getDataAdapter().getBinaryAdapter().create(getPreparedResult(),
					getDataAdapterData().getContext(), null, getDataAdapterAsyncHandler());
		} finally {
			Tracer.stopSpan(span);
		}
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
