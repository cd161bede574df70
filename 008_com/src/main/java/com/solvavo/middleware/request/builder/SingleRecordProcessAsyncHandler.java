/*
 * Completion callbacks for a single-record data controller call, which turn its result into HTTP
 * response data and return control to the parent handler found through the parent context. On
 * success the chunked JSON result is parsed, wrapped in a Row, formatted and recorded in metrics,
 * then handed upward. Any exception thrown along the way goes to the parent's onError instead. On
 * error the failure is recorded in metrics and forwarded to the parent.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.appservices.common.util.OnlineResponseFormatter;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.ResponseUtils;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SingleRecordProcessAsyncHandler implements AsyncHandler, AppServicesAsyncHandlerChain {

    private static final Logger LOGGER = LogManager.getLogger(SingleRecordProcessAsyncHandler.class);

    SingleRecordProcessAsyncHandler() {

    }

    @Override
    public void onSuccess(DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse,
            Context context) {
        // This timestamp measures only response processing, for the metrics entry below.
        long startTimeOfResponseProcessing = System.currentTimeMillis();
        // The context must carry these three entries under these exact keys.
        ObjectServiceResponseData objectServiceResponseData = (ObjectServiceResponseData) context
                .get("objectServiceResponseData");
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse httpServletResponse = (HttpServletResponse) context.get("httpServletResponse");
        Context parentContext = context.getParentContext();
        // Resolved before the try block so that both the success path and the catch block can
        // report to it.
        AppServicesAsyncHandler<ObjectServiceResponseData> inputHandler = this.getParentHandler(parentContext);
        try {
            ResponseUtils.addResponseHeaders(httpServletRequest, httpServletResponse,
                    dataControllerResponse.getDeviceHeaders());
            // The result is parsed from its string form and must be a JSON object; a missing
            // attribute or non-object JSON throws and is routed to the parent's onError.
            Object result = dataControllerResponse.getAttribute("chunkedresults_json");
            // Stores the data controller request on the servlet request under "dcRequest" for
            // later steps.
            RequestUtils.setAttribute(httpServletRequest, "dcRequest", dataControllerRequest);
            JsonObject responseJsonObject = JsonParser.parseString(result.toString()).getAsJsonObject();
            Row responseRow = new Row(responseJsonObject);
            String prepareJsonResponse = OnlineResponseFormatter.prepareJsonResponse(responseRow,
                    dataControllerRequest);
            // The record count is fixed at 1 because this handler processes a single record.
            MetricsUtils.addResponseInfoToMetricsBean(httpServletRequest, startTimeOfResponseProcessing,
                    responseJsonObject, 1, null, null);
            objectServiceResponseData.setResponseStream(prepareJsonResponse);
            inputHandler.onSuccess(httpServletRequest, httpServletResponse, objectServiceResponseData, parentContext);
        } catch (Exception exception) {
            LOGGER.error("Exception occurred while processing the request ", exception);
            inputHandler.onError(httpServletRequest, httpServletResponse, exception, parentContext);
        }
    }

    @Override
    public void onError(DataControllerRequest request, DataControllerResponse response, MiddlewareException exception,
            Context context) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse httpServletResponse = (HttpServletResponse) context.get("httpServletResponse");
        Context parentContext = context.getParentContext();
        // Duration 0 and no body are recorded, since no response processing happened; the message
        // and stack trace are kept as text.
        MetricsUtils.addResponseInfoToMetricsBean(httpServletRequest, 0L, null, 0, exception.getMessage(),
                Arrays.toString(exception.getStackTrace()));
        this.getParentHandler(parentContext).onError(httpServletRequest, httpServletResponse, exception, parentContext);
    }

    @Override
    public AppServicesAsyncHandler<ObjectServiceResponseData> getParentHandler(Context parentContext) {

        // A raw cast; the parent context's handler must be an AppServicesAsyncHandler, or this
        // throws ClassCastException.
        return (AppServicesAsyncHandler) parentContext.getHandler();
    }

}
