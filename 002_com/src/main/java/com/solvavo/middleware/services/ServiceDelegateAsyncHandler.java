/*
 * Completion callback placed in the Context built by ServiceDelegate.invokeServiceAsyncContext. It
 * reads request, response, serviceMetadata, parentContext and serviceDelegate back out of that
 * context by key and forwards the outcome to the handler in the parent context. On success the
 * result first goes through ServiceDelegate.handleResult; a ProcessorException thrown there turns
 * the success into the parent's onError. On error, the adapter exception's error code, HTTP status
 * and message are wrapped in a ProcessorException. The class has no fields, so one instance serves
 * all calls.
 */
package com.solvavo.middleware.services;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.AsyncHandlersChain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MaskUtils;

class ServiceDelegateAsyncHandler implements AsyncHandler<Result>, AsyncHandlersChain {

	@Override
	public void onSuccess(Result result, com.wellato.adapter.model.Context context) {
		DataControllerRequest request = (DataControllerRequest) context.get("request");
		DataControllerResponse response = (DataControllerResponse) context.get("response");

		ServiceMetadata serviceMetadata = (ServiceMetadata) context.get("serviceMetadata");
		Service service = serviceMetadata.getService();
		String svcID = service.getId();
		com.solvavo.middleware.config.Context parentContext = (com.solvavo.middleware.config.Context) context
				.get("parentContext");
		com.solvavo.middleware.controller.AsyncHandler parentAsyncHandler = getParentHandler(parentContext);
		// handleResult runs first so the "results" attribute and session params are in place
		// before the parent is told of success.
		try {
			((ServiceDelegate) context.get("serviceDelegate")).handleResult(serviceMetadata.getService(), request,
					result, svcID);
			parentAsyncHandler.onSuccess(request, response, parentContext);
		} catch (ProcessorException exception) {
			parentAsyncHandler.onError(request, response, exception, parentContext);
		}
	}

	@Override
	public void onError(DataAdapterException exception, com.wellato.adapter.model.Context context) {
		DataControllerRequest request = (DataControllerRequest) context.get("request");
		DataControllerResponse response = (DataControllerResponse) context.get("response");

		ServiceMetadata serviceMetadata = (ServiceMetadata) context.get("serviceMetadata");
		Service service = serviceMetadata.getService();
		String svcID = service.getId();
		com.solvavo.middleware.config.Context parentContext = (com.solvavo.middleware.config.Context) context
				.get("parentContext");
		com.solvavo.middleware.controller.AsyncHandler parentAsyncHandler = getParentHandler(parentContext);
		// The message passed to MaskUtils.maskTrace has the service id appended; for service S1 it
		// ends with " for service S1".
		MaskUtils.maskTrace(exception.getMessage() + " for service " + svcID, exception);
		// The adapter's error code becomes the ProcessorException's opstatus, and the adapter
		// exception is kept as its cause.
		parentAsyncHandler.onError(request, response, new ProcessorException(exception.getErrorCode(),
				exception.getHttpStatusCode(), exception.getMessage(), exception), parentContext);
	}

	/**
	 * Both callbacks use this to find the handler that continues the request's processing after
	 * the service finishes.
	 */
	@Override
	public com.solvavo.middleware.controller.AsyncHandler getParentHandler(
			com.solvavo.middleware.config.Context parentContext) {
		return (com.solvavo.middleware.controller.AsyncHandler) parentContext.getHandler();
	}
}
