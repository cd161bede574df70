/*
 * Resumes an asynchronous sequence after one processor finishes. The per-step context built by
 * SequenceImpl.executeAsync holds the sequence object, its name, the processor array and the
 * current index. onSuccess reads these back and calls executeAsync with the next index. onError
 * does not continue the sequence; it hands the error to the parent context's handler along with
 * that parent context, ending the run early.
 */
package com.solvavo.middleware.sequence.impl;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.AsyncHandlersChain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;

class SequenceImplAsyncHandler implements AsyncHandler, AsyncHandlersChain {

    @Override
    public void onSuccess(DataControllerRequest request, DataControllerResponse response, Context processorContext) {
        Context parentContext = processorContext.getParentContext();
        SequenceImpl sequence = (SequenceImpl) processorContext.get("sequenceImpl");
        // This unboxes the Integer that executeAsync stored under "index". If the entry is
        // missing, a NullPointerException results.
        int index = (int) processorContext.get("index");
        // The step's parent context is passed on, so the next step and the final success report to
        // the same caller as the first step.
        sequence.executeAsync((String) processorContext.get("seqName"),
                (DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration.ProcessorRef[]) processorContext.get("processorRefArray"),
                request, response, index + 1, parentContext);
    }

    @Override
    public void onError(DataControllerRequest requestInstance, DataControllerResponse responseInstance,
            MiddlewareException error, Context processorContext) {
        // The error is forwarded without touching the remaining processors, so none of them run.
        AsyncHandler parentHandler = getParentHandler(processorContext.getParentContext());
        parentHandler.onError(requestInstance, responseInstance, error, processorContext.getParentContext());
    }

    @Override
    public AsyncHandler getParentHandler(Context parentContext) {
        return (AsyncHandler) parentContext.getHandler();
    }
}
