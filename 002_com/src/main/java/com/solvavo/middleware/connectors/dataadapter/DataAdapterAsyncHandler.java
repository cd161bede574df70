/*
 * Handles the callbacks for one operand's adapter call. Both callbacks first close the
 * backend-request timer, except for the initialize operand. On success, session data is copied
 * from the adapter context and the operand processes its result before that result is passed on.
 * On failure, error details are written into the operand's result. The downstream handler's
 * onSuccess is called in both paths, so callers see errors as fields of a Result rather than
 * through onError. startMWMetricsTimer has to run before any callback for a non-initialize
 * operand, or the timer is still null when it is closed.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.metrics.MWMetricsTimer;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataAdapterAsyncHandler<T> implements AsyncHandler<T> {

	private static final Logger LOGGER = LogManager.getLogger(DataAdapterAsyncHandler.class);

	private final AbstractOperand<T> operand;
	private final AsyncHandler<Result> asyncHandler;
	/**
	 * Set only by startMWMetricsTimer and null until that method runs.
	 */
	private MWMetricsTimer metricsTimer;

	public DataAdapterAsyncHandler(AbstractOperand<T> operand, AsyncHandler<Result> asyncHandler) {
		this.operand = operand;
		this.asyncHandler = asyncHandler;
	}

	@Override
	public void onSuccess(T dataAdapterResult, Context context) {
		pushServiceTimeToMetricsBean();
		LOGGER.debug("Succesfully executed {}", operand.getOperandName());
		try {
			DataAdapterUtil.processInternalSessionDataFromAdapter(context, operand.getDataAdapterData());
			LOGGER.debug("Processing result for {}", operand.getOperandName());
			operand.processResults(dataAdapterResult);
			LOGGER.debug("Processed result for {}", operand.getOperandName());
			asyncHandler.onSuccess(operand.getResult(), context);
		} catch (DataAdapterException ex) {
			onError(ex, context);
		} catch (Exception ex) {
			// Other exceptions are wrapped, keeping their message and using the operand's own
			// opstatus code.
			onError(DataAdapterExceptionHelper.getDataAdapterException(ex.getMessage(), operand.getOpstatusCode()),
					context);
		}
	}

	@Override
	public void onError(DataAdapterException ex, Context context) {
		pushServiceTimeToMetricsBean();
		LOGGER.error("Error executing {}", operand.getOperandName(), ex);
		Result result = operand.getResult();
		if (result != null) {
			// A MiddlewareException cause supplies its own error attributes. Otherwise errmsg and
			// the operand's opstatus are set, and httpStatusCode is added only when the exception
			// carries a non-zero status.
			if (ex.getCause() instanceof MiddlewareException) {
				ExceptionUtil.addErrorAttributes(result, (MiddlewareException) ex.getCause());
			} else {
				operand.setResultParamString("errmsg", ex.getMessage());
				operand.setResultParamInt("opstatus", operand.getOpstatusCode());
				if (ex.getHttpStatusCode() != 0) {
					operand.setResultParamInt("httpStatusCode", ex.getHttpStatusCode());
				}
			}
		}
		asyncHandler.onSuccess(operand.getResult(), context);
	}

	private void pushServiceTimeToMetricsBean() {
		LOGGER.debug("call back method invoked on the DataAdapterAsyncHandler from Adapter");
		if (!StringUtils.equals("initialize", operand.getOperandName())) {
			metricsTimer.close();
		}

	}

	public void startMWMetricsTimer() {
		DataControllerRequest request = this.operand.getDataAdapterData().getDataControllerRequest();
		metricsTimer = new MWMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST,
				"serviceTimeInMillis");
	}
}
