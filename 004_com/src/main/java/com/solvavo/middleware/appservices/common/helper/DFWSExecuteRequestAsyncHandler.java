/*
 * Handles the outcome of a data-controller request started by
 * DataFoundationWSHelper.executeRequest with RequestData. Both callbacks read requestData,
 * response and dataControllerRequest from their own context, shape the servlet response, and then
 * call onSuccess on the handler held by the parent context. An error therefore reaches the parent
 * as a completed response. With pass-through it is written into the servlet response; otherwise it
 * is encoded as JSON in the "chunkedresults_json" attribute.
 */
package com.solvavo.middleware.appservices.common.helper;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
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

/**
 * Holds no per-request state; everything comes from the context passed to each callback.
 */
class DFWSExecuteRequestAsyncHandler implements AsyncHandler, AsyncHandlersChain {

    private static final Logger LOGGER = com.wellato.mobilefabric.temenos.Logger.getLogger(DFWSExecuteRequestAsyncHandler.class);

    @Override
    public void onSuccess(DataControllerRequest request, DataControllerResponse dcResponse, Context context) {
        RequestData requestData = (RequestData) context.get("requestData");
        HttpServletResponse httpResponse = (HttpServletResponse) context.get("response");
        Context parentContext = context.getParentContext();
        // The parent receives this stored request, not the request argument of the callback.
        DataControllerRequest dataControllerRequest = (DataControllerRequest) context.get("dataControllerRequest");
        // With pass-through, dcResponse headers go straight to the servlet response; otherwise
        // device headers are applied using the servlet request, which the parent context must hold
        // under "httpServletRequest".
        if (requestData.getResponsePassThrough()) {
            ResponseUtils.addResponseHeadersToServletResponse(httpResponse, dcResponse);
        } else {
            ResponseUtils.addResponseHeaders((HttpServletRequest) parentContext.get("httpServletRequest"), httpResponse,
                    dcResponse.getDeviceHeaders());
        }
        getParentHandler(parentContext).onSuccess(dataControllerRequest, dcResponse, parentContext);
    }

    @Override
    public void onError(DataControllerRequest request, DataControllerResponse dcResponse, MiddlewareException exception,
            Context context) {

        // The error is logged here because the parent sees only a successful call.
        LOGGER.E().errorLog(Logger.T, "caught error ", exception);

        RequestData requestData = (RequestData) context.get("requestData");
        HttpServletResponse httpResponse = (HttpServletResponse) context.get("response");
        Context parentContext = context.getParentContext();
        DataControllerRequest dataControllerRequest = (DataControllerRequest) context.get("dataControllerRequest");
        if (requestData.getResponsePassThrough()) {
            ResponseUtils.updatePassThroughErrorResponse(httpResponse, exception);
        } else {
            // The exception is turned into error attributes on an empty Result and serialized to
            // JSON for the chunked response.
            Result results = new Result();
            ExceptionUtil.addErrorAttributes(results, exception);
            String result = ResultToJSON.convert(results);
            dcResponse.setAttribute("chunkedresults_json", result);
        }
        // onSuccess is used on purpose, so the parent handler writes the error JSON like any other
        // result.
        getParentHandler(parentContext).onSuccess(dataControllerRequest, dcResponse, parentContext);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AsyncHandler getParentHandler(Context parentContext) {
        // Casts whatever handler the parent context holds; a handler of another type fails with
        // ClassCastException.
        return (AsyncHandler) parentContext.getHandler();
    }
}
