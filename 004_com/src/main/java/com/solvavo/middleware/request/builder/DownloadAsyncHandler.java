/*
 * Receives the asynchronous result of a download, formats it as JSON and passes it to the handler
 * stored in the parent context. onSuccess and onError read requestData, ObjectServiceresp and
 * deltaContextObj from the context, so the caller must store them under these keys. For
 * object-service-level requests, both success and error are formatted by
 * ObjectServicesGetResponseFormatter and forwarded through the parent's onSuccess. For other
 * requests, DownloadResponseFormatter builds the success body and errors go to the parent's
 * onError. Each path opens a tracer span and stops it before returning.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.wellato.adapter.commons.objects.ResponseInfo;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.common.util.DownloadResponseFormatter;
import com.solvavo.middleware.appservices.common.util.ObjectServicesGetResponseFormatter;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.request.parser.RequestData;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadAsyncHandler implements AppServicesAsyncHandler<Object>, AppServicesAsyncHandlerChain {
    private static final Logger LOGGER = Logger.getLogger(DownloadAsyncHandler.class);

    /**
     * Package-private, so only code in this package creates handlers.
     */
    DownloadAsyncHandler() {
    }

    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, Object result, Context context) {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "onSuccess");
        // The start time is taken before formatting, so the metrics entry covers the response
        // processing time.
        long responseProcessingstartTime = System.currentTimeMillis();
        RequestData requestData = (RequestData) context.get("requestData");
        GetResponse objectServiceresp = (GetResponse) context.get("ObjectServiceresp");

        JsonObject finalResponse = null;
        Context parentContext = context.getParentContext();
        AppServicesAsyncHandler<ObjectServiceResponseData> appServicesAsyncHandler = getParentHandler(parentContext);
        ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context.get("deltaContextObj");
        // Object-service-level requests pass the raw result with isError false; other requests use
        // the ResponseInfo attribute and the object metadata.
        if (requestData.isRequestAtObjectServiceLevel()) {
            finalResponse = getResponse(requestData, objectServiceresp, deltaContextObj, false, result);
        } else {
            try {
                // The attribute is read without a check, so the value passed to the formatter may
                // be null if no RESPONSE_INFO was set.
                ResponseInfo responseInfo = (ResponseInfo) request.getAttribute("RESPONSE_INFO");
                finalResponse = DownloadResponseFormatter.processJsonResponse(result, requestData,
                        requestData.getObjectMetadata(), deltaContextObj, responseInfo);
            } catch (Exception e) {
                LOGGER.E().errorLog(Logger.T, "Exception occurred while parsing response ", e);
                appServicesAsyncHandler.onError(request, response, e, parentContext);
                Tracer.stopSpan(span);
                return;
            }
        }

        // The total record count comes from ObjectServiceresp, so that context entry must be
        // present on every success path.
        MetricsUtils.addResponseInfoToMetricsBean(request, responseProcessingstartTime, finalResponse,
                objectServiceresp.getTotalRecords(), null, null);
        ObjectServiceResponseData objectServiceResponseData = prepareJsonResponseData(finalResponse);
        appServicesAsyncHandler.onSuccess(request, response, objectServiceResponseData, parentContext);
        Tracer.stopSpan(span);
    }

    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception, Context context) {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "onError");

        RequestData requestData = (RequestData) context.get("requestData");
        GetResponse objectServiceresp = (GetResponse) context.get("ObjectServiceresp");
        ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context.get("deltaContextObj");

        Context parentContext = context.getParentContext();
        AppServicesAsyncHandler<ObjectServiceResponseData> appServicesAsyncHandler = getParentHandler(parentContext);
        if (requestData.isRequestAtObjectServiceLevel()) {
            JsonObject finalResponse = getResponse(requestData, objectServiceresp, deltaContextObj, true, null);
            ObjectServiceResponseData objectServiceResponseData = prepareJsonResponseData(finalResponse);
            MetricsUtils.addResponseInfoToMetricsBean(request, 0, finalResponse, 0, exception.getMessage(),
                    exception.getStackTrace().toString());
            appServicesAsyncHandler.onSuccess(request, response, objectServiceResponseData, parentContext);
        } else {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while processing  request ", exception);
            appServicesAsyncHandler.onError(request, response, exception, parentContext);
        }

        Tracer.stopSpan(span);
    }

    @Override
    public AppServicesAsyncHandler<ObjectServiceResponseData> getParentHandler(Context parentContext) {

        // The cast is unchecked, so the parent context's handler must accept
        // ObjectServiceResponseData, or the failure shows up when it is used.
        return (AppServicesAsyncHandler<ObjectServiceResponseData>) parentContext.getHandler();
    }

    /**
     * Wraps the JSON as the response stream that the parent handler writes out.
     */
    private ObjectServiceResponseData prepareJsonResponseData(JsonObject finalResponse) {
        ObjectServiceResponseData objectServiceResponseData = new ObjectServiceResponseData();
        objectServiceResponseData.setResponseStream(finalResponse);
        return objectServiceResponseData;
    }

    /**
     * A new formatter is created on each call; isError and result are passed through unchanged.
     */
    private JsonObject getResponse(RequestData requestData, GetResponse responseObj, ResponseDeltaContextDTO deltaContextObj, boolean isError, Object result) {
        LOGGER.D().debugLog(Logger.T, " Inside getResponse()");
        ObjectServicesGetResponseFormatter dr = new ObjectServicesGetResponseFormatter();
        return dr.prepareJsonResponse(result, requestData,
                responseObj, deltaContextObj, isError);
    }

}
