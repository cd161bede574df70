/*
 * Completes the response for a create after it has been processed: the response row gets the
 * request's primary key, its foreign keys and a reconciled column. It then walks the child objects
 * that the object's metadata lists under the row's action. Child request and response arrays are
 * paired by position, and each pair gets its own response row, has that row's metadata written
 * into the response JSON, and is passed to the strategy for the child's own action, so nested
 * hierarchies recurse across operation strategies. A DataAccessException for one child is logged
 * and the remaining children continue.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.objservices.metadata.ActionsDto;
import com.solvavo.middleware.objservices.metadata.SupportedObjectDto;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateOperationStrategy extends AbstractOperationStrategy {

	private static final Logger LOGGER = LogManager.getLogger(CreateOperationStrategy.class);

	@Override
	public void afterProcessing(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata,
			ApplicationMetadata appMetadata) {
		LOGGER.debug(" Inside afterProcessing()");
		String objectName = getObjectName(requestRow);
		// The top-level primary key comes from the request row's metadata; child rows instead get
		// a key extracted from their input JSON in processChildResponseHier.
		processHierarchy(requestRow, requestRow.getMetadata().getPrimaryKey(), responseRow, objectName,
				inputPayloadMetadata, appMetadata);

	}

	@Override
	public void processHierarchy(Row requestRow, PrimaryKey requestPrimaryKey, Row responseRow, String objectName,
			InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {
		JsonObject inputJson = requestRow.getJsonElement().getAsJsonObject();
		JsonObject responseJson = responseRow.getJsonElement().getAsJsonObject();
		ObjectMetadata objectMetadata = appMetadata.getObjectMetadata(objectName);
		// The hierarchy is looked up by the request row's action; a null result means no children
		// are processed.
		SupportedObjectDto supportedObjectDto = objectMetadata.getSupportedObjectHierarchy()
				.get(requestRow.getMetadata().getAction());
		RowUtil.setResponseRowWithPrimeryKey(objectMetadata.getName(), requestPrimaryKey, responseRow,
				inputPayloadMetadata);
		RowUtil.setResponseRowWithForeignKey(objectMetadata.getName(), objectMetadata, inputJson, responseRow,
				inputPayloadMetadata);

		RowUtil.putReconciledColumn(responseJson, requestPrimaryKey);

		processChildHierarchy(requestRow, inputPayloadMetadata, responseJson, appMetadata, supportedObjectDto);

	}
	
	/**
	 * Every child object listed under every action of the hierarchy is processed against the same
	 * parent row and response JSON.
	 */
	protected void processChildHierarchy(Row parentRequestRow, InputPayloadMetadata inputPayloadMetadata,
			JsonObject responseJson, ApplicationMetadata appMetadata, SupportedObjectDto supportedObjectDto) {
		if (supportedObjectDto != null) {
			List<ActionsDto> actionsDto = supportedObjectDto.getActions();
			for (ActionsDto actionDto : actionsDto) {
				List<SupportedObjectDto> supportedObjectDtoList = actionDto.getSupportedObjects();
				for (SupportedObjectDto childSupportedObjectDto : supportedObjectDtoList) {
					String childObjectName = childSupportedObjectDto.getName();
					processChildResponseHier(parentRequestRow, inputPayloadMetadata, responseJson, appMetadata,
							childObjectName);
				}
			}
		}

	}
	
	protected void processChildResponseHier(Row parentRequestRow, InputPayloadMetadata inputPayloadMetadata,
			JsonObject responseJson, ApplicationMetadata appMetadata, String childObjectName) {
		// A child is handled only when both the request and the response contain that child name;
		// otherwise it is skipped without any message.
		if(parentRequestRow.getValue(childObjectName) != null && responseJson.get(childObjectName) != null) {
			JsonArray inputChildJsonArray = parentRequestRow.getValue(childObjectName).getJsonElement()
					.getAsJsonArray();
			JsonArray responseChildJsonArray = responseJson.get(childObjectName).getAsJsonArray();

			Iterator<JsonElement> inputChildJsonIterator = inputChildJsonArray.iterator();
			Iterator<JsonElement> responseChildJsonIterator = responseChildJsonArray.iterator();

			// Pairing is by position and stops at the shorter array. With three input children and
			// two response children, the third input child is never processed.
			while (inputChildJsonIterator.hasNext() && responseChildJsonIterator.hasNext()) {
				JsonObject inputChildJson = inputChildJsonIterator.next().getAsJsonObject();
				ObjectMetadata childObjectMetadata = appMetadata.getObjectMetadata(childObjectName);
				Row childRequestRow = createChildRequestRow(childObjectMetadata, inputChildJson,
						parentRequestRow);
				JsonObject responseChildJson = responseChildJsonIterator.next().getAsJsonObject();
				try {
					Row childResponseRow = RowUtil.createResponseRow(childRequestRow, responseChildJson);
					// The response child JSON is changed in place, so the built metadata appears
					// under _metadata in the parent's response JSON.
					responseChildJson.add("_metadata", childResponseRow.getMetadata().getAsJsonObject());

					// The action string must match a constant name exactly, or valueOf throws
					// IllegalArgumentException, which is not caught here.
					OperationEnum childOperationEnum = OperationEnum
							.valueOf(OperationEnum.valueOf(childRequestRow.getMetadata().getAction()).name());
					PrimaryKey childPrimaryKey = PrimaryKey.extractPK(childObjectMetadata.getPrimaryKeys(),
							inputChildJson);
					// The child's own action picks the strategy, so a create parent can recurse
					// into children of another action. A delete child ends the recursion, because
					// its processHierarchy is empty.
					childOperationEnum.getStrategy().processHierarchy(childRequestRow, childPrimaryKey,
							childResponseRow, childObjectName, inputPayloadMetadata, appMetadata);

				} catch (DataAccessException e) {
					// A failure for one child is only logged at debug level, and the loop moves on
					// to the next pair.
					LOGGER.debug("Unable to process the response for row {}", childRequestRow.getMetadata().getRowId(),
							e);

				}
				
			}
		}
	}

	@Override
	protected Row prepareResponseRow(Row inputRow, JsonObject responseJsonObject) throws DataAccessException {
		// Metadata missing from the response JSON is copied from the input before the response row
		// is built from it.
		RowUtil.copyMetaDataFromInputIfNotPresentInResponse(inputRow, responseJsonObject);
		Row responseRow = RowUtil.createResponseRow(inputRow, responseJsonObject);
		return responseRow;
	}

}
