/*
 * Finishes one asynchronous single-record request by turning the data controller's reply into the
 * response handed back to the handler that started the call. Both callbacks take the servlet
 * request and response from the child context under fixed keys and forward the outcome to the
 * handler held by the parent context. On success the JSON reply is wrapped in a Row, formatted,
 * timed into the metrics bean and stored on the shared response data object before the parent's
 * onSuccess runs. Any failure on that path, and every onError call, ends in the parent's onError,
 * so the parent always gets exactly one callback.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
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

public class SingleRecordProcessAsyncHandler implements AsyncHandler, AppServicesAsyncHandlerChain {

    private static final Logger LOGGER = Logger.getLogger(SingleRecordProcessAsyncHandler.class);
    /**
     * Package-private, so only classes in this package can create the handler.
     */
    SingleRecordProcessAsyncHandler(){	};
    @Override
    public void onSuccess(DataControllerRequest dataControllerRequest,
            DataControllerResponse dataControllerResponse, Context context) {
        // Taken before any parsing so the metrics entry covers all response processing.
        long startTimeOfResponseProcessing=System.currentTimeMillis();
        // The response data object comes from the context; the formatted body is written onto it,
        // not into a new object.
        ObjectServiceResponseData objectServiceResponseData = (ObjectServiceResponseData) context.get("objectServiceResponseData");
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse httpServletResponse = (HttpServletResponse) context.get("httpServletResponse");
        
        Context parentContext = context.getParentContext();
        AppServicesAsyncHandler<ObjectServiceResponseData> inputHandler = getParentHandler(parentContext);
        try {
            ResponseUtils.addResponseHeaders(httpServletRequest, httpServletResponse, dataControllerResponse.getDeviceHeaders());
            // If the attribute is absent, toString throws, and the catch below routes that to the
            // parent's onError.
            Object result = dataControllerResponse.getAttribute("chunkedresults_json");
            // Put on the servlet request so later stages reading "dcRequest" can find the data
            // controller request.
            RequestUtils.setAttribute(httpServletRequest, "dcRequest", dataControllerRequest);
            JsonObject responseJsonObject = JsonParser.parseString(result.toString()).getAsJsonObject();
            Row responseRow = new Row(responseJsonObject);
            String prepareJsonResponse = OnlineResponseFormatter.prepareJsonResponse(responseRow,dataControllerRequest);
        	// Records a count of 1 and null error fields, which marks a successful single record.
        	MetricsUtils.addResponseInfoToMetricsBean(httpServletRequest, startTimeOfResponseProcessing, responseJsonObject, 1, null, null);
            objectServiceResponseData.setResponseStream(prepareJsonResponse);
            inputHandler.onSuccess(httpServletRequest, httpServletResponse, objectServiceResponseData, parentContext);
        }
        catch(Exception exception) {
            // Parsing, formatting and metrics failures all land here instead of reaching the
            // caller.
            LOGGER.E().errorLog(Logger.T, "Exception occurred while processing the request ", exception);
            inputHandler.onError(httpServletRequest, httpServletResponse, exception, parentContext);
        }

    }

    @Override
    public void onError(DataControllerRequest request, DataControllerResponse response,
            MiddlewareException exception, Context context) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) context.get("httpServletRequest");
        HttpServletResponse httpServletResponse = (HttpServletResponse) context.get("httpServletResponse");
    	Context parentContext = context.getParentContext();
        // A start time and count of zero, plus the message and stack trace, mark this metrics
        // entry as a failed request.
        MetricsUtils.addResponseInfoToMetricsBean(httpServletRequest, 0L, null, 0, exception.getMessage(), Arrays.toString(exception.getStackTrace()));
        AppServicesAsyncHandler<ObjectServiceResponseData> inputHandler = getParentHandler(parentContext);
        inputHandler.onError(httpServletRequest, httpServletResponse, exception, parentContext);
    }

    @Override
    public AppServicesAsyncHandler<ObjectServiceResponseData> getParentHandler(Context parentContext) {
        // Unchecked cast; the parent context must hold a handler of this type, or a
        // ClassCastException follows.
        return (AppServicesAsyncHandler<ObjectServiceResponseData>) parentContext.getHandler();
    }

}
