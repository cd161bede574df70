/*
 * Operation strategy for deletes. The response row for a deleted record holds only the primary-key
 * values the request carried, plus action and row id copied from the request metadata and the
 * opstatus from the backend response. The after-processing and hierarchy hooks do nothing for
 * deletes.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

public class DeleteOperationStrategy extends AbstractOperationStrategy {

    private static final Logger LOGGER = Logger.getLogger(DeleteOperationStrategy.class);

    @Override
    public void afterProcessing(Row inputRow,Row responseRow, InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {
    }

    @Override
    protected Row prepareResponseRow(Row inputRow, JsonObject responseJsonObject) throws DataAccessException {
        return createResponseRow(inputRow, responseJsonObject);
    }

    /**
     * Keys that are listed as primary keys but absent from the request JSON are left out, so a
     * request missing a key yields a row with fewer fields. Non-key fields of the request are
     * never copied.
     */
    public Row createResponseRow(Row inputRow, JsonObject responseJsonObject) throws DataAccessException {
        LOGGER.D().debugLog(Logger.T, " Inside createResponseRow()");
        RowMetadata inputMetadata = inputRow.getMetadata();
        JsonObject inputJson = inputRow.getJsonElement().getAsJsonObject();
        JsonObject requestjsonObject = inputJson;
        JsonObject currentObjectJson = new JsonObject();
        for (String currentcolumn : inputMetadata.getObjectMetadata().getPrimaryKeys()) {
            if (inputJson.has(currentcolumn)) {
                currentObjectJson.add(currentcolumn, requestjsonObject.get(currentcolumn));
            }
        }
        RowMetadata rowMetaData = new RowMetadata(inputMetadata.getObjectMetadata(), inputMetadata.getObjectName());
        rowMetaData.setAction(inputMetadata.getAction());
        rowMetaData.setRowId(inputMetadata.getRowId());
        // opstatus is set only when the backend response contains it, and getAsLong expects a
        // numeric value there.
        if (responseJsonObject.has("opstatus")) {
            rowMetaData.setOpstatus(responseJsonObject.get("opstatus").getAsLong());
        }
        Row responseRow = new Row(currentObjectJson);
        responseRow.setMetadata(rowMetaData);
        return responseRow;
    }

    @Override
    public void processHierarchy(Row requestRow, PrimaryKey requestPrimaryKey, Row responseRow, String objectName,
            InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {
    }

}
