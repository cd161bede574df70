/*
 * Completes an asynchronous passthrough call by moving the backend result into the servlet
 * response and handing control back to a parent handler. Both callbacks read the servlet request,
 * the response and a parent context from the shared Context under fixed keys. The parent handler
 * is looked up in that parent context under "handler". On success, backend headers are copied
 * first, then the status may be raised to 206 and the result is stored as the response stream
 * before the parent's onSuccess runs. On error, the exception is logged and written into the
 * response before the parent's onError runs.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.utilities.PassthroughUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PassthroughProcessingAsyncHandler implements AsyncHandler,AppServicesAsyncHandlerChain {

    private static final Logger LOGGER = Logger.getLogger(PassthroughProcessingAsyncHandler.class);

    /**
     * The constructor is package-private, so only classes in this package can create the handler.
     */
    PassthroughProcessingAsyncHandler() {
    }

    @Override
    public void onSuccess(DataControllerRequest request, DataControllerResponse dcResponse, Context context) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse response = (HttpServletResponse) context.get("response");
        Context parentContext = (Context) context.get("parentContext");
        AppServicesAsyncHandler<ObjectServiceResponseData> parentHandler = getParentHandler(parentContext);
        // This response data object must already be in the context under
        // "objectServiceResponseData"; it is filled here and then passed to the parent.
        ObjectServiceResponseData objectServiceResponseData = (ObjectServiceResponseData) context
                .get("objectServiceResponseData");
        PassthroughUtils.addResponseHeadersToServletResponse(response, dcResponse);
        // The result is handed on unchanged, as whatever object the backend stored under
        // "chunkedresults_json".
        Object result = dcResponse.getAttribute("chunkedresults_json");
        // A non-blank Content-Range header from the backend, such as "bytes 0-99/500", turns the
        // status into 206 Partial Content; without headers or with a blank value the status set so
        // far stays.
        if (dcResponse.getHeaders() != null && StringUtils.isNotBlank((String) dcResponse.getHeaders().get("Content-Range"))) {
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        }
        objectServiceResponseData.setResponseStream(result);
        parentHandler.onSuccess(httpServletRequest, response, objectServiceResponseData, parentContext);
    }
    @Override
    public void onError(DataControllerRequest request, DataControllerResponse dcResponse, MiddlewareException exception, Context context) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse response = (HttpServletResponse) context.get("response");
        Context parentContext = (Context) context.get("parentContext");
        LOGGER.error("caught error ", exception);
        // The error is written into the servlet response before the parent handler sees it, so the
        // parent works on an already updated response.
        PassthroughUtils.updatePassThroughErrorResponse(response, exception);
        getParentHandler(parentContext).onError(httpServletRequest, response, exception, parentContext);
    }

    @Override
    public AppServicesAsyncHandler<ObjectServiceResponseData> getParentHandler(Context parentContext) {
        // The cast is unchecked, so a parent context whose "handler" entry is of another type
        // fails only when it is used.
        return (AppServicesAsyncHandler<ObjectServiceResponseData>) parentContext.get("handler");
    }
}
