/*
 * Adapter callback that connects an operand to the caller's Result handler. On success it stops
 * the metrics timer, processes session data returned by the adapter, and has the operand fold the
 * adapter result into its Result before forwarding it. On error it writes error details into the
 * operand's Result and still forwards through the outer handler's onSuccess, so the outer handler
 * receives a Result either way. Exceptions raised while handling a success are routed into
 * onError.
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
import com.solvavo.middleware.monitoring.MonitoringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataAdapterAsyncHandler<T> implements AsyncHandler<T> {

    private static final Logger LOGGER = LogManager.getLogger(DataAdapterAsyncHandler.class);

    private final AsyncHandler<Result> asyncHandler;
    private final AbstractOperand<T> operand;
    /**
     * Set only by startMWMetricsTimer. It stays null for the "initialize" operand or if the timer
     * was never started, and then closing it is skipped.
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
            // Session data is handled before processResults runs. A failure in this step also
            // skips result processing and goes to onError.
            DataAdapterUtil.processInternalSessionDataFromAdapter(context, operand.getDataAdapterData().getDataControllerRequest());
            LOGGER.debug("Processing result for {}", operand.getOperandName());
            operand.processResults(dataAdapterResult);
            LOGGER.debug("Processed result for {}", operand.getOperandName());
            asyncHandler.onSuccess(operand.getResult(), context);
        } catch (DataAdapterException e) {
            onError(e, context);
        } catch (Exception ex) {
            // Exceptions that are not DataAdapterExceptions are rebuilt from their message and the
            // operand's opstatus code, so onError always receives a DataAdapterException.
            onError(DataAdapterExceptionHelper.getDataAdapterException(ex.getMessage(), operand.getOpstatusCode()),
                    context);
        }
    }

    /**
     * A MiddlewareException cause supplies its own error attributes. Otherwise errmsg and the
     * operand's opstatus are set, and httpStatusCode only when it is nonzero: 404 is written, 0 is
     * left out. A null result gets no attributes but is still forwarded.
     */
    @Override
    public void onError(DataAdapterException ex, Context context) {
        pushServiceTimeToMetricsBean();
        LOGGER.error("Error executing {}", operand.getOperandName(), ex);
        Result result = operand.getResult();
        if (result != null) {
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

    public void pushServiceTimeToMetricsBean() {
        LOGGER.debug("call back method invoked on the DataAdapterAsyncHandler from Adapter");
        if (metricsTimer != null) {
            metricsTimer.close();
        }
    }

    /**
     * No timer is created for the operand named "initialize", so its callbacks record no service
     * time.
     */
    public void startMWMetricsTimer() {
        if (!"initialize".equals(operand.getOperandName())) {
            DataControllerRequest request = operand.getDataAdapterData().getDataControllerRequest();
            metricsTimer = MonitoringUtils.createMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST,
                    "serviceTimeInMillis");
        }
    }

}
