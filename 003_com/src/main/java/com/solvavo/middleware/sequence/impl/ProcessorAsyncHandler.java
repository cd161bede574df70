/*
 * Callback that SequenceImpl places in the context it gives an AsyncProcessor. When the processor
 * reports success or error, this steps up one context level, takes the handler stored in the
 * parent context, and forwards the same outcome with that parent context. SequenceImpl stores the
 * per-step context as the parent, and that context's handler is the shared
 * SequenceImplAsyncHandler, so a processor's completion resumes the sequence. The class holds no
 * state, so one static instance serves every request.
 */
package com.solvavo.middleware.sequence.impl;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.AsyncHandlersChain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;

class ProcessorAsyncHandler implements AsyncHandler, AsyncHandlersChain {

	ProcessorAsyncHandler() {
	}

	@Override
	public void onSuccess(DataControllerRequest request, DataControllerResponse response, Context processorContext) {
		Context parentContext = processorContext.getParentContext();
		AsyncHandler parentAsyncHandler = getParentHandler(parentContext);
		parentAsyncHandler.onSuccess(request, response, parentContext);
	}

	@Override
	public void onError(DataControllerRequest requestInstance, DataControllerResponse responseInstance,
			MiddlewareException error, Context processorContext) {
		Context parentContext = processorContext.getParentContext();
		AsyncHandler parentAsyncHandler = getParentHandler(parentContext);
		parentAsyncHandler.onError(requestInstance, responseInstance, error, parentContext);
	}

	@Override
	public AsyncHandler getParentHandler(Context processorContext) {
		// The cast is unchecked at compile time. A stored handler that is not an AsyncHandler
		// fails with a ClassCastException only when a callback arrives.
		return (AsyncHandler) processorContext.getHandler();
	}

}
