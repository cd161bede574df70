/*
 * Drives a bulk upload one row at a time. The public process creates a shared response object and
 * a bulk-level context whose handler is the response handler. For each row it runs the row
 * strategy's before step, asks the abort policy whether to send the row, and if so hands it to the
 * object's upload strategy with a per-row context. It then waits on that context's one-count latch
 * before moving to the next row. After the loop it calls the response handler's onSuccess directly
 * to emit the combined result.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.temenos.tracer.TemnSpan;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BulkUploadProcessingStrategy implements RequestProcessingStrategy {

	private static final Logger LOGGER = Logger.getLogger(BulkUploadProcessingStrategy.class);

	/**
	 * Shared instances with no per-call fields; everything a call needs is carried in the Context
	 * it receives.
	 */
	private static final BulkUploadResponseAsyncHandler UPLOAD_RESPONSE_HANDLER = new BulkUploadResponseAsyncHandler();
	private static final BulkUploadAsyncHandler UPLOAD_HANDLER = new BulkUploadAsyncHandler();

	@Override
	public void process(InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
		LOGGER.D().debugLog(Logger.T, " Inside process()");
		Optional<TemnSpan> tracer = Tracer.createSpan(this.getClass(), "process");

		List<Row> rowList = inputPayloadMetadata.getRowList();
		ObjectServiceResponseData objectServiceResponseData = new ObjectServiceResponseData();
		objectServiceResponseData.setParentChildListByChildName(inputPayloadMetadata.getParentChildListByChildObjectnameMap());
		Context context = new Context();
		context.put("parentContext", parentContext);
		context.put("handler", UPLOAD_RESPONSE_HANDLER);
		ApplicationMetadata appMetadata = (ApplicationMetadata) parentContext
				.get("appMetadata");
		context.put("appMetadata", appMetadata);

		// Rows run strictly in list order because each waits on its own latch, so the response
		// data passed to the abort policy already holds the results of all earlier rows.
		for (Row requestRow : rowList) {
			requestRow.getStrategy().beforeProcessing(requestRow, inputPayloadMetadata, appMetadata);
			if (inputPayloadMetadata.getAbortPolicy().canProcessRequest(objectServiceResponseData, requestRow)) {
				process(requestRow, objectServiceResponseData, inputPayloadMetadata, context);
			}
		}

		// Called even when some rows failed; failures travel inside the response data rather than
		// through onError.
		UPLOAD_RESPONSE_HANDLER.onSuccess(inputPayloadMetadata.getHttpServletRequest(),
				inputPayloadMetadata.getHttpServletResponse(), objectServiceResponseData, context);
		Tracer.stopSpan(tracer);
	}

	/**
	 * parentContext here is the bulk-level context, so the row handler's getParentHandler resolves
	 * to the shared response handler.
	 */
	private void process(Row requestRow, ObjectServiceResponseData objectServiceResponseData,
			InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
		LOGGER.D().debugLog(Logger.T, " Inside process()");
		UploadRowStrategy uploadRowStrategy = requestRow.getMetadata().getObjectMetadata().getUploadRowStrategy();
		CountDownLatch latch = new CountDownLatch(1);
		Context context = new Context();
		ApplicationMetadata appMetadata = (ApplicationMetadata) parentContext
				.get("appMetadata");
		context.put("appMetadata", appMetadata);
		context.put("parentContext", parentContext);
		context.put("requestRow", requestRow);
		context.put("objectServiceResponseData", objectServiceResponseData);
		context.put("inputPayloadMetadata", inputPayloadMetadata);
		context.put("latch", latch);
		// BulkUploadAsyncHandler counts this latch down exactly once, whichever of its callbacks
		// runs.
		context.put("handler", UPLOAD_HANDLER);
		uploadRowStrategy.performAction(requestRow, inputPayloadMetadata, context);
		waitForResults(latch);
	}

	protected void waitForResults(CountDownLatch latch) {
		LOGGER.D().debugLog(Logger.T, "Submitted the operation and waiting for results.");
		// If no callback releases the latch within 5 minutes, await returns false, the result is
		// ignored and the caller moves on to the next row; an interruption is only logged and the
		// caller likewise continues.
		int waitTimeInMinutes = 5;
		try {
			latch.await(waitTimeInMinutes, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			LOGGER.E().errorLog(Logger.T, "Failed executing the operation", e);
		}
	}
}
