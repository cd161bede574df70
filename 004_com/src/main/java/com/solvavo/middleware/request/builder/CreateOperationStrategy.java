/*
 * Completes a create by filling the response with keys and then walking nested child objects.
 * afterProcessing starts processHierarchy with the key from the request row's metadata.
 * processHierarchy writes primary and foreign keys and the reconciled column into the response,
 * then processChildHierarchy reads the object's supported hierarchy for the row's action and hands
 * each named child object to processChildResponseHier. That method pairs request and response
 * children and dispatches each pair to the strategy of the child's own action, which may recurse
 * further down the hierarchy.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.objservices.metadata.ActionsDto;
import com.solvavo.middleware.objservices.metadata.SupportedObjectDto;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.util.Iterator;
import java.util.List;

public class CreateOperationStrategy extends AbstractOperationStrategy {
	private static final Logger LOGGER = Logger.getLogger(CreateOperationStrategy.class);

	@Override
	public void afterProcessing(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata,
			ApplicationMetadata appMetadata) {
		LOGGER.D().debugLog(Logger.T, " Inside afterProcessing()");
		String objectName = getObjectName(requestRow);
		processHierarchy(requestRow, requestRow.getMetadata().getPrimaryKey(), responseRow, objectName,
				inputPayloadMetadata, appMetadata);

	}

	/**
	 * if we are calling from response it is child we need to extract primary
	 * key from JSON else it is top level create, we can pass primary key from
	 * outside
	 */
	@Override
	public void processHierarchy(Row requestRow, PrimaryKey requestPrimaryKey, Row responseRow, String objectName,
			InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {
		JsonObject inputJson = requestRow.getJsonElement().getAsJsonObject();
		JsonObject responseJson = responseRow.getJsonElement().getAsJsonObject();
		ObjectMetadata objectMetadata = appMetadata.getObjectMetadata(objectName);

		// The hierarchy is looked up by the row's action; when none is configured this is null and
		// processChildHierarchy does nothing.
		SupportedObjectDto supportedObjectDto = objectMetadata.getSupportedObjectHierarchy()
				.get(requestRow.getMetadata().getAction());
		RowUtil.setResponseRowWithPrimeryKey(objectMetadata.getName(), requestPrimaryKey, responseRow,
				inputPayloadMetadata);
		RowUtil.setResponseRowWithForeignKey(objectMetadata.getName(), objectMetadata, inputJson, responseRow,
				inputPayloadMetadata);
		RowUtil.putReconciledColumn(responseJson, requestPrimaryKey);

		processChildHierarchy(requestRow, inputPayloadMetadata, responseJson, appMetadata, supportedObjectDto);

	}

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
		// Children are handled only when the child object name is present in both the request row
		// and the response.
		if (parentRequestRow.getValue(childObjectName) != null && responseJson.get(childObjectName) != null) {
			JsonArray inputChildJsonArray = parentRequestRow.getValue(childObjectName).getJsonElement()
					.getAsJsonArray();
			JsonArray responseChildJsonArray = responseJson.get(childObjectName).getAsJsonArray();
			Iterator<JsonElement> inputChildJsonIterator = inputChildJsonArray.iterator();
			Iterator<JsonElement> responseChildJsonIterator = responseChildJsonArray.iterator();
			// Children are matched by position and the loop stops at the shorter array; with 3
			// request children and 2 response children, only the first two pairs are processed.
			while (inputChildJsonIterator.hasNext() && responseChildJsonIterator.hasNext()) {
				JsonObject inputChildJson = inputChildJsonIterator.next().getAsJsonObject();
				ObjectMetadata childObjectMetadata = appMetadata.getObjectMetadata(childObjectName);
				Row childRequestRow = createChildRequestRow(childObjectMetadata, inputChildJson, parentRequestRow);
				JsonObject responseChildJson = responseChildJsonIterator.next().getAsJsonObject();
				try {
					Row childResponseRow = RowUtil.createResponseRow(childRequestRow, responseChildJson);
					// Attaches the child response row's metadata to the child element inside the
					// response JSON.
					responseChildJson.add("_metadata", childResponseRow.getMetadata().getAsJsonObject());
					// Dispatches on the child's own action name; a name that is not an
					// OperationEnum constant makes valueOf throw IllegalArgumentException, which
					// the catch below does not handle.
					OperationEnum childOperationEnum = OperationEnum
							.valueOf(OperationEnum.valueOf(childRequestRow.getMetadata().getAction()).name());
					// The child's key is extracted from its input JSON, whereas the top-level row
					// uses the key held in its metadata.
					PrimaryKey childPrimaryKey = PrimaryKey.extractPK(childObjectMetadata.getPrimaryKeys(),
							inputChildJson);
					childOperationEnum.getStrategy().processHierarchy(childRequestRow, childPrimaryKey, childResponseRow,
							childObjectName, inputPayloadMetadata, appMetadata);
				} catch (DataAccessException e) {
					LOGGER.D().debugLog(Logger.T, "Unable to process the response for row {}",
							childRequestRow.getMetadata().getRowId(), e);
				}

			}
		}
	}

	@Override
	protected Row prepareResponseRow(Row inputRow, JsonObject responseJsonObject) throws DataAccessException {
		// Metadata from the input row is copied into the response JSON only where the response
		// lacks it, before the response row is built.
		RowUtil.copyMetaDataFromInputIfNotPresentInResponse(inputRow, responseJsonObject);
		return RowUtil.createResponseRow(inputRow, responseJsonObject);
	}
}
