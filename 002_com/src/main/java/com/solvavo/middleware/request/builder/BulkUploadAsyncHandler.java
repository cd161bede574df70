/*
 * Receives the result of one row in a bulk upload and reads its state from the Context under the
 * keys "requestRow", "objectServiceResponseData", "inputPayloadMetadata" and "appMetadata". On
 * success it runs the row strategy's afterProcessing(), adds the success JSON and increments the
 * success count. On error it stamps the message and opstatus on the request row. On error or
 * failure it hands the row to the abort policy. Every path ends with one countDown() on the
 * context latch, so a thread waiting on it is released once per row.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class BulkUploadAsyncHandler implements RowUploadHandler, AppServicesAsyncHandlerChain {

    /**
     * Package-private, so only code in this package can create the handler.
     */
    BulkUploadAsyncHandler() {}

    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, Row responseRow,
            Context context) {
        Row requestRow = (Row) context.get("requestRow");
        ObjectServiceResponseData objectServiceResponseData = (ObjectServiceResponseData) context
                .get("objectServiceResponseData");
        ApplicationMetadata appMetadata = (ApplicationMetadata) context.get("appMetadata");
        // Runs before the success JSON is prepared.
        requestRow.getStrategy().afterProcessing(requestRow, responseRow,
                (InputPayloadMetadata) context.get("inputPayloadMetadata"), appMetadata);
        JsonObject responseJson = RowUtil.prepareSuccessResponseJson(objectServiceResponseData, requestRow,
                responseRow);
        objectServiceResponseData.updateResponseRecordsAndIncrementSuccessCount(responseJson,
                requestRow.getMetadata().getObjectName());
        // Counted down last, after the response records are updated.
        context.getLatch().countDown();

    }

    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception,
            Context context) {
        // A null or blank exception message falls back to the generic bulk failure message. The
        // opstatus comes from a MiddlewareException, otherwise from the generic bulk failure code.
        // For example, an exception with message "" gets the generic failure message and code.
        String errorMessage = "";
        if (exception.getMessage() != null && StringUtils.isNotBlank(exception.getMessage())) {
            errorMessage = exception.getMessage();
        } else {
            errorMessage = Opstatus.OBJECT_SERVICES_BULK_UNEXPECTED_FAILURE.getMessage();
        }
        long opstatus = Opstatus.OBJECT_SERVICES_BULK_UNEXPECTED_FAILURE.getCode();
        if (exception instanceof MiddlewareException) {
            opstatus = ((MiddlewareException) exception).getOpstatusCode();
        }
        Row requestRow = (Row) context.get("requestRow");
        requestRow.getMetadata().setErrMsg(errorMessage);
        requestRow.getMetadata().setOpstatus(opstatus);
        processingFailedRecords(context);
    }

    /**
     * The abort policy receives the response data and the request row. countDown() follows it, so
     * a waiter sees the failed record already processed.
     */
    private void processingFailedRecords(Context context) {
        InputPayloadMetadata metadata = (InputPayloadMetadata) context
                .get("inputPayloadMetadata");
        metadata.getAbortPolicy().processFailedResponse(
                (ObjectServiceResponseData) context.get("objectServiceResponseData"),
                (Row) context.get("requestRow"));
        context.getLatch().countDown();
    }

    /**
     * Unlike onError, sets no message or opstatus on the request row; only the abort policy and
     * the latch are involved.
     */
    @Override
    public void onFailure(HttpServletRequest request, HttpServletResponse response, Row result, Context context) {
        processingFailedRecords(context);

    }

    /**
     * The parent handler is whatever handler the parent context holds, cast to
     * AppServicesAsyncHandler.
     */
    @Override
    public AppServicesAsyncHandler<?> getParentHandler(Context parentContext) {
        return (AppServicesAsyncHandler<?>) parentContext.getHandler();
    }
}
