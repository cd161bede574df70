/*
 * Decides, under a continue-on-error policy, whether a row in a batch may still be processed after
 * other rows have failed. A row is refused when a failed row with the same object name and primary
 * key was a create, or when a parent row linked through this row's foreign key values has failed.
 * In every other case it proceeds. Both refusals record an error for the row in the shared
 * ObjectServiceResponseData.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;

import java.util.List;

public class ContinueOnError extends AbstractAbortPolicy {

	private static final Logger LOGGER = Logger.getLogger(ContinueOnError.class);


	@Override
	public boolean canProcessRequest(ObjectServiceResponseData objectServiceResponseData, Row currentRow) {
		LOGGER.D().debugLog(Logger.T, " Inside canProcessRequest()");
		// With no failure recorded in the batch, every row proceeds.
		if (objectServiceResponseData.isAnyRecordFailed()) {
			RowMetadata metadata = currentRow.getMetadata();
			String objectName = metadata.getObjectName();
			List<Row> failedRowListByObjNameInputPk = objectServiceResponseData
					.getFailedRowListByObjNameInputPk(objectName, metadata.getPrimaryKey());
			// No failed row shares this row's key, so the check moves on to failed parents reached
			// through relationships in which this object is the child.
			if (failedRowListByObjNameInputPk == null || failedRowListByObjNameInputPk.isEmpty()) {

				List<ParentChildType> parentChildList = objectServiceResponseData
						.getParentChildListByChildName(objectName);
				JsonObject inputFieldJson = currentRow.getJsonElement().getAsJsonObject();
				if (parentChildList != null && !parentChildList.isEmpty()) {
					StringBuffer failedRowIDs = getParentFailureRowIds(objectServiceResponseData, parentChildList,
							inputFieldJson);
					if (failedRowIDs.length() > 0) {

						String errorMessage = Opstatus.OBJECT_SERVICES_RELATED_ENTITY_CONTINUE_ON_ERROR_FAILED
								.getMessage(failedRowIDs);
						RowUtil.getFailedErrorJson(objectServiceResponseData, currentRow, errorMessage,
								Opstatus.OBJECT_SERVICES_RELATED_ENTITY_CONTINUE_ON_ERROR_FAILED.getCode());
						// Failure is recorded through this policy's processFailedResponse, which
						// also marks related parents as failed.
						processFailedResponse(objectServiceResponseData, currentRow);
						return false;
					}
				}
			} else {
				// Only the first failed row with the same key is inspected; when that row's action
				// is not a create, this row still proceeds.
				Row failedRow = failedRowListByObjNameInputPk.get(0);
				String action = failedRow.getMetadata().getAction();
				// if the dependent row is create operation then create operation
				// dependencies are not resolved by this operation and hence we
				// need to fail the row
				if (OperationEnum.create.name().equalsIgnoreCase(action)) {
					Object rowId = failedRow.getMetadata().getRowId();

					String errorMessage = Opstatus.OBJECT_SERVICES_CLIENT_ROW_ENTITY_CONTINUE_ON_ERROR_CREATE_FAILED
							.getMessage(rowId);
					JsonObject responseJson = RowUtil.getFailedErrorJson(objectServiceResponseData, currentRow,
							errorMessage,
							Opstatus.OBJECT_SERVICES_CLIENT_ROW_ENTITY_CONTINUE_ON_ERROR_CREATE_FAILED.getCode());
					objectServiceResponseData.updateResponseRecordsAndIncrementFailureCount(responseJson,
							currentRow.getMetadata().getObjectName());
					return false;
				} else {
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * For each relationship, gathers the values of the child's foreign key fields found in the
	 * input and looks up failed parent rows with them. The row id of the first match per
	 * relationship is appended, comma-separated. Failed parents with row ids 3 and 7 on two
	 * relationships give 3,7; a relationship with no matching field or no failed parent adds
	 * nothing.
	 */
	private StringBuffer getParentFailureRowIds(ObjectServiceResponseData objectServiceResponseData,
			List<ParentChildType> parentChildList, JsonObject inputFieldJson) {
		StringBuffer failedRowIDs = new StringBuffer();
		for (ParentChildType parentChildType : parentChildList) {
			List<String> childFieldTypes = parentChildType.getChildFieldTypes();
			JsonArray fkList = new JsonArray();
			for (String childField : childFieldTypes) {
				if (inputFieldJson.has(childField)) {
					fkList.add(inputFieldJson.get(childField));
				}
			}
			if (fkList.size() > 0) {
				List<Row> parentFailedRows = objectServiceResponseData.getFailedRowListByObjNameRelationshipNameInputFk(
						parentChildType.getParentObjectName(), parentChildType.getRelationshipName(), fkList);
				if (parentFailedRows != null && !parentFailedRows.isEmpty()) {
					if (failedRowIDs.length() > 0)
						failedRowIDs.append(",");
					failedRowIDs.append(parentFailedRows.get(0).getMetadata().getRowId());
				}
			}
		}
		return failedRowIDs;
	}

	@Override
	public void processFailedResponse(ObjectServiceResponseData objectServiceResponseData, Row requestRow) {
		// The row's own failure is recorded by key before its parents are marked failed through
		// its relations.
		updateCurrentRowFailureWithPk(objectServiceResponseData, requestRow);
		markParentAsFailedWithRelations(objectServiceResponseData, requestRow);
	}
}
