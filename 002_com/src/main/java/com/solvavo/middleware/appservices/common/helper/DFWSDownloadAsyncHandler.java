/*
 * Adapts data-controller callbacks to an AppServicesAsyncHandler on the parent context. Success
 * and error are both forwarded with the servlet request and response read from the "request" and
 * "response" context keys. On success, the "chunkedresults_json" attribute of the response is
 * passed to the parent as the result. On error, the exception is passed to the parent's onError.
 */
package com.solvavo.middleware.appservices.common.helper;

import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class DFWSDownloadAsyncHandler
        implements AsyncHandler, AppServicesAsyncHandlerChain {

    @Override
    public void onSuccess(DataControllerRequest dataControllerRequest,
            DataControllerResponse dataControllerResponse, Context context) {
        HttpServletRequest request = (HttpServletRequest) context.get("request");
        HttpServletResponse response = (HttpServletResponse) context.get("response");
        // Read as a plain Object; it is null if no handler set the attribute, and the parent
        // receives it unchanged.
        Object result = dataControllerResponse.getAttribute("chunkedresults_json");
        Context parentContext = context.getParentContext();
        getParentHandler(parentContext).onSuccess(request, response, result, parentContext);

    }

    @Override
    public void onError(DataControllerRequest dataControllerRequest,
            DataControllerResponse dataControllerResponse, MiddlewareException exception,
            Context context) {
        HttpServletRequest request = (HttpServletRequest) context.get("request");
        HttpServletResponse response = (HttpServletResponse) context.get("response");
        Context parentContext = context.getParentContext();
        // Unlike the other handlers, errors here stay errors and are sent to the parent's onError.
        getParentHandler(parentContext).onError(request, response, exception, parentContext);
    }

    @Override
    public AppServicesAsyncHandler<Object> getParentHandler(Context parentContext) {
        // Unchecked cast: the handler on the parent context must be an AppServicesAsyncHandler, or
        // the cast fails with ClassCastException.
        return (AppServicesAsyncHandler<Object>) parentContext.getHandler();
    }

}
