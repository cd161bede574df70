/*
 * Builds the response for a delete from the request alone. The response row holds only the primary
 * key fields taken from the request, plus the action and row id, and the opstatus when the backend
 * returned one. Both the after-processing hook and the hierarchy hook are left empty, so deletes
 * get no foreign keys, reconciled column or child handling.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteOperationStrategy extends AbstractOperationStrategy {

	private static final Logger LOGGER = LogManager.getLogger(DeleteOperationStrategy.class);

	@Override
	public void afterProcessing(Row inputRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata,
			ApplicationMetadata appMetadata) {
	}

	@Override
	protected Row prepareResponseRow(Row inputRow, JsonObject responseJsonObject) throws DataAccessException {
		return createResponseRow(inputRow, responseJsonObject);
	}

	public Row createResponseRow(Row inputRow, JsonObject responseJsonObject) throws DataAccessException {
		LOGGER.debug(" Inside createResponseRow()");
		RowMetadata inputMetadata = inputRow.getMetadata();

		JsonObject inputJson = inputRow.getJsonElement().getAsJsonObject();
		JsonObject requestjsonObject = inputJson;
		JsonObject currentObjectJson = new JsonObject();
		// Only key columns present in the input are copied. A key missing from the request is left
		// out rather than set to null, and all non-key fields are dropped.
		for (String currentcolumn : inputMetadata.getObjectMetadata().getPrimaryKeys()) {
			if (inputJson.has(currentcolumn)) {
				currentObjectJson.add(currentcolumn, requestjsonObject.get(currentcolumn));
			}
		}

		RowMetadata rowMetaData = new RowMetadata(inputMetadata.getObjectMetadata(), inputMetadata.getObjectName());
		rowMetaData.setAction(inputMetadata.getAction());
		rowMetaData.setRowId(inputMetadata.getRowId());
		// opstatus is set only when present, and a non-numeric value would make getAsLong throw.
		if (responseJsonObject.has("opstatus")) {
			rowMetaData.setOpstatus(responseJsonObject.get("opstatus").getAsLong());
		}
		// Only the key JSON built above becomes the response body; nothing else from the backend
		// response is copied.
		Row responseRow = new Row(currentObjectJson);
		responseRow.setMetadata(rowMetaData);
		return responseRow;
	}

	@Override
	public void processHierarchy(Row requestRow, PrimaryKey requestPrimaryKey, Row responseRow, String objectName,
			InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {
	}

}
