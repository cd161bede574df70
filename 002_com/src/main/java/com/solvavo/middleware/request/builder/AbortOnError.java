/*
 * Stops a batch from processing further rows once a record has failed. processFailedResponse
 * stores the failing row as the last failure on the shared ObjectServiceResponseData and adds its
 * own error to the response records. canProcessRequest is asked before each later row and checks
 * isAnyRecordFailed on that same object. When it is set, the row is not sent; an abort error that
 * names the failed row's id is written in its place.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.solvavo.middleware.exceptions.Opstatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AbortOnError extends AbstractAbortPolicy {
    private static final Logger LOGGER = LogManager.getLogger(AbortOnError.class);

    @Override
    public boolean canProcessRequest(ObjectServiceResponseData objectServiceResponseData, Row currentRow) {
        LOGGER.debug("Entered into canProcessRequest().");
        // When any record has failed, the current row is refused and gets a failed entry and a
        // failure count. Its message cites the row id from getLastFailedrecord, which is the row
        // last stored by processFailedResponse, not the current row.
        if (objectServiceResponseData.isAnyRecordFailed()) {
            RowMetadata metadata = objectServiceResponseData.getLastFailedrecord().getMetadata();
            Object rowId = metadata.getRowId();
            String errorMessage = Opstatus.OBJECT_SERVICES_CLIENT_ROW_ENTITY_ABORT.getMessage(new Object[]{rowId});
            JsonObject responseJson = RowUtil.getFailedErrorJson(objectServiceResponseData, currentRow, errorMessage, Opstatus.OBJECT_SERVICES_CLIENT_ROW_ENTITY_ABORT.getCode());
            objectServiceResponseData.updateResponseRecordsAndIncrementFailureCount(responseJson, currentRow.getMetadata().getObjectName());

            return false;
        }
        return true;
    }

    @Override
    public void processFailedResponse(ObjectServiceResponseData objectServiceResponseData, Row requestRow) {
        LOGGER.debug("Entered into processFailedResponse().");
        // Storing the row here is what lets later canProcessRequest calls name it in their abort
        // message.
        objectServiceResponseData.setLastFailedRecord(requestRow);
        // The error text and opstatus come from the row's own metadata, so they must have been set
        // before this call.
        JsonObject responseJson = RowUtil.getFailedErrorJson(objectServiceResponseData, requestRow, requestRow.getMetadata().getErrMsg(), requestRow.getMetadata().getOpstatus());
        objectServiceResponseData.updateResponseRecordsAndIncrementFailureCount(responseJson, requestRow.getMetadata().getObjectName());
    }

}
