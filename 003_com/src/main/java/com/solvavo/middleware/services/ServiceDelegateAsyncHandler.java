/*
 * Completes the asynchronous path that ServiceDelegate starts, taking the request, response,
 * service metadata and delegate from the Context it filled. On success it runs the delegate's
 * handleResult and then reports success to the parent handler, turning a ProcessorException into
 * an error report. On failure it logs a masked trace and passes a ProcessorException built from
 * the adapter error to the parent handler.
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
    public void onSuccess(Result result, Context context) {
        // These keys must match the ones ServiceDelegate puts into the Context before calling the
        // async connector.
        DataControllerRequest request = (DataControllerRequest) context.get("request");
        DataControllerResponse response = (DataControllerResponse) context.get("response");
        ServiceMetadata serviceMetadata = (ServiceMetadata) context.get("serviceMetadata");
        Context parentContext = context.getParentContext();
        com.solvavo.middleware.controller.AsyncHandler parentAsyncHandler = getParentHandler(parentContext);
        try {
            ServiceDelegate serviceDelegate = (ServiceDelegate) context.get("serviceDelegate");
            // Same post-processing as the synchronous path: null check, session cache handling and
            // moving session-targeted params.
            serviceDelegate.handleResult(serviceMetadata.getService(), request, result);
            // Success is reported only after handleResult completes; if it throws, the parent gets
            // onError instead.
            parentAsyncHandler.onSuccess(request, response, parentContext);
        } catch (ProcessorException exception) {
            parentAsyncHandler.onError(request, response, exception, parentContext);
        }
    }

    @Override
    public void onError(DataAdapterException exception, Context context) {
        DataControllerRequest request = (DataControllerRequest) context.get("request");
        DataControllerResponse response = (DataControllerResponse) context.get("response");
        ServiceMetadata serviceMetadata = (ServiceMetadata) context.get("serviceMetadata");
        Service service = serviceMetadata.getService();
        String svcID = service.getId();
        Context parentContext = context.getParentContext();
        com.solvavo.middleware.controller.AsyncHandler parentAsyncHandler = getParentHandler(parentContext);
        // The service id is added to the message so the masked trace shows which service failed.
        MaskUtils.maskTrace(exception.getMessage() + " for service " + svcID, exception);
        parentAsyncHandler.onError(request, response, 
                new ProcessorException(exception.getErrorCode(),exception.getHttpStatusCode(), exception.getMessage(), exception),
                parentContext);
    }

    /**
     * The parent context's handler must be the controller's AsyncHandler, or this cast throws
     * ClassCastException.
     */
    @Override
    public com.solvavo.middleware.controller.AsyncHandler getParentHandler(Context parentContext) {
        return (com.solvavo.middleware.controller.AsyncHandler) parentContext.getHandler();
    }

}
