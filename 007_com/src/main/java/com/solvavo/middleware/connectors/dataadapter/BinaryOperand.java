/*
 * Specializes the operand base for binary operations whose adapter result is a BinaryField.
 * preExecuteStep binds a DataAdapterAsyncHandler to this operand and the caller's handler, then
 * builds the BinaryField input from the request. processResults copies each returned attribute
 * into the result as a string param. Concrete subclasses still supply executeStep, the operand
 * name and the error code.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.BinaryField;
import com.solvavo.middleware.dataobject.Result;

import java.util.Map;
import java.util.Set;

abstract class BinaryOperand extends AbstractOperand<BinaryField> {
	@Override
	protected void preExecuteStep(Result results, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
		dataAdapterAsyncHandler = new DataAdapterAsyncHandler<BinaryField>(this, asyncHandler);
		preparedResult = prepareBinaryField();
	}

	@Override
	protected void processResults(BinaryField dataAdapterResult) throws DataAdapterException {
		// A null result adds nothing to the client result.
		if (dataAdapterResult != null) {
			// Extract the attributes and set the results for client.
			Map<String, Object> attributes = dataAdapterResult.getAttributes();
			Set<String> keySet = attributes.keySet();
			for (String key : keySet) {
				Object object = attributes.get(key);
				// String.valueOf turns a null attribute into the text "null" rather than failing.
				setResultParamString(key, String.valueOf(object));
			}
		}
	}
}
