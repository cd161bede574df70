/*
 * Decides, under a continue-on-error abort policy, whether a request row may still be sent after
 * other rows in the same request have failed. If any record has failed, the row is blocked when a
 * failed row of the same object with the same primary key was a create, or, when no row with that
 * key failed, when a parent linked to it through a relationship failed. A blocked row gets a
 * failure recorded in the shared response data and false is returned. When no record has failed,
 * every row proceeds.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContinueOnError extends AbstractAbortPolicy {

	private static final Logger LOGGER = LogManager.getLogger(ContinueOnError.class);

	@Override
	public boolean canProcessRequest(ObjectServiceResponseData objectServiceResponseData,
			Row currentRow) {
		LOGGER.debug(" Inside canProcessRequest()");
		// All checks run only after at least one record has failed; otherwise the final return
		// lets the row through.
		if (objectServiceResponseData.isAnyRecordFailed()) {
			RowMetadata metadata = currentRow.getMetadata();
			String objectName = metadata.getObjectName();

			List<Row> failedRowListByObjNameInputPk = objectServiceResponseData
					.getFailedRowListByObjNameInputPk(objectName, metadata.getPrimaryKey());
			if (failedRowListByObjNameInputPk != null && !failedRowListByObjNameInputPk.isEmpty()) {
				// Only the first matching failed row is inspected. A failed create blocks this
				// row, while any other action lets it proceed, and in that case parent
				// relationships are not checked at all.
				Row failedRow = failedRowListByObjNameInputPk.get(0);
				String action = failedRow.getMetadata().getAction();
				if (OperationEnum.create.name().equalsIgnoreCase(action)) {
					Object rowId = failedRow.getMetadata().getRowId();
					String errorMessage = Opstatus.OBJECT_SERVICES_CLIENT_ROW_ENTITY_CONTINUE_ON_ERROR_CREATE_FAILED
							.getMessage(rowId);
					JsonObject responseJson = RowUtil.getFailedErrorJson(objectServiceResponseData,
							currentRow, errorMessage,
							Opstatus.OBJECT_SERVICES_CLIENT_ROW_ENTITY_CONTINUE_ON_ERROR_CREATE_FAILED.getCode());
					// The error JSON goes into the response records and the failure count for this
					// object goes up before false is returned.
					objectServiceResponseData.updateResponseRecordsAndIncrementFailureCount(
							responseJson, currentRow.getMetadata().getObjectName());
					return false;
				} else {
					return true;
				}
			} else {
				// No failed row shares this key, so each relationship in which this object is the
				// child is checked for a failed parent instead.
				List<ParentChildType> parentChildList = objectServiceResponseData
						.getParentChildListByChildObjectname(objectName);
				JsonObject inputFieldJson = currentRow.getJsonElement().getAsJsonObject();
				if (parentChildList != null && !parentChildList.isEmpty()) {
					StringBuffer failedRowIDs = getParentFailureRowIds(objectServiceResponseData,
							parentChildList, inputFieldJson);
					// A non-empty buffer means at least one parent failed. For example, failed
					// parents with row ids 3 and 7 put "3,7" into the message.
					if (failedRowIDs.length() > 0) {
						String errorMessage = Opstatus.OBJECT_SERVICES_RELATED_ENTITY_CONTINUE_ON_ERROR_FAILED
								.getMessage(failedRowIDs);
						RowUtil.getFailedErrorJson(objectServiceResponseData, currentRow, errorMessage,
								Opstatus.OBJECT_SERVICES_RELATED_ENTITY_CONTINUE_ON_ERROR_FAILED
										.getCode());
						// On this path the row is recorded as failed through processFailedResponse
						// rather than through updateResponseRecordsAndIncrementFailureCount.
						processFailedResponse(objectServiceResponseData, currentRow);
						return false;
					}
				}
			}
		}

		return true;
	}
	
	/**
	 * Returns a comma-separated list holding, for each relationship, the row id of the first
	 * failed parent row found by the child's foreign key values; an empty buffer means no parent
	 * failed.
	 */
	private StringBuffer getParentFailureRowIds(ObjectServiceResponseData objectServiceResponseData,
			List<ParentChildType> parentChildList, JsonObject inputFieldJson) {
		StringBuffer failedRowIDs = new StringBuffer();
		for (ParentChildType parentChildType : parentChildList) {
			List<String> childFieldTypes = parentChildType.getChildFieldTypes();
			JsonArray fkList = new JsonArray();
			for (String childField : childFieldTypes) {
				// Fields absent from the input are skipped, so a relationship with none of its
				// foreign key fields present is never looked up.
				if (inputFieldJson.has(childField)) {
					fkList.add(inputFieldJson.get(childField));
				}
			}

			if (fkList.size() > 0) {
				List<Row> parentFailedRows = objectServiceResponseData
						.getFailedRowListByObjNameRelationshipNameInputFk(
								parentChildType.getParentObjectName(),
								parentChildType.getRelationshipName(), fkList);

				if (parentFailedRows != null && !parentFailedRows.isEmpty()) {
					// The comma is added only between ids, never before the first one.
					if (failedRowIDs.length() > 0) {
						failedRowIDs.append(",");
					}
					failedRowIDs.append(parentFailedRows.get(0).getMetadata()
							.getRowId());
				}
			}
		}
		return failedRowIDs;
	}

	@Override
	public void processFailedResponse(ObjectServiceResponseData objectServiceResponseData, Row requestRow) {
		updateCurrentRowFailureWithPk(objectServiceResponseData, requestRow);
		markParentAsFailedWithRelations(objectServiceResponseData, requestRow);
	}

}
