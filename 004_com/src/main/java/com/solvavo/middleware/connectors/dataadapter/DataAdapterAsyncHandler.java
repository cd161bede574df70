/*
 * Adapter callback that wraps one operand and forwards a Result to a downstream handler. On
 * success it processes internal session data and the operand's results, then passes the operand's
 * Result downstream. On error it writes error details into that same Result and still delivers it
 * through the downstream onSuccess, so the downstream handler receives failures as data. Both
 * callbacks close the metrics timer if startMWMetricsTimer created one.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

public class DataAdapterAsyncHandler<T> implements AsyncHandler<T> {

	private static final Logger LOGGER = Logger.getLogger(DataAdapterAsyncHandler.class);
	private final AsyncHandler<Result> asyncHandler;
	private final AbstractOperand<T> operand;
	/**
	 * Null until startMWMetricsTimer runs, and it stays null for the initialize operand.
	 */
	private MWMetricsTimer metricsTimer;

	public DataAdapterAsyncHandler(AbstractOperand<T> operand, AsyncHandler<Result> asyncHandler) {
		this.operand = operand;
		this.asyncHandler = asyncHandler;
	}

	@Override
	public void onSuccess(T dataAdapterResult, Context context) {
		final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onSuccess");
		pushServiceTimeToMetricsBean();
		LOGGER.D().debugLog(Logger.T, "Succesfully executed {}", operand.getOperandName());
		try {
			DataAdapterUtil.processInternalSessionDataFromAdapter(context,
					this.operand.getDataAdapterData());
			LOGGER.D().debugLog(Logger.T, "Processing result for {}", operand.getOperandName());
			operand.processResults(dataAdapterResult);
			LOGGER.D().debugLog(Logger.T, "Processed result for {}", operand.getOperandName());
			asyncHandler.onSuccess(operand.getResult(), context);
		} catch (DataAdapterException e) {
			// Processing failures go through this handler's own onError, which still delivers the
			// operand's Result downstream via onSuccess.
			onError(e, context);
		} catch (Exception ex) {
			// Non-adapter exceptions are wrapped using only their message and the operand's
			// opstatus code.
			onError(DataAdapterExceptionHelper.getDataAdapterException(ex.getMessage(), operand.getOpstatusCode()),
					context);
		} finally {
			Tracer.stopSpan(span);
		}
	}

	@Override
	public void onError(DataAdapterException ex, Context context) {
		final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onError");
		pushServiceTimeToMetricsBean();
		LOGGER.E().errorLog(Logger.T, "Error executing {}", operand.getOperandName());
		LOGGER.E().errorLog(Logger.T, "{}", ex);
		Result result = operand.getResult();
		if (result != null) {
			// A MiddlewareException cause supplies its own error attributes. Otherwise errmsg and
			// opstatus are set, and httpStatusCode only when non-zero; for example, status 0
			// leaves that key unset. Nothing is written when the operand has no Result.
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
		// Errors are reported downstream as a success carrying the Result, even when that Result
		// is null.
		asyncHandler.onSuccess(operand.getResult(), context);
		Tracer.stopSpan(span);
	}

	/**
	 * Closes the timer only if one was started; with no timer it only logs.
	 */
	public void pushServiceTimeToMetricsBean() {
		LOGGER.D().debugLog(Logger.T, "call back method invoked on the DataAdapterAsyncHandler from Adapter");
		if (metricsTimer != null) {
			metricsTimer.close();
		}
	}

	public void startMWMetricsTimer() {
		// ignore metrics timer for initialize operation
		if (!"initialize".equals(operand.getOperandName())) {
			DataControllerRequest dcRequest = operand.getDataAdapterData().getDataControllerRequest();
			this.metricsTimer = MonitoringUtils.createMetricsTimer(dcRequest, FabricTimerCategory.BACKEND_REQUEST,
					"serviceTimeInMillis");
		}
	}

}
