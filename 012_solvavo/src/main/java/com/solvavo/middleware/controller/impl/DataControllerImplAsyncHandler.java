/*
 * Relays the result of an asynchronous child operation to the handler of its parent context. On
 * success it first copies chunked JSON results from the request to the response. It then finds the
 * parent context under parentContext and that context's handler under handler, and calls that
 * handler. On error it converts sequence-level exceptions into controller-level ones before
 * passing them up.
 */
package com.solvavo.middleware.controller.impl;

import com.wellato.adapter.model.Context;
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

public class DataControllerImplAsyncHandler implements AsyncHandler, AsyncHandlersChain {
    
    /**
     * Package-private, so only code in this package can create instances.
     */
    DataControllerImplAsyncHandler() {}

    public void onSuccess(DataControllerRequest request, DataControllerResponse response, Context context) {
	AsyncHandler h = null;
	processResponse(request, response); // Process the response
	// The given context must hold its parent context under this key, and that parent must hold a
	// handler, or the next call fails with a NullPointerException.
	Context parentCtx = (Context) context.get("parentContext");
	h = getParentHandler(parentCtx);
	h.onSuccess(request, response, parentCtx);
    }

    public void onError(DataControllerRequest request, DataControllerResponse response, MiddlewareException exception,
	    Context context) {
        AsyncHandler h = null;
        Context parentCtx = (Context) context.get("parentContext");
        h = getParentHandler(parentCtx);
        if (exception instanceof SequenceException) {
            MiddlewareUtils.maskTrace(exception.getMessage(), exception);
            // The ControllerException keeps the error code, HTTP status, message and the original
            // as cause; the initialization branch below keeps only code and message.
            h.onError(
                    request,
                    response,
                    new ControllerException(exception.getErrorCode(), exception.getHttpStatusCode(), exception
                            .getMessage(), exception), parentCtx);
        } else if (exception instanceof SequenceInitializationException) {
            MiddlewareUtils.maskTrace(exception.getMessage(), exception);
            h.onError(request, response, new ControllerInitializationException(exception.getErrorCode(), exception
                    .getMessage()), parentCtx);
        } else {
            h.onError(request, response, exception, parentCtx);
        }
    }

	public AsyncHandler getParentHandler(Context parentContext) {
		return (AsyncHandler) parentContext.get("handler");
	}

	private void processResponse(DataControllerRequest request, DataControllerResponse response) {
		// An existing response value wins; the request value, possibly null, is copied only when
		// the response has none.
		if (response.getAttribute("chunkedresults_json") == null) {
			response.setAttribute("chunkedresults_json",
					request.getAttribute("chunkedresults_json"));
		}
	}
}
