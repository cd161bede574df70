/*
 * Receives the async outcome of a passthrough data-controller call and relays it to the parent
 * AppServicesAsyncHandler held by the parent context. Both callbacks read the servlet request and
 * response from this handler's own context under "httpServletRequest" and "response". The success
 * path also expects an ObjectServiceResponseData under "objectServiceResponseData". On success the
 * backend headers and chunked JSON result are moved onto the servlet response and the response
 * data; on error the servlet response is updated from the exception before the parent is told.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.utilities.ResponseUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PassthroughProcessingAsyncHandler implements AsyncHandler, AppServicesAsyncHandlerChain {

    private static final Logger LOGGER = LogManager.getLogger(PassthroughProcessingAsyncHandler.class);

    /**
     * Package-private, so only code in this package creates it.
     */
    PassthroughProcessingAsyncHandler() {}

    @Override
    public void onSuccess(DataControllerRequest request,
                          DataControllerResponse dcResponse, Context context) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse response = (HttpServletResponse) context.get("response");
        Context parentContext = context.getParentContext();
        AppServicesAsyncHandler<ObjectServiceResponseData> parentHandler = getParentHandler(parentContext);
        ObjectServiceResponseData objectServiceResponseData = (ObjectServiceResponseData)context.get("objectServiceResponseData");
        ResponseUtils.addResponseHeadersToServletResponse(response, dcResponse);
		// The result body is read from the dcResponse attribute chunkedresults_json and passed on
		// unchanged as the response stream.
		Object result = dcResponse.getAttribute("chunkedresults_json");
        // A non-blank Content-Range header from the backend marks a partial reply, so the status
        // becomes 206 before the parent handler receives the response.
        if (dcResponse.getHeaders() != null &&
            StringUtils.isNotBlank((CharSequence)dcResponse.getHeaders().get("Content-Range"))) {
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        }
		    objectServiceResponseData.setResponseStream(result);
        parentHandler.onSuccess(httpServletRequest,response,objectServiceResponseData,parentContext);
    }

    @Override
    public void onError(DataControllerRequest request,
                        DataControllerResponse dcResponse,
                        MiddlewareException exception, Context context) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
		HttpServletResponse response = (HttpServletResponse) context.get("response");
        Context parentContext = context.getParentContext();                
		LOGGER.error("caught error " , exception);
		// The error details are written onto the servlet response first, and only then does the
		// parent handle the error with its own context.
		ResponseUtils.updatePassThroughErrorResponse(response, exception);
        getParentHandler(parentContext).onError(httpServletRequest, response,
                exception, parentContext);
    }

    @Override
    public AppServicesAsyncHandler<ObjectServiceResponseData> getParentHandler(Context parentContext) {
        // The parent context's handler must be an AppServicesAsyncHandler for
        // ObjectServiceResponseData; the raw cast is not checked at compile time.
        return  (AppServicesAsyncHandler)parentContext.getHandler();
    }
}
