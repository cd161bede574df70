/*
 * Callback for the get that follows a conflict upload. It copies the fetched record's checksum,
 * and its action if the upload row has none, into the responseRow the upload step left in the
 * context. It then reports that row to the handler in the parent context. An empty result is
 * turned into error 14055, and error and failure callbacks are passed straight up.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.exceptions.ObjectServicesException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class GetAfterResolverAsyncHandler implements RowUploadHandler, AppServicesAsyncHandlerChain {

    GetAfterResolverAsyncHandler() {

    }

    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, Row getResult,

            Context context) {
        Row responseRow = (Row) context.get("responseRow");
        Context parentContext = (Context) context.get("parentContext");
        // getAsJsonObject throws IllegalStateException when the result is not a JSON object; an
        // object with no members is reported as error 14055 instead of a success.
        if (getResult.getJsonElement().getAsJsonObject().entrySet().isEmpty()) {
            ObjectServicesException ose = new ObjectServicesException("14055",
                    ObjectServicesException.getErrorMessage("14055"));
            getParentHandler(parentContext).onError(request, response, ose, parentContext);
        }
        else {

            responseRow.getMetadata().setCheckSum(getResult.getMetadata().getCheckSum());
            // The upload response's own action wins; the get result's action only fills a blank
            // one.
            if (StringUtils.isBlank(responseRow.getMetadata().getAction())) {
                responseRow.getMetadata().setAction(getResult.getMetadata().getAction());
            }
            getParentHandler(parentContext).onSuccess(request, response, responseRow, parentContext);
        }
    }

    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception,
            Context context) {
        Context parentContext = (Context) context.get("parentContext");
        getParentHandler(parentContext).onError(request, response, exception, parentContext);

    }

    @Override
    public void onFailure(HttpServletRequest request, HttpServletResponse response, Row result,
            Context context) {
        Context parentContext = (Context) context.get("parentContext");
        getParentHandler(parentContext).onFailure(request, response, result, parentContext);
    }

    @Override
    public RowUploadHandler getParentHandler(Context parentContext) {
        // Reads "handler" from the context it is given; every caller here passes parentContext,
        // not its own context.
        return (RowUploadHandler) parentContext.get("handler");
    }

}
