/*
 * Async callback for an executed request. Headers are written differently depending on whether the
 * request data asks for response pass-through, and the outcome is always forwarded to the parent
 * handler's onSuccess. In pass-through mode, headers come straight from the data-controller
 * response and errors update the servlet response directly. Otherwise, device headers are added
 * using the parent context's servlet request, and errors are serialized into the
 * "chunkedresults_json" attribute. Uses the Context from the middleware config package, with
 * "requestData", "response" and "dataControllerRequest" read from it.
 */
package com.solvavo.middleware.appservices.common.helper;

import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.AsyncHandlersChain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.ResponseUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DFWSExecuteRequestAsyncHandler implements AsyncHandler, AsyncHandlersChain {

    private static final Logger LOGGER =
            LogManager.getLogger(DFWSExecuteRequestAsyncHandler.class);

    @Override
    public void onSuccess(DataControllerRequest request, DataControllerResponse dcResponse,
            Context context) {
        RequestData requestData = (RequestData) context.get("requestData");
        HttpServletResponse response = (HttpServletResponse) context.get("response");
        Context parentContext = context.getParentContext();
        DataControllerRequest dataControllerRequest = (DataControllerRequest) context.get("dataControllerRequest");
        // requestData must be in the context; a missing entry makes this call throw
        // NullPointerException.
        if (requestData.getResponsePassThrough()) {
            ResponseUtils.addResponseHeadersToServletResponse(response, dcResponse);
        } else {
            ResponseUtils
                    .addResponseHeaders((HttpServletRequest) parentContext.get("httpServletRequest"),
                            response, dcResponse.getDeviceHeaders());
        }

        // Forwards the context's stored dataControllerRequest rather than the callback's request
        // argument.
        getParentHandler(parentContext).onSuccess(dataControllerRequest,
                dcResponse, parentContext);
    }

    @Override
    public void onError(DataControllerRequest request, DataControllerResponse dcResponse,
            MiddlewareException exception, Context context) {
        // Logged before branching, so every error is logged whether or not it is passed through.
        LOGGER.error("caught error ", exception);
        RequestData requestData = (RequestData) context.get("requestData");
        HttpServletResponse response = (HttpServletResponse) context.get("response");
        Context parentContext = context.getParentContext();
        DataControllerRequest dataControllerRequest = (DataControllerRequest) context.get("dataControllerRequest");
        if (requestData.getResponsePassThrough()) {
            // In pass-through mode the error goes onto the servlet response, and dcResponse gets
            // no chunkedresults_json attribute.
            ResponseUtils.updatePassThroughErrorResponse(response, exception);
        } else {
            Result results = new Result();
            ExceptionUtil.addErrorAttributes(results, exception);
            String result = ResultToJSON.convert(results, null);
            // Builds the same JSON error shape as DFWSAsyncHandler.onError for the
            // non-pass-through case.
            dcResponse.setAttribute("chunkedresults_json", result);
        }
        // Both pass-through and non-pass-through errors reach the parent as onSuccess, so the
        // parent must inspect the response to detect a failure.
        getParentHandler(parentContext).onSuccess(dataControllerRequest,
                dcResponse, parentContext);
    }

    @Override
    public AsyncHandler getParentHandler(Context parentContext) {
        return (AsyncHandler) parentContext.getHandler();
    }
}
