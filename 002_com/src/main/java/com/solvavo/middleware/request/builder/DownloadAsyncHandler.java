package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.util.DownloadResponseFormatter;
import com.solvavo.middleware.appservices.common.util.ObjectServicesGetResponseFormatter;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Handles the onsuccess and onerror callbacks of a download call and passes the
 * formatted response to the parent handler, based on whether the request is at
 * object service level or at object level
 *
 */
public class DownloadAsyncHandler implements AppServicesAsyncHandler<Object>, AppServicesAsyncHandlerChain {
    
    private static final Logger LOGGER = LogManager.getLogger(DownloadAsyncHandler.class);
    
    DownloadAsyncHandler(){
        
    }
    
    /**
     * Reads the request data from the Context, formats the response and passes it to the parent handler
     * @param request is of type {@link HttpServletRequest}
     * @param response is of type {@link HttpServletResponse}
     * @param result is of type {@link Object}
     * @param context is of type {@link Context}
     */
    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, Object result, Context context) {
	// Start time for the response metrics, taken before any formatting so the recorded duration
	// covers it.
	long responseProcessingstartTime = System.currentTimeMillis();

	// The request data, response holder and delta context are read from this handler's own
	// context, while the reply goes to the handler of the parent context.
	RequestData requestData = (RequestData) context.get("requestData");

	GetResponse objectServiceresp = (GetResponse) context.get("ObjectServiceresp");

	JsonObject finalResponse = null;

	Context parentContext = context.getParentContext();

	AppServicesAsyncHandler<ObjectServiceResponseData> appServicesAsyncHandler = getParentHandler(parentContext);
	ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context.get("deltaContextObj");

	// A call across the whole object service is formatted from the accumulated GetResponse, and a
	// single-object call is formatted from the raw result.
	if(requestData.isRequestAtObjectServiceLevel()) {	
	   
	    finalResponse =  getResponse(requestData, objectServiceresp, deltaContextObj, false, result);
	    	    
	}
	else {

	    // If formatting fails, the parent is given an error and no success callback follows.
	    try {
		finalResponse = DownloadResponseFormatter.processJsonResponse(result, requestData,
			requestData.getObjectMetadata(), deltaContextObj);

	    }
	    catch(Exception e){
		LOGGER.error("Exception occurred while parsing response ", e);
		appServicesAsyncHandler.onError(request, response, e, parentContext);
		return;
	    }
	}
	// This reads objectServiceresp.getTotalRecords(), so a GetResponse has to be present under
	// "ObjectServiceresp" even for object-level calls.
	MetricsUtils.addResponseInfoToMetricsBean(request, responseProcessingstartTime, finalResponse,
		objectServiceresp.getTotalRecords(), null, null);
	ObjectServiceResponseData objectServiceResponseData = prepareJsonResponseData(finalResponse);

	appServicesAsyncHandler.onSuccess(request, response, objectServiceResponseData, parentContext);

    }
    
    /**
     * Reads the request data from the Context and passes the error response to the parent handler
     * @param request is of type {@link HttpServletRequest}
     * @param response is of type {@link HttpServletResponse}
     * @param exception ia of type {@link Exception}
     * @param context is of type {@link Context}
     */
    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception, Context context) {
	RequestData requestData =  (RequestData)context.get("requestData");
	GetResponse objectServiceresp = (GetResponse) context.get("ObjectServiceresp");

	ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context.get("deltaContextObj");

	Context parentContext  = context.getParentContext();
	AppServicesAsyncHandler<ObjectServiceResponseData> appServicesAsyncHandler = getParentHandler(parentContext);

	// At service level an error is not passed on as an error. It is folded into a formatted
	// response with isError set to true and delivered through onSuccess, so the client still gets
	// a response body.
	if(requestData.isRequestAtObjectServiceLevel()){
	    JsonObject finalResponse =  getResponse(requestData, objectServiceresp, deltaContextObj, true, null);
	    ObjectServiceResponseData objectServiceResponseData  = prepareJsonResponseData(finalResponse);

	    // The start time is 0 and the record count is 0 because no result was processed; the
	    // exception message and the stack trace are recorded instead.
	    MetricsUtils.addResponseInfoToMetricsBean(request, 0l, finalResponse, 0, exception.getMessage(),
		    Arrays.toString(exception.getStackTrace()));
	    appServicesAsyncHandler.onSuccess(request, response, objectServiceResponseData, parentContext);
	}
	else {          	   
	    // At object level the exception is passed to the parent unchanged.
	    LOGGER.error("Exception occurred while processing  request ", exception);
	    appServicesAsyncHandler.onError(request, response, exception, parentContext);
	}
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public AppServicesAsyncHandler<ObjectServiceResponseData> getParentHandler(Context parentContext){
	// The unchecked cast relies on the parent context's handler accepting
	// ObjectServiceResponseData.
	return (AppServicesAsyncHandler<ObjectServiceResponseData>)parentContext.getHandler();
    }
    
    private ObjectServiceResponseData prepareJsonResponseData(JsonObject finalResponse){
	ObjectServiceResponseData objectServiceResponseData = new ObjectServiceResponseData();
	objectServiceResponseData.setResponseStream(finalResponse);
	return  objectServiceResponseData;
    }
    
    /**
     * Builds the service-level JSON from the accumulated response. result is null on the error
     * path.
     */
    private JsonObject getResponse(RequestData requestData, GetResponse responseObj, ResponseDeltaContextDTO deltaContextObj, boolean isError, Object result) {
        LOGGER.debug(" Inside getResponse()");
        ObjectServicesGetResponseFormatter dr = new ObjectServicesGetResponseFormatter();
        JsonObject responsejson = dr.prepareJsonResponse(result, requestData, responseObj, deltaContextObj, isError);
        return responsejson;
    }
    
}
