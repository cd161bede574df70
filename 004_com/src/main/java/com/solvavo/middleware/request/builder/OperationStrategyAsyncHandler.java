/*
 * Receives the outcome of an asynchronous data-controller call for one row and hands it back to
 * the operation strategy that issued it. Both callbacks read the servlet request and response from
 * the call's context. onSuccess also reads the strategy and the input row, and asks the strategy
 * to process the response against the parent context. Any exception there, and every error
 * callback, is forwarded to the handler stored on the parent context, so failures surface through
 * the enclosing request's handler.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OperationStrategyAsyncHandler implements AsyncHandler, AppServicesAsyncHandlerChain {

    private static final Logger LOGGER = Logger.getLogger(OperationStrategyAsyncHandler.class);

    /**
     * The constructor is package-private, so only classes in this package create the handler.
     */
    OperationStrategyAsyncHandler() {
    }

    @Override
    public void onSuccess(DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse, Context context) {

	HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
	HttpServletResponse httpServletResponse = (HttpServletResponse) context.get("httpServletResponse");
	Context parentContext = context.getParentContext();
	try {
	    AbstractOperationStrategy strategy = (AbstractOperationStrategy) context.get("abstractOperationStrategy");
	    // Relies on the context holding the strategy and the input row under these keys. A missing
	    // strategy or a value of the wrong type throws here and is routed by the catch below.
	    strategy.processResponse((Row) context.get("inputRow"), parentContext, httpServletResponse, httpServletRequest, dataControllerRequest,
			    dataControllerResponse);
	} catch (Exception exception) {
	    LOGGER.E().errorLog(Logger.T, "Exception occurred while processing the request ", exception);
	    getParentHandler(parentContext).onError(httpServletRequest, httpServletResponse, exception, parentContext);
	}
    }

    @Override
    public void onError(DataControllerRequest request, DataControllerResponse response, MiddlewareException exception, Context context) {

	Context parentContext = context.getParentContext();
	HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
	HttpServletResponse httpServletResponse = (HttpServletResponse) context.get("httpServletResponse");
	getParentHandler(parentContext).onError(httpServletRequest, httpServletResponse, exception, parentContext);
    }

    @Override
    public AppServicesAsyncHandler<?> getParentHandler(Context parentContext) {
	// The cast assumes the parent context's handler is an AppServicesAsyncHandler.
	return (AppServicesAsyncHandler<?>) parentContext.getHandler();
    }
}
