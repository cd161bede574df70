/*
 * Adapts an operand's raw result for a handler that expects a Result. On success the operand
 * processes the raw result, applies any status code from the context, and its Result is passed on.
 * Any failure, including one during processing, is written into the operand's Result as error
 * fields. That Result is still delivered through onSuccess, so this class never calls the
 * downstream onError.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.dataobject.Result;

import org.apache.log4j.Logger;

public class DataAdapterAsyncHandler<T> implements AsyncHandler<T> {

	private static final Logger LOGGER = Logger.getLogger(DataAdapterAsyncHandler.class);

	private final AsyncHandler<Result> asyncHandler;

	private final AbstractOperand<T> operand;

	public DataAdapterAsyncHandler(AbstractOperand<T> operand, AsyncHandler<Result> asyncHandler) {
		this.operand = operand;
		this.asyncHandler = asyncHandler;
	}

	@Override
	public void onSuccess(T dataAdapterResult,Context context) {
		LOGGER.debug("Succesfully executed "+operand.getOperandName());
		try {
			LOGGER.debug("Processing result for "+operand.getOperandName());
			operand.processResults(dataAdapterResult);
			LOGGER.debug("Processed result for "+operand.getOperandName());
			// The context status code is applied before the result is handed on.
			Object obj = context.get("httpStatusCode");
			if (obj!=null){
				operand.setResultParamInt("httpStatusCode", String.valueOf(obj));
			}
			asyncHandler.onSuccess(operand.getResult(),context);
		} catch (DataAdapterException e) {
			onError(e,context);
		} catch (Exception ex) {
			// Failures that are not DataAdapterException take the operand's own error code,
			// keeping only the message.
			DataAdapterException e = new DataAdapterException(operand.getErrorCode(), ex.getMessage());
			onError(e,context);
		}
	}

	@Override
	public void onError(DataAdapterException e,Context context) {
		LOGGER.error("Error executing "+operand.getOperandName(), e);
			operand.setResultParamString("errmsg",
					e.getMessage());
			operand.setResultParamInt("opstatus",
					operand.getErrorCode());
			// A status of 0 means none was given, so httpStatusCode is set only when it is
			// non-zero; errmsg and opstatus are always set.
			if (e.getHttpStatusCode() != 0) {
				operand.setResultParamInt("httpStatusCode", String.valueOf(e.getHttpStatusCode()));
			}
		asyncHandler.onSuccess(operand.getResult(),context);
	}

}
