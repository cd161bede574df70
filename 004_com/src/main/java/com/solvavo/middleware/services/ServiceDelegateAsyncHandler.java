/*
 * Receives the outcome of an asynchronous connector call and reports it to the parent handler.
 * Everything it needs is read from the child Context built in
 * ServiceDelegate.invokeServiceAsyncContext, which is why one shared instance can serve every
 * call. On success it runs ServiceDelegate.handleResult before signalling success, so session
 * handling and output copying match the sync path. On error it logs the masked message and wraps
 * the adapter's error code and HTTP status in a ProcessorException.
 */
package com.solvavo.middleware.services;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.controller.AsyncHandlersChain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MaskUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

class ServiceDelegateAsyncHandler implements AsyncHandler<Result>, AsyncHandlersChain {

    @Override
    public void onSuccess(Result result, Context context) {
        final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onSuccess");

        DataControllerRequest request = (DataControllerRequest) context.get("request");
        DataControllerResponse response = (DataControllerResponse) context.get("response");
        ServiceMetadata serviceMetadata = (ServiceMetadata) context.get("serviceMetadata");
        Context parentContext = context.getParentContext();
        com.solvavo.middleware.controller.AsyncHandler parentAsyncHandler = this.getParentHandler(parentContext);

        try {
            ServiceDelegate serviceDelegate = (ServiceDelegate) context.get("serviceDelegate");
            // The service comes from the stored metadata, which was taken after the identity check
            // in the delegate.
            serviceDelegate.handleResult(serviceMetadata.getService(), request, result);

            // Success reaches the parent only after handleResult completes; if it throws, the
            // parent gets onError instead and never onSuccess.
            parentAsyncHandler.onSuccess(request, response, parentContext);
        } catch (ProcessorException exception) {
            parentAsyncHandler.onError(request, response, exception, parentContext);
        } finally {
            Tracer.stopSpan(span);
        }
    }

    @Override
    public void onError(DataAdapterException exception, Context context) {
        final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onError");

        DataControllerRequest request = (DataControllerRequest) context.get("request");
        DataControllerResponse response = (DataControllerResponse) context.get("response");
        ServiceMetadata serviceMetadata = (ServiceMetadata) context.get("serviceMetadata");
        Service service = serviceMetadata.getService();
        String svcID = service.getId();
        Context parentContext = context.getParentContext();
        com.solvavo.middleware.controller.AsyncHandler parentAsyncHandler = this.getParentHandler(parentContext);

        // The trace is logged with masking and names the service ID, so failing calls can be told
        // apart.
        MaskUtils.maskTrace(exception.getMessage() + " for service " + svcID, exception);

        parentAsyncHandler.onError(request, response, new ProcessorException(exception.getErrorCode(),
                        exception.getHttpStatusCode(), exception.getMessage(), exception), parentContext);
        Tracer.stopSpan(span);
    }

    @Override
    public com.solvavo.middleware.controller.AsyncHandler getParentHandler(Context parentContext) {
        // The parent handler is always taken from the parent context's handler, for both success
        // and error.
        return (com.solvavo.middleware.controller.AsyncHandler)parentContext.getHandler();
    }
}
