/*
 * Async callback for a child request that adds response headers and then forwards the result to
 * the handler stored on the parent context. Errors are turned into a JSON error result stored
 * under "chunkedresults_json" and forwarded to the parent as onSuccess, so the parent sees a
 * normal response carrying error attributes. The context must hold "response" and
 * "dataControllerRequest", and its parent must hold "httpServletRequest" and the parent handler.
 */
package com.solvavo.middleware.appservices.common.helper;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.AsyncHandlersChain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.utilities.ResponseUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class DFWSAsyncHandler implements AsyncHandler, AsyncHandlersChain {

    @Override
    public void onSuccess(DataControllerRequest request, DataControllerResponse dcResponse,
            Context context) {
        Context parentContext = context.getParentContext();
        // Headers are added before the parent is notified, so they are set on the response before
        // the parent handler's onSuccess runs.
        ResponseUtils.addResponseHeaders((HttpServletRequest) parentContext.get("httpServletRequest"),
                (HttpServletResponse) context.get("response"), dcResponse.getDeviceHeaders());
        // Forwards the dataControllerRequest stored in the context, not the request parameter of
        // this callback.
        getParentHandler(parentContext).onSuccess(
                (DataControllerRequest) context.get("dataControllerRequest"), dcResponse,
                parentContext);
    }

    @Override
    public void onError(DataControllerRequest request, DataControllerResponse dcResponse, MiddlewareException exception,
            Context context) {
        Result results = new Result();
        ExceptionUtil.addErrorAttributes(results, exception);
        String result = ResultToJSON.convert(results, null);
        Context parentContext = context.getParentContext();
        dcResponse.setAttribute("chunkedresults_json", result);
        // Errors reach the parent through onSuccess; the error details travel only in the
        // chunkedresults_json attribute.
        getParentHandler(parentContext).onSuccess(
                (DataControllerRequest) context.get("dataControllerRequest"), dcResponse,
                parentContext);
    }

    @Override
    public AsyncHandler getParentHandler(Context parentContext) {
        return (AsyncHandler) parentContext.getHandler();
    }
}
