package com.solvavo.middleware.sequence.impl;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.AsyncHandlersChain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;

/**
 * Call back invoked after last Processor or operation in Sequence successfully finished
 * Triggers execution of next {@link com.solvavo.middleware.processor.Processor} or operation
 * in this Sequence, based on parent context info
 * Used by {@link SequenceImpl}
 *
 */
class SequenceImplAsyncHandler implements AsyncHandler, AsyncHandlersChain {

    /**
     * Success handler for Processor or operation execute method
     * It should execute next in execution chain referred in parent context
     * Parent context is required and should be added on execute method invocation
     *
     * @param request   processed DataControllerRequest object
     * @param response  DataControllerResponse object
     * @param context   parent Executor context
     *                  retrieve Sequence alias, index, processorRefArray, sequenceImpl, and parentContext
     *                  Context parent of parent context should handle invocation of:
     *                  success in case of completing execution of last operation in this sequence
     *                  error for any processor in this sequence
     *                  non-local (thrown from this sequence) MiddlewareException (e.g. timeout)
     */
    @Override
    public void onSuccess(DataControllerRequest request, DataControllerResponse response, Context context) {
        // The step context built in executeAsync holds the sequence state; its parentContext is
        // the sequence's caller context.
        Context parentContext = context.getParentContext();
        SequenceImpl sequence = (SequenceImpl) context.get("sequenceImpl");
        // Moves on to the next processor; when the index passes the end, executeAsync calls the
        // caller's onSuccess.
        sequence.executeAsync((String) context.get("seqName"),
                (DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration.ProcessorRef[]) context.get("processorRefArray"),
                request, response,
                (Integer) context.get("index") + 1, parentContext);
    }

    /**
     * Errors skip the remaining processors and go straight to the sequence's caller.
     */
    @Override
    public void onError(DataControllerRequest request,
                        DataControllerResponse response, MiddlewareException exception, Context context) {
        // get sequence parent context and retrieve parent handler
        AsyncHandler parentAsyncHandler = getParentHandler(context.getParentContext());
        // transfer control to parent handler onError
        parentAsyncHandler.onError(request, response, exception, context.getParentContext());
    }

    /**
     * Context parent is parentContext of parentContext
     *
     * @param parentContext Parent context of parent context
     */
    @Override
    public AsyncHandler getParentHandler(Context parentContext) {
        // The parent handler must be an AsyncHandler, or this cast throws ClassCastException.
        return (AsyncHandler) parentContext.getHandler();
    }
}
