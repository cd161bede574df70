/*
 * Receives the asynchronous outcome of one row's operation and hands it back to the strategy or to
 * the parent handler. Whoever starts the call must put the servlet request and response, the
 * strategy under "abstractOperationStrategy" and the row under "inputRow" into the context. It
 * must also give the context a parent context whose handler is an AppServicesAsyncHandler. Success
 * goes to the strategy's processResponse with the parent context; failures, including exceptions
 * thrown by processResponse, go to the parent handler's onError.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OperationStrategyAsyncHandler implements AsyncHandler, AppServicesAsyncHandlerChain {

    private static final Logger LOGGER = LogManager.getLogger(OperationStrategyAsyncHandler.class);

    /**
     * Package-private, so only classes in this package create it.
     */
    OperationStrategyAsyncHandler() {

    }

    @Override
    public void onSuccess(DataControllerRequest dataControllerRequest,
            DataControllerResponse dataControllerResponse, Context context) {

        HttpServletRequest httpServletRequest =
                (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse httpServletResponse =
                (HttpServletResponse) context.get("httpServletResponse");
        Context parentContext = context.getParentContext();

        try {
            AbstractOperationStrategy abstractOperationStrategy =
                    (AbstractOperationStrategy) context.get("abstractOperationStrategy");
            Row inputRow = (Row) context.get("inputRow");
            abstractOperationStrategy.processResponse(inputRow, parentContext, httpServletResponse,
                    httpServletRequest, dataControllerRequest, dataControllerResponse);
        } catch (Exception e) {
            LOGGER.error("Exception occurred while processing the request ", e);
            getParentHandler(parentContext).onError(httpServletRequest, httpServletResponse, e,
                    parentContext);
        }
    }

    @Override
    public void onError(DataControllerRequest request, DataControllerResponse response,
            MiddlewareException exception, Context context) {
        Context parentContext = context.getParentContext();
        HttpServletRequest httpServletRequest =
                (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse httpServletResponse =
                (HttpServletResponse) context.get("httpServletResponse");
        getParentHandler(parentContext).onError(httpServletRequest, httpServletResponse, exception,
                parentContext);
    }

    @Override
    public AppServicesAsyncHandler<?> getParentHandler(Context parentContext) {
        // The cast throws ClassCastException if the parent context's handler is not an
        // AppServicesAsyncHandler.
        return (AppServicesAsyncHandler<?>) parentContext.getHandler();
    }
}
