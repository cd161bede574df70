package com.solvavo.middleware.controller.impl;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.AsyncHandlersChain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;

/**
 * <p>
 *     A deafult implementation of {@link AsyncHandler} and {@link AsyncHandlersChain} for handling
 *     the task result and exceptions.
 * </p>
 */
public class DataControllerImplAsyncHandler implements AsyncHandler, AsyncHandlersChain {

    protected DataControllerImplAsyncHandler() {
    }

    /**
     * <p>
     *     Called when the task completes successfully. Passes the result on to the
     *     handler of the parent context.
     * </p>
     * @param request {@link DataControllerRequest} object upon which the task is operating.
     * @param response {@link DataControllerResponse} response that needs to be updated
     * @param context {@link Context} of this task
     */
    @Override
    public void onSuccess(DataControllerRequest request, DataControllerResponse response,
                          Context context) {
        // The request value is copied only when the response has none, so a value already set on
        // the response is never overwritten by the request's.
        processResponse(request, response);
        // There is no null check on the parent context here or in getParentHandler, so a task
        // whose context has no parent cannot complete through this handler.
        Context parentContext = context.getParentContext();
        AsyncHandler parentAsyncHandler = getParentHandler(parentContext);
        // The parent handler receives the parent context, so each level of the chain forwards one
        // step further up until a handler stops forwarding.
        parentAsyncHandler.onSuccess(request, response, parentContext);
    }

    /**
     * <p>
     *     Called when an exception is raised during the asynchronous processing of this task.
     * </p>
     * @param request {@link DataControllerRequest} object upon which the task is operating.
     * @param response {@link DataControllerResponse} response that needs to be updated
     * @param exception Exception to be handled
     * @param context {@link Context} of this task
     *
     */
    @Override
    public void onError(DataControllerRequest request, DataControllerResponse response,
                        MiddlewareException exception, Context context) {
        // Errors skip processResponse, so the chunked results attribute is not copied on failure;
        // the exception reaches the parent handler unchanged.
        Context parentContext = context.getParentContext();
        AsyncHandler parentAsyncHandler = getParentHandler(parentContext);
        parentAsyncHandler.onError(request, response, exception, parentContext);
    }

    /**
     * <p>
     *     Fetches the {@link AsyncHandler} from the given context.
     * </p>
     * @param parentContext Parent {@link Context} of current task.
     * @return {@link AsyncHandler} of the given parent context.
     */
    @Override
    public AsyncHandler getParentHandler(Context parentContext) {
        // The cast assumes every parent context holds an AsyncHandler; any other handler type
        // raises ClassCastException at this point.
        return (AsyncHandler) parentContext.getHandler();
    }

    /**
     * <p>
     *     If the response attribute "chunkedresults_json" is null, copies the attribute
     *     "chunkedresults_json" from the request into the response.
     * </p>
     * @param request {@link DataControllerRequest} Current request
     * @param response {@link DataControllerResponse} Current response
     */
    private void processResponse(DataControllerRequest request, DataControllerResponse response) {
        if (response.getAttribute("chunkedresults_json") == null) {
            response.setAttribute("chunkedresults_json", request.getAttribute("chunkedresults_json"));
        }
    }
}
