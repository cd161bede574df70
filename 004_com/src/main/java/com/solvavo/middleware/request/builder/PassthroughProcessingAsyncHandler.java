/*
 * Completes a pass-through call when the data controller finishes, then hands the outcome back to
 * the parent handler. Both callbacks read the servlet request and response from the context under
 * the keys "httpServletRequest" and "response". They find the parent handler through the context's
 * parent context. onSuccess copies the response headers and sets 206 for ranged replies. It then
 * stores the chunked result as the response stream. onError logs the exception and writes the
 * error into the servlet response before passing the failure up.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.utilities.ResponseUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class PassthroughProcessingAsyncHandler implements AsyncHandler, AppServicesAsyncHandlerChain {

    private static final Logger LOGGER = Logger.getLogger(PassthroughProcessingAsyncHandler.class);

    /**
     * Package-private: PassthroughProcessingStrategy creates one instance and reuses it for every
     * request, which works because the handler keeps no per-request fields.
     */
    PassthroughProcessingAsyncHandler() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(DataControllerRequest request, DataControllerResponse dcResponse, Context context) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse response = (HttpServletResponse) context.get("response");
        Context parentContext = context.getParentContext();

        // The cast is unchecked because the context keeps the handler without its type argument.
        AppServicesAsyncHandler<ObjectServiceResponseData> parentHandler = getParentHandler(parentContext);
        ObjectServiceResponseData objectServiceResponseData = (ObjectServiceResponseData) context.get("objectServiceResponseData");
        ResponseUtils.addResponseHeadersToServletResponse(response, dcResponse);
        // The result is passed on as an opaque object taken from the response attribute, not as
        // parsed JSON.
        Object result = dcResponse.getAttribute("chunkedresults_json");

        // A non-blank Content-Range header marks a partial reply, so the status is set to 206
        // (Partial Content). Headers were copied on the previous lines, so the range header also
        // reaches the client.
        if (dcResponse.getHeaders() != null && StringUtils.isNotBlank((CharSequence) dcResponse.getHeaders().get("Content-Range"))) {
            response.setStatus(206);
        }
        objectServiceResponseData.setResponseStream(result);
        parentHandler.onSuccess(httpServletRequest, response, objectServiceResponseData, parentContext);

    }

    @Override
    public void onError(DataControllerRequest request, DataControllerResponse dcResponse, MiddlewareException exception, Context context) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse response = (HttpServletResponse) context.get("response");
        Context parentContext = context.getParentContext();

        LOGGER.E().errorLog(Logger.T, "caught error ", exception);

        // The error is written into the servlet response before the parent is notified, so the
        // parent sees a response that is already filled in.
        ResponseUtils.updatePassThroughErrorResponse(response, exception);
        AppServicesAsyncHandler<ObjectServiceResponseData> parentHandler = getParentHandler(parentContext);
        parentHandler.onError(httpServletRequest, response, exception, parentContext);
    }

    @Override
    public AppServicesAsyncHandler<ObjectServiceResponseData> getParentHandler(Context parentContext) {
        // Casts whatever handler the parent context holds, so the parent must be registered with
        // an AppServicesAsyncHandler.
        return (AppServicesAsyncHandler<ObjectServiceResponseData>) parentContext.getHandler();

    }
}
