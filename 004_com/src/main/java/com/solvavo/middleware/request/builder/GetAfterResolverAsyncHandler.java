/*
 * Completes the get that follows a successful row upload and reports to the handler held in the
 * parent context. An empty get result becomes an error whose opstatus marks an empty get after a
 * create or update. Otherwise the response row stored earlier under "responseRow" is enriched from
 * the get result and sent on as the success value. Errors and failures are forwarded unchanged
 * with the parent context.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class GetAfterResolverAsyncHandler implements RowUploadHandler, AppServicesAsyncHandlerChain {

    /**
     * Package-private, so only classes in this package create instances.
     */
    GetAfterResolverAsyncHandler() {
    }

    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, Row getResult,
            Context context) {

        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onSuccess");

        Row responseRow = (Row) context.get("responseRow");
        Context parentContext = context.getParentContext();

        // Checks the JSON object's entries, so {} counts as empty; a non-object result makes
        // getAsJsonObject throw.
        if (getResult.getJsonElement().getAsJsonObject().entrySet().isEmpty()) {
            ObjectServicesException ose = new ObjectServicesException(
                Opstatus.OBJECT_SERVICES_GET_RETURN_EMPTY_AFTER_SUCCESSFUL_CREATE_OR_UPDATE
            );
            getParentHandler(parentContext).onError(request, response, ose, parentContext);
        } else {
            // The checksum is always taken from the get result, while the action is filled in only
            // when the response row's action is blank, e.g. null or whitespace.
            responseRow.getMetadata().setCheckSum(getResult.getMetadata().getCheckSum());
            if (StringUtils.isBlank(responseRow.getMetadata().getAction())) {
                responseRow.getMetadata().setAction(getResult.getMetadata().getAction());
            }
            // The parent receives the response row, not the get result itself.
            getParentHandler(parentContext).onSuccess(request, response, responseRow, parentContext);
        }
        Tracer.stopSpan(span);
    }

    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception,
            Context context) {

        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onError");

        Context parentContext = context.getParentContext();
        getParentHandler(parentContext).onError(request, response, exception, parentContext);
        Tracer.stopSpan(span);
    }

    @Override
    public void onFailure(HttpServletRequest request, HttpServletResponse response, Row result,
            Context context) {

        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onFailure");

        Context parentContext = context.getParentContext();
        getParentHandler(parentContext).onFailure(request, response, result, parentContext);
        Tracer.stopSpan(span);
    }

    @Override
    public RowUploadHandler getParentHandler(Context parentContext) {
        // Unchecked cast: the parent context's handler must be a RowUploadHandler, or a
        // ClassCastException is thrown.
        return (RowUploadHandler) parentContext.getHandler();
    }
}
