/*
 * Applies an abort policy that stops processing rows once any earlier row in the response data has
 * failed. A failed row is recorded as the last failure. Every later row checked afterwards is
 * written to the response as an aborted record that names the failed row's id, and the failure
 * count rises each time.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.Opstatus;

public class AbortOnError extends AbstractAbortPolicy {
    private static final Logger LOGGER = Logger.getLogger(AbortOnError.class);

    @Override
    public boolean canProcessRequest(ObjectServiceResponseData objectServiceResponseData, Row currentRow) {
        LOGGER.D().debugLog(Logger.T, "Entered into canProcessRequest().");
        boolean canProcessRequest;
        if (objectServiceResponseData.isAnyRecordFailed()) {
            canProcessRequest = false;
            RowMetadata rowMetadata = objectServiceResponseData.getLastFailedRecord().getMetadata();
            Object rowId = rowMetadata.getRowId();
            // The message uses the id of the last failed row, not the current one, so each
            // rejected row points back at the row that caused the abort.
            String errorMessage = Opstatus.OBJECT_SERVICES_CLIENT_ROW_ENTITY_ABORT.getMessage(rowId);
            JsonObject responseJson = RowUtil.getFailedErrorJson(objectServiceResponseData, currentRow, errorMessage,
                Opstatus.OBJECT_SERVICES_CLIENT_ROW_ENTITY_ABORT.getCode());
            objectServiceResponseData.updateResponseRecordsAndIncrementFailureCount(responseJson,
                currentRow.getMetadata()
                    .getObjectName());
        } else {
            canProcessRequest = true;
        }
        return canProcessRequest;
    }

    @Override
    public void processFailedResponse(ObjectServiceResponseData objectServiceResponseData, Row requestRow) {
        LOGGER.D().debugLog(Logger.T, "Entered into processFailedResponse().");
        // Recording the row first lets later canProcessRequest calls cite it as the cause of their
        // abort.
        objectServiceResponseData.setLastFailedRecord(requestRow);
        JsonObject responseJson = RowUtil.getFailedErrorJson(objectServiceResponseData, requestRow,
            requestRow.getMetadata()
                .getErrMsg(),
            requestRow.getMetadata()
                .getOpstatus()
                .longValue());
        objectServiceResponseData.updateResponseRecordsAndIncrementFailureCount(responseJson,
            requestRow.getMetadata()
                .getObjectName());
    }

}
