/*
 * Handles the outcome of uploading one row in a bulk upload. It reads the row, the shared response
 * data, the payload metadata and the app metadata from the per-row Context built by
 * BulkUploadProcessingStrategy. On success it runs the row strategy's after-processing step and
 * records a success entry. On error it stamps a message and opstatus on the row and passes it to
 * the abort policy; on failure it goes to the abort policy directly. Each of these paths counts
 * down the context latch once, which releases the strategy thread waiting on it.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class BulkUploadAsyncHandler implements RowUploadHandler, AppServicesAsyncHandlerChain {

	/**
	 * Package-private; BulkUploadProcessingStrategy holds one shared instance for every row, and
	 * all per-row state travels in the Context rather than in fields.
	 */
	BulkUploadAsyncHandler() {
	}

	@Override
	public void onSuccess(HttpServletRequest request, HttpServletResponse response, Row responseRow, Context context) {
		Optional<TemnSpan> tracer = Tracer.createSpan(this.getClass(), "onSuccess");

		Row requestRow = (Row) context.get("requestRow");
		ObjectServiceResponseData objectServiceResponseData = (ObjectServiceResponseData) context
				.get("objectServiceResponseData");
		ApplicationMetadata appMetadata = (ApplicationMetadata) context.get("appMetadata");
		// The strategy's after-processing step runs before the success JSON is prepared from the
		// request and response rows.
		requestRow.getStrategy().afterProcessing(requestRow, responseRow,
				(InputPayloadMetadata) context.get("inputPayloadMetadata"), appMetadata);

		JsonObject responseJson = RowUtil.prepareSuccessResponseJson(objectServiceResponseData, requestRow,
				responseRow);
		objectServiceResponseData.updateResponseRecordsAndIncrementSuccessCount(responseJson,
				requestRow.getMetadata().getObjectName());

		// Counted down only after the success entry is recorded, because releasing the latch lets
		// the waiting strategy thread move on to the next row or to building the final response.
		context.getLatch().countDown();

		Tracer.stopSpan(tracer);
	}

	@Override
	public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception,
			Context context) {
		Optional<TemnSpan> tracer = Tracer.createSpan(this.getClass(), "onError");

		String errorMessage = "";

		// A null or blank message falls back to the generic bulk failure message; for example, an
		// exception whose message is "   " is reported with that generic text.
		if (exception.getMessage() != null && StringUtils.isNotBlank(exception.getMessage())) {
			errorMessage = exception.getMessage();
		} else {
			errorMessage = Opstatus.OBJECT_SERVICES_BULK_UNEXPECTED_FAILURE.getMessage();
		}
		// The generic failure code is the default and is replaced by the exception's own code only
		// when it is a MiddlewareException.
		long opstatus = Opstatus.OBJECT_SERVICES_BULK_UNEXPECTED_FAILURE.getCode();

		if (exception instanceof MiddlewareException) {
			opstatus = ((MiddlewareException) exception).getOpstatusCode();
		}

		Row requestRow = (Row) context.get("requestRow");
		requestRow.getMetadata().setErrMsg(errorMessage);
		requestRow.getMetadata().setOpstatus(opstatus);

		// The message and opstatus are set on the row first, so the abort policy sees the error
		// details when it handles the failed row.
		processingFailedRecords(context);

		Tracer.stopSpan(tracer);
	}

	private void processingFailedRecords(com.wellato.adapter.model.Context context) {
		InputPayloadMetadata metadata = (InputPayloadMetadata) context.get("inputPayloadMetadata");
		ObjectServiceResponseData objectServiceResponseData = (ObjectServiceResponseData) context
				.get("objectServiceResponseData");
		Row requestRow = (Row) context.get("requestRow");
		metadata.getAbortPolicy().processFailedResponse(objectServiceResponseData, requestRow);
		// The count-down lives in this shared helper so that both onError and onFailure release
		// the strategy thread waiting on this row.
		context.getLatch().countDown();
	}

	@Override
	public void onFailure(HttpServletRequest request, HttpServletResponse response, Row result, Context context) {
		Optional<TemnSpan> tracer = Tracer.createSpan(this.getClass(), "onFailure");

		processingFailedRecords(context);

		Tracer.stopSpan(tracer);
	}

	@Override
	public AppServicesAsyncHandler<?> getParentHandler(Context parentContext) {
		// Returns the handler stored in the parent context, cast without a check; in the bulk flow
		// the parent context is the one whose handler is BulkUploadResponseAsyncHandler.
		return (AppServicesAsyncHandler) parentContext.getHandler();
	}
}
