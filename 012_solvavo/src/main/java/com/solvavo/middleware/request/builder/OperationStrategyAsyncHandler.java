/*
 * Receives the outcome of an asynchronous operation and hands it back to the originating request
 * flow. Everything it needs travels in the callback's Context under fixed keys: the servlet
 * request and response, a parent context, the operation strategy and the input row. These keys
 * must be filled before the call is dispatched. On success the strategy processes the response.
 * Both an exception thrown during that processing and a reported error go to the
 * AppServicesAsyncHandler stored as "handler" in the parent context.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class OperationStrategyAsyncHandler implements AsyncHandler, AppServicesAsyncHandlerChain{
    private static final Logger LOGGER = Logger.getLogger(OperationStrategyAsyncHandler.class);

    /**
     * Package-private, so only classes in this package create it.
     */
    OperationStrategyAsyncHandler(){
    }
    @Override
    public void onSuccess(DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse,
            Context context) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse httpServletResponse = (HttpServletResponse) context.get("httpServletResponse");
        Context parentContext = (Context) context.get("parentContext");
        try{
            AbstractOperationStrategy operationStrategy = (AbstractOperationStrategy) context.get("abstractOperationStrategy");
            Row inputRow = (Row) context.get("inputRow");
            // The strategy receives the parent context, not the callback's own context, along with
            // the original servlet objects.
            operationStrategy.processResponse(inputRow, parentContext, httpServletResponse, httpServletRequest, dataControllerRequest, dataControllerResponse);
        }catch(Exception exp){
            LOGGER.error("Exception occured while processing the request ", exp);
            // Any failure during response processing is reported to the parent handler's onError
            // instead of propagating out of the callback.
            getParentHandler(parentContext).onError(httpServletRequest, httpServletResponse, exp, parentContext);
        }
    }

    @Override
    public void onError(DataControllerRequest request, DataControllerResponse response, MiddlewareException exception,
            Context context) {
        Context parentContext = (Context) context.get("parentContext");
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse httpServletResponse = (HttpServletResponse) context.get("httpServletResponse");
        // The error goes straight to the parent handler's onError without involving the operation
        // strategy.
        getParentHandler(parentContext).onError(httpServletRequest, httpServletResponse, exception, parentContext);
    }
    
    @Override
    public AppServicesAsyncHandler<?> getParentHandler(Context parentContext){
        // The parent context must hold an AppServicesAsyncHandler under "handler", or the cast
        // fails.
        return (AppServicesAsyncHandler<?>) parentContext.get("handler");
    }
}
