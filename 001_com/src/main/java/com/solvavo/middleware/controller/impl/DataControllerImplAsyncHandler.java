/*
 * Passes the completion of an asynchronous step up to the handler one level above. Each callback
 * reads the context stored under parentContext in the given context, takes the handler stored
 * under handler in that outer context, and calls the same callback on it with the outer context.
 * On success it first copies the chunked JSON result from the request to the response when the
 * response has none. On error it turns sequence-level exceptions into controller-level ones before
 * passing them on.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.AsyncHandlersChain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.SequenceException;
import com.solvavo.middleware.exceptions.SequenceInitializationException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

public class DataControllerImplAsyncHandler
		implements AsyncHandler, AsyncHandlersChain {

	protected DataControllerImplAsyncHandler() {
	}
	
	/**
	 * Returns the parent handler stored in the given parent context
	 * 
	 * @param parentContext
	 * @return the parent handler
	 */
	@Override
	public AsyncHandler getParentHandler(Context parentContext) {
		return (AsyncHandler) parentContext.get("handler");
	}

	@Override
	public void onSuccess(DataControllerRequest request, 
						 DataControllerResponse response,
						 Context parentContext) {
        // Update this  request/response attribute
		processResponse(request, response);
        
        // Notify the parent Handler 
        Context __parentContext = (Context)parentContext.get("parentContext");
        // Both lookups go through contexts, so the given context must hold parentContext and that
        // context must hold handler.
        AsyncHandler parentHandler = this.getParentHandler(__parentContext);
        parentHandler.onSuccess(request, response, __parentContext);
		
	}

	private void processResponse(DataControllerRequest request, DataControllerResponse response) {
		// A value already on the response wins. The request's value is copied only when the
		// response has none, and that value may itself be null.
		if(response.getAttribute("chunkedresults_json") == null) {
			response.setAttribute("chunkedresults_json", request.getAttribute("chunkedresults_json"));
		}
		
	}

	@Override
	public void onError(DataControllerRequest request,
						DataControllerResponse response,
						MiddlewareException exp, Context parentContext) {
		
		Context  __parentContext = (Context)parentContext.get("parentContext");
		
		
		AsyncHandler parentHandler = this.getParentHandler(__parentContext);

		// Mask the trace and wrap sequence exceptions as controller exceptions
		if (exp instanceof SequenceException) {
			// The trace is masked before wrapping. The wrapper keeps the error code, HTTP status
			// and message, with the sequence exception as its cause.
			MiddlewareUtils.maskTrace(exp.getMessage(), exp);
			SequenceException tempException = (SequenceException) exp;
			ControllerException controllerException = new ControllerException(tempException.getErrorCode(), tempException.getHttpStatusCode(), tempException.getMessage(), tempException);
			parentHandler.onError(request, response, controllerException, __parentContext);
		} else if (exp instanceof SequenceInitializationException) {
			MiddlewareUtils.maskTrace(exp.getMessage(), exp);
			// Unlike the branch above, this wrapper carries only the error code and message, with
			// no status and no cause.
			ControllerInitializationException controllerInitializationException = new ControllerInitializationException(exp.getErrorCode(), exp.getMessage());
			parentHandler.onError(request, response, controllerInitializationException, __parentContext);
		}
		else {
			// Any other exception is passed up unchanged.
			parentHandler.onError(request, response, exp, __parentContext);
		}
	}
}
