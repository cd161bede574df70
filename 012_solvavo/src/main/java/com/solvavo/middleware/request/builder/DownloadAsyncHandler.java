/*
 * Async callback that turns a download result into an ObjectServiceResponseData and hands it to
 * the parent handler held in the parent context. Both callbacks read requestData,
 * ObjectServiceresp, deltaContextObj and parentContext from the context, so the caller must store
 * them before the handler runs. Object-service-level requests are formatted by
 * ObjectServicesGetResponseFormatter, and even an error there becomes a formatted response
 * delivered through the parent's onSuccess. Other requests use DownloadResponseFormatter on
 * success and pass errors straight to the parent's onError.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.util.DownloadResponseFormatter;
import com.solvavo.middleware.appservices.common.util.ObjectServicesGetResponseFormatter;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.request.parser.RequestData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DownloadAsyncHandler
		implements AppServicesAsyncHandler<Object>, AppServicesAsyncHandlerChain {

	private static final Logger LOGGER = Logger.getLogger(DownloadAsyncHandler.class);

	/**
	 * Package-private, so only classes in this package can create the handler.
	 */
	DownloadAsyncHandler() {
		super();
	}

	@Override
	public void onSuccess(final HttpServletRequest request, final HttpServletResponse response, final Object result,
			final Context context) {

		final RequestData requestData = (RequestData) context.get("requestData");
		final GetResponse objectServiceresp = (GetResponse) context.get("ObjectServiceresp");
		JsonObject finalResponse = null;

		final Context parentContext = (Context) context.get("parentContext");
		final AppServicesAsyncHandler<ObjectServiceResponseData> appServicesAsyncHandler = getParentHandler(
				parentContext);

		final ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context.get("deltaContextObj");

		// Object-service-level requests are formatted with isError false. Others go through
		// DownloadResponseFormatter with the object metadata and delta context.
		if (requestData.isRequestAtObjectServiceLevel()) {
			finalResponse = getResponse(requestData, objectServiceresp, deltaContextObj, false, result);
		} else {
			try {

				finalResponse = DownloadResponseFormatter.processJsonResponse(result, requestData,
						requestData.getObjectMetadata(), deltaContextObj);

			} catch (Exception e) {
				// A formatting failure goes to the parent's onError, and the return stops the
				// parent from also getting onSuccess for this call.
				LOGGER.error("Exception occured while parsing response ", e);
				appServicesAsyncHandler.onError(request, response, e, parentContext);
				return;
			}
		}
		final ObjectServiceResponseData objectServiceResponseData = prepareJsonResponseData(finalResponse);
		appServicesAsyncHandler.onSuccess(request, response, objectServiceResponseData, parentContext);
	}

	@Override
	public void onError(final HttpServletRequest request, final HttpServletResponse response, final Exception exception,
			final Context context) {
		final RequestData requestData = (RequestData) context.get("requestData");
		final GetResponse objectServiceresp = (GetResponse) context.get("ObjectServiceresp");
		final ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context.get("deltaContextObj");
		final Context parentContext = (Context) context.get("parentContext");
		final AppServicesAsyncHandler<ObjectServiceResponseData> appServicesAsyncHandler = getParentHandler(
				parentContext);
		// At object-service level the error becomes a formatted response, built with isError true
		// and a null result, and is delivered through the parent's onSuccess rather than onError.
		if (requestData.isRequestAtObjectServiceLevel()) {

			final JsonObject finalResponse = getResponse(requestData, objectServiceresp, deltaContextObj, true, null);
			final ObjectServiceResponseData objectServiceResponseData = prepareJsonResponseData(finalResponse);
			appServicesAsyncHandler.onSuccess(request, response, objectServiceResponseData, parentContext);
		} else {
			appServicesAsyncHandler.onError(request, response, exception, parentContext);
		}
	}

	/**
	 * The parent handler is stored under "handler" in the parent context. The raw cast is
	 * unchecked.
	 */
	@Override
	public AppServicesAsyncHandler<ObjectServiceResponseData> getParentHandler(final Context parentContext) {
		return (AppServicesAsyncHandler) parentContext.get("handler");
	}

	/**
	 * Wraps the formatted JSON as the response stream of a new response-data object.
	 */
	private ObjectServiceResponseData prepareJsonResponseData(final JsonObject finalResponse) {
		final ObjectServiceResponseData objectServiceResponseData = new ObjectServiceResponseData();
		objectServiceResponseData.setResponseStream(finalResponse);
		return objectServiceResponseData;
	}

	/**
	 * Creates a new formatter per call and passes isError and the raw result through to
	 * prepareJsonResponse.
	 */
	private JsonObject getResponse(final RequestData requestData, final GetResponse responseObj,
			final ResponseDeltaContextDTO deltaContextObj, final boolean isError, final Object result) {

		LOGGER.debug(" Inside getResponse()");

		final ObjectServicesGetResponseFormatter dr = new ObjectServicesGetResponseFormatter();

		final JsonObject responsejson = dr.prepareJsonResponse(result, requestData, responseObj, deltaContextObj,
				isError);

		return responsejson;
	}

}
