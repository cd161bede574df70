/*
 * Implements the abort policy that stops a request at its first failure. processFailedResponse
 * records the failing row as the last failed record and adds that row's error message and opstatus
 * to the response. canProcessRequest refuses every row while the response data reports a failed
 * record, citing that last failed record's row id.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.solvavo.middleware.common.MWProperties;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Abort the processing of the request as soon as there is any failure.
 *
 */
public class AbortOnError extends AbstractAbortPolicy {

	private static final Logger LOGGER = Logger.getLogger(AbortOnError.class);

	@Override
	public boolean canProcessRequest(ObjectServiceResponseData objectServiceResponseData, Row currentRow) {
		LOGGER.debug("Entered into canProcessRequest().");
		// Once any record has failed, the current row is added to the response as failed and false
		// is returned, so it is refused rather than processed.
		if (objectServiceResponseData.isAnyRecordFailed()) {

			Row lastFailedrecord = objectServiceResponseData.getLastFailedrecord();
			final RowMetadata metadata = lastFailedrecord.getMetadata();
			final Object rowId = metadata.getRowId();
			// The row id comes from the last failed record, not from the current row, so each
			// refused row's message cites the earlier failure.
			final String msg = MessageFormat.format(MWProperties.getInstnce().getErrorMessage("client_row_entity_abortonerorr_msg"), rowId);
			Row currentrowFailed = currentRow;

			// 14052 goes in the same argument position that processFailedResponse fills with the
			// failing row's opstatus.
			final JsonObject responseJson = RowUtil.getFailedErrorJson(objectServiceResponseData, currentrowFailed, msg, 14052L);

			objectServiceResponseData.updateResponseRecordsAndIncrementFailureCount(responseJson, currentRow.getMetadata().getObjectName());
			return false;
		}
		return true;
	}

	@Override
	public void processFailedResponse(ObjectServiceResponseData objectServiceResponseData, Row lastRequestRowProcessed) {
		LOGGER.debug("Entered into processFailedResponse().");
		// Storing this row is what lets a later canProcessRequest call build its message from the
		// last failed record's row id.
		objectServiceResponseData.setLastFailedRecord(lastRequestRowProcessed);
		final JsonObject responseJson = RowUtil.getFailedErrorJson(objectServiceResponseData, lastRequestRowProcessed,
				lastRequestRowProcessed.getMetadata().getErrMsg(),
				lastRequestRowProcessed.getMetadata().getOpstatus().longValue());
		objectServiceResponseData.updateResponseRecordsAndIncrementFailureCount(responseJson,
				lastRequestRowProcessed.getMetadata().getObjectName());
	}

}
