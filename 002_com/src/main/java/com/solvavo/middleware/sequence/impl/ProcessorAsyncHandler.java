package com.solvavo.middleware.sequence.impl;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.AsyncHandlersChain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;

/**
 * {@link com.solvavo.middleware.processor.AsyncProcessor} parent call-back handler
 * It ignores current processor context
 *
 */
class ProcessorAsyncHandler implements AsyncHandler, AsyncHandlersChain {

    /**
     * Successful processor execution event handler
     *
     * @param request current controller request
     * @param response current controller response
     * @param context current processor context
     */
    @Override
    public void onSuccess(DataControllerRequest request,
                          DataControllerResponse response, Context context) {
        // get processor parent context and retrieve parent handler
        Context parentContext = context.getParentContext();
        // Handlers of this kind skip their own context and report straight to the handler of the
        // parent context.
        AsyncHandler parentAsyncHandler = getParentHandler(parentContext);
        // transfer control to parent handler onSuccess
        parentAsyncHandler.onSuccess(request, response, parentContext);
    }

    /**
     * Passes current processor exception to the parent handler
     *
     * @param request   processed DataControllerRequest object
     * @param response  DataControllerResponse object
     * @param exception encountered Exception
     * @param context   context of caller
     */
    @Override
    public void onError(DataControllerRequest request,
                        DataControllerResponse response, MiddlewareException exception, Context context) {
        // get processor parent context and retrieve parent handler
        Context parentContext = context.getParentContext();
        // The error is passed to the parent context, not this processor's context, so the parent
        // sees its own context back.
        AsyncHandler parentAsyncHandler = getParentHandler(parentContext);
        // transfer control to parent handler onError
        parentAsyncHandler.onError(request, response, exception, parentContext);
    }

    /**
     * Processor context handler is parent handler
     * For Processor context where handler is AsyncHandler
     * it is Processor parent handler
     *
     * @param parentContext Processor parent context
     */
    @Override
    public AsyncHandler getParentHandler(Context parentContext) {
        // The parent handler must be an AsyncHandler, or this cast throws ClassCastException.
        return (AsyncHandler) parentContext.getHandler();
    }
}
