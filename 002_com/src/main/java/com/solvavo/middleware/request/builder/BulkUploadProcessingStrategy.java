/*
 * Runs the parsed rows of a bulk upload one at a time and then sends the combined response. For
 * each row it calls the row strategy's beforeProcessing, asks the abort policy whether the row may
 * run given the responses so far, and if so hands it to its object's upload-row strategy with a
 * fresh per-row context holding a latch and the row-level async handler. It then blocks until that
 * latch is released or five minutes pass. After the last row, the shared response-level handler
 * builds the final response from the accumulated ObjectServiceResponseData.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BulkUploadProcessingStrategy implements RequestProcessingStrategy {

	private static final Logger LOGGER = LogManager.getLogger(BulkUploadProcessingStrategy.class);
	/**
	 * Both handlers are shared by every request; per-request state travels in the Context objects
	 * passed to them.
	 */
	private static final BulkUploadResponseAsyncHandler bulkUploadResponseAsyncHandler = new BulkUploadResponseAsyncHandler();
	private static final BulkUploadAsyncHandler bulkUploadAsyncHandler = new BulkUploadAsyncHandler();

	@Override
	public void process(InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
		LOGGER.debug(" Inside process()");
		List<Row> rowList = inputPayloadMetadata.getRowList();
		ObjectServiceResponseData objectServiceResponseData = new ObjectServiceResponseData();
		objectServiceResponseData.setParentListByChildName(inputPayloadMetadata.getParentChildListByChildObjectnameMap());

		// The request-level context links back to the caller's context, so the response handler
		// can reach the caller's handler through getParentContext.
		Context context = new Context();
		context.put("parentContext", parentContext);
		context.put("handler", bulkUploadResponseAsyncHandler);

		ApplicationMetadata appMetadata = (ApplicationMetadata) parentContext.get("appMetadata");
		context.put("appMetadata", appMetadata);
		for (Row requestRow : rowList) {
			requestRow.getStrategy().beforeProcessing(requestRow, inputPayloadMetadata, appMetadata);
			// All rows share one ObjectServiceResponseData, so the abort policy sees the results
			// of earlier rows when deciding on later ones.
			if (inputPayloadMetadata.getAbortPolicy().canProcessRequest(objectServiceResponseData, requestRow)) {
				process(requestRow, objectServiceResponseData, inputPayloadMetadata, context);
			}
		}
		bulkUploadResponseAsyncHandler.onSuccess(inputPayloadMetadata.getHttpServletRequest(),
				inputPayloadMetadata.getHttpServletResponse(), objectServiceResponseData, context);
	}

	private void process(Row requestRow, ObjectServiceResponseData objectServiceResponseData,
			InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
		LOGGER.debug(" Inside process()");
		UploadRowStrategy uploadRowStrategy = requestRow.getMetadata().getObjectMetadata().getUploadRowStrategy();
		// With a count of one, a single countDown by code that receives this context releases the
		// wait below, so rows never overlap.
		CountDownLatch latch = new CountDownLatch(1);
		Context context = new Context();
		ApplicationMetadata appMetadata = (ApplicationMetadata) parentContext.get("appMetadata");
		context.put("appMetadata", appMetadata);
		context.put("parentContext", parentContext);
		context.put("requestRow", requestRow);
		context.put("objectServiceResponseData", objectServiceResponseData);
		context.put("inputPayloadMetadata", inputPayloadMetadata);
		context.put("latch", latch);
		context.put("handler", bulkUploadAsyncHandler);
		uploadRowStrategy.performAction(requestRow, inputPayloadMetadata, context);
		waitForResults(latch);
	}

	protected void waitForResults(CountDownLatch latch) {
		LOGGER.debug("Submitted the operation and waiting for results.");
		try {
			// Waits at most five minutes; on timeout the method returns and the next row starts.
			latch.await(5L, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// An interrupt is logged and processing moves on to the next row.
			LOGGER.error("Failed executing the operation", e);
		}

	}

}
