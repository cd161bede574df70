/*
 * Finishes a bulk upload by serializing the accumulated response JSON into the response stream,
 * recording metrics, and passing the result or an error up to the handler stored in the parent
 * context. It is the request-level handler that BulkUploadProcessingStrategy calls after all rows
 * have run; the parent handler is found through the context's parent context and its handler
 * entry.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BulkUploadResponseAsyncHandler
		implements AppServicesAsyncHandler<ObjectServiceResponseData>, AppServicesAsyncHandlerChain {

	/**
	 * Package-private, so instances come from within this package, such as the shared one in the
	 * processing strategy.
	 */
	BulkUploadResponseAsyncHandler() {
	}

	@Override
	public void onSuccess(HttpServletRequest request, HttpServletResponse response,
			ObjectServiceResponseData objectServiceResponseData, Context context) {

		Context parentContext = context.getParentContext();
		long startTimeOfResponseProcessing = System.currentTimeMillis();
		JsonObject responseJson = objectServiceResponseData.getResponseInJson();
		addResponseParamsToMetricsBeanForUploadFlow(objectServiceResponseData, request, startTimeOfResponseProcessing);
		// The stream is set before delegating, so the parent handler receives the serialized
		// response.
		objectServiceResponseData.setResponseStream(new Gson().toJson(responseJson));
		getParentHandler(parentContext).onSuccess(request, response, objectServiceResponseData, parentContext);
	}

	@Override
	public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception, 
			Context context) {
		
		Context parentContext = context.getParentContext();
		getParentHandler(parentContext).onError(request, response, exception, parentContext);			
	}
	
	@Override
	public AppServicesAsyncHandler<ObjectServiceResponseData> getParentHandler(Context parentContext) {
		// The parent context's handler is cast without a check and must be an
		// AppServicesAsyncHandler.
		return (AppServicesAsyncHandler) parentContext.getHandler();
	}
	
	private void addResponseParamsToMetricsBeanForUploadFlow(ObjectServiceResponseData objectServiceResponseData, HttpServletRequest request,
			long startTimeOfResponseProcessing) {

		Row lastFailedRecord = objectServiceResponseData.getLastFailedrecord();
		// An empty string stands in when no row failed, so metrics always get a non-null message.
		String errMsg = lastFailedRecord != null ? lastFailedRecord.getMetadata().getErrMsg() : "";

		// The last failed record's error message is reported as the overall error in the metrics
		MetricsUtils.addResponseInfoToMetricsBean(request, startTimeOfResponseProcessing,
				objectServiceResponseData.getResponseInJson(), objectServiceResponseData.getSuccessCount(), errMsg,
				errMsg);

	}

}
