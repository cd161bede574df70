/*
 * Finishes a bulk upload by turning the accumulated ObjectServiceResponseData into the response
 * body and handing it to the handler stored in the parent context. onSuccess records metrics,
 * serializes the response JSON into the response stream, and then calls the parent handler's
 * onSuccess with the parent context. onError forwards the exception unchanged to the parent
 * handler's onError.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BulkUploadResponseAsyncHandler
		implements AppServicesAsyncHandler<ObjectServiceResponseData>, AppServicesAsyncHandlerChain {

	/**
	 * Package-private; BulkUploadProcessingStrategy holds the single shared instance and calls
	 * onSuccess itself once every row has been handled.
	 */
	BulkUploadResponseAsyncHandler() {
	}

	@Override
	public void onSuccess(HttpServletRequest request, HttpServletResponse response,
			ObjectServiceResponseData objectServiceResponseData, Context context) {
		Optional<TemnSpan> tracer = Tracer.createSpan(this.getClass(), "onSuccess");

		Context parentContext = context.getParentContext();
		// The timestamp is taken just before the response JSON is fetched, so the metrics cover
		// response preparation from this point on.
		long startTimeOfResponseProcessing = System.currentTimeMillis();
		JsonObject responseJson = objectServiceResponseData.getResponseInJson();

		addResponseParamsToMetricsBeanForUploadFlow(objectServiceResponseData, request,
				startTimeOfResponseProcessing);
		// The stream must be set before delegating, so the parent handler receives the finished
		// response body.
		objectServiceResponseData.setResponseStream(new Gson().toJson(responseJson));

		AppServicesAsyncHandler<ObjectServiceResponseData> parentHandler = getParentHandler(parentContext);
		parentHandler.onSuccess(request, response, objectServiceResponseData, parentContext);
		Tracer.stopSpan(tracer);

	}

	@Override
	public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception,
			Context context) {
		Optional<TemnSpan> tracer = Tracer.createSpan(this.getClass(), "onError");

		Context parentContext = context.getParentContext();
		AppServicesAsyncHandler<ObjectServiceResponseData> parentHandler = getParentHandler(parentContext);
		parentHandler.onError(request, response, exception, parentContext);
		Tracer.stopSpan(tracer);

	}

	@Override
	public AppServicesAsyncHandler<ObjectServiceResponseData> getParentHandler(Context parentContext) {
		return (AppServicesAsyncHandler) parentContext.getHandler();
	}

	private void addResponseParamsToMetricsBeanForUploadFlow(
			ObjectServiceResponseData objectServiceResponseData, HttpServletRequest request,
			long startTimeOfResponseProcessing) {
		Row lastFailedRecord = objectServiceResponseData.getLastFailedRecord();
		// With no failed record both error arguments are empty strings; otherwise both receive the
		// message of the row returned by getLastFailedRecord.
		String errMsg = lastFailedRecord != null ? lastFailedRecord.getMetadata().getErrMsg() : "";
		MetricsUtils.addResponseInfoToMetricsBean(request, startTimeOfResponseProcessing,
				objectServiceResponseData.getResponseInJson(), objectServiceResponseData.getSuccessCount(),
				errMsg, errMsg);
	}
}
