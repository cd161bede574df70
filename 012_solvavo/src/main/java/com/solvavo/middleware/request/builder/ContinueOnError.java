/*
 * Decides, row by row, whether a request row may still be processed after earlier rows in the same
 * batch have failed, under a continue-on-error policy. canProcessRequest first asks the shared
 * response data whether any record failed. If one did, it looks for a failed row of the same
 * object with the same input primary key. Failing that, it looks for failed parent rows that the
 * current row's foreign-key fields point at. A blocked row gets an error record and returns false,
 * and processFailedResponse then runs the inherited helpers that record the failure against the
 * row's key and its parent relations.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

public class ContinueOnError extends AbstractAbortPolicy {

	private static final Logger LOGGER = Logger.getLogger(ContinueOnError.class);

	/**
	 * Returns true when the row may go ahead. Two cases block it: a failed create of the same
	 * object and input primary key, or any failed parent reached through the row's foreign keys. A
	 * same-key failure with another action leaves continueProcess true.
	 */
	@Override
	public boolean canProcessRequest(
			final ObjectServiceResponseData objectServiceResponseData,
			final Row currentRow) {

		LOGGER.debug(" Inside canProcessRequest()");
		// If all records are success, then no need of processing more
		if (objectServiceResponseData.isAnyRecordFailed()) {
			boolean continueProcess = true;
			final RowMetadata metadata = currentRow.getMetadata();
			final String objectName = metadata.getObjectName();
			final List<Row> failedRowListByObjNameInputPk = objectServiceResponseData
					.getFailedRowListByObjNameInputPk(objectName,
							metadata.getPrimaryKey());
			if (failedRowListByObjNameInputPk != null
					&& !failedRowListByObjNameInputPk.isEmpty()) {

				// We can use only first failed row to identify if continue
				// process or not.
				final Row failedRow = failedRowListByObjNameInputPk.get(0);
				// Only a failed create blocks. For example, a failed update of the same key lets
				// this row proceed.
				final String action = failedRow.getMetadata().getAction();
				if (OperationEnum.create.name().equalsIgnoreCase(action)) {
					final Object rowId = failedRow.getMetadata().getRowId();

					String errorMessage = MWProperties.getInstnce()
							.getErrorMessage(
									"client_row_entity_continueonerror_msg");

					// MessageFormat fills placeholder {0} of the configured message with the
					// failed row's id.
					errorMessage = MessageFormat.format(errorMessage, rowId);
					final JsonObject responseJson = RowUtil.getFailedErrorJson(
							objectServiceResponseData, currentRow,
							errorMessage,
							14053L);
					// Adds the error JSON to the response records and raises the failure count for
					// this object name. This path does not call processFailedResponse.
					objectServiceResponseData
							.updateResponseRecordsAndIncrementFailureCount(
									responseJson, currentRow.getMetadata().getObjectName());
					continueProcess = false;
				}

			} else { // If this line is executed then no error was found for same
				// object node
				// Check the parent node if any failed in parent then update the
				// same
				final List<ParentChildType> parentChildList = objectServiceResponseData
						.getParentChildListByChildObjectname(objectName);
				final JsonObject inputFieldJson = currentRow.getJsonElement()
						.getAsJsonObject();
				// Parents are checked only when no failure matched the row's own key. A row with
				// no parent relationships is allowed.
				if (parentChildList != null && !parentChildList.isEmpty()) {
					final StringBuffer failedRowIDs = getParentFailureRowIds(
							objectServiceResponseData, parentChildList,
							inputFieldJson);

					// A non-empty list means at least one parent failed. The ids are joined into
					// the message, e.g. "7,12".
					if (failedRowIDs.length() > 0) {
						String errorMessage = MWProperties
								.getInstnce()
								.getErrorMessage(
										"related_entity_continueonerror_msg");
						errorMessage = MessageFormat.format(errorMessage,
								failedRowIDs.toString());
						RowUtil.getFailedErrorJson(objectServiceResponseData,
								currentRow, errorMessage,
								14054L);
						// Unlike the same-key case, this path records the failure through
						// processFailedResponse, which also runs the parent-relation helper.
						processFailedResponse(objectServiceResponseData,
								currentRow);
						continueProcess = false;
					}
				}
			}
			return continueProcess;
		} else {
			return true;
		}
	}

	/**
	 * Builds a comma-separated list of row ids, one per relationship whose parent object has a
	 * failed row matching this row's foreign-key values. The list is empty when none match.
	 */
	private StringBuffer getParentFailureRowIds(
			final ObjectServiceResponseData objectServiceResponseData,
			final List<ParentChildType> parentChildList,
			final JsonObject inputFieldJson) {

		final StringBuffer failedRowIDs = new StringBuffer();
		for (final ParentChildType parentChildType : parentChildList) {
			// Get All parent foreign keys
			final List<String> childFieldTypes = parentChildType
					.getChildFieldTypes();
			final JsonArray fkList = new JsonArray();
			// Key fields absent from the input are skipped, so the lookup array holds only the
			// present values, in getChildFieldTypes order. A relationship with no present field is
			// not checked at all.
			for (final String childField : childFieldTypes) {
				if (inputFieldJson.has(childField)) {
					fkList.add(inputFieldJson.get(childField));
				}
			}

			if (fkList.size() > 0) {
				final List<Row> parentFailedRows = objectServiceResponseData
						.getFailedRowListByObjNameRelationshipNameInputFk(
								parentChildType.getParentObjectName(),
								parentChildType.getRelationshipName(), fkList);
				// Only the first failed parent row of each relationship contributes an id.
				if (parentFailedRows != null && !parentFailedRows.isEmpty()) {
					// Collect the row id of the first failed parent row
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

	/**
	 * The row's own key failure is recorded before its parent relations are marked.
	 */
	@Override
	public void processFailedResponse(
			final ObjectServiceResponseData objectServiceResponseData,
			final Row requestRow) {
		updateCurrentRowFailureWithPk(objectServiceResponseData, requestRow);
		markParentAsFailedWithRelations(objectServiceResponseData, requestRow);
	}

}
