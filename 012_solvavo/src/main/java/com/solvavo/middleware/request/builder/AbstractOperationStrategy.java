/*
 * Shared base for strategies that send one request row through the data-controller pipeline and
 * report its outcome to an upload handler. beforeProcessing updates the row's checksum and walks
 * the row and its nested child arrays, as the supported-object hierarchy describes them, filling
 * primary and foreign keys from the payload metadata. process builds a controller request and a
 * per-request Context, then executes it. processResponse parses the chunked JSON result and calls
 * onFailure or onSuccess on the RowUploadHandler stored in the parent context under "handler".
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.objservices.metadata.ActionsDto;
import com.solvavo.middleware.objservices.metadata.SupportedObjectDto;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class AbstractOperationStrategy implements OperationStrategy {

	private static final Logger LOGGER = Logger.getLogger(AbstractOperationStrategy.class);

	/**
	 * Being static, this single async handler is shared by every strategy instance and request.
	 */
	private static final OperationStrategyAsyncHandler operationStrategyAsyncHandler = new OperationStrategyAsyncHandler();

	@Override
	public void beforeProcessing(Row inputRow, InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {

		JsonObject inputJson = inputRow.getJsonElement().getAsJsonObject();
		String objectName = inputRow.getMetadata().getObjectName();
		String action = inputRow.getMetadata().getAction();
		ObjectMetadata objectMetadata = inputRow.getMetadata().getObjectMetadata();
		PrimaryKey requestPrimeryKey = PrimaryKey.extractPK(objectMetadata.getPrimaryKeys(), inputJson);
		// The hierarchy is looked up by the row's action and may be null, in which case only this
		// row's own keys are filled and no children are visited.
		SupportedObjectDto supportedObjectDto = appMetadata.getObjectMetadata(objectName)
				.getSupportedObjectHierarchy().get(action);

		RowUtil.updateChecksum(inputPayloadMetadata, inputRow, objectMetadata, requestPrimeryKey);
		processRequestRowHierarchy(inputJson, requestPrimeryKey, objectName, inputPayloadMetadata, appMetadata,
				supportedObjectDto);
	}

	/**
	 * Recursive with iterateOnChildRowsInRequest: keys of this JSON are filled first, then each
	 * action's supported child objects are visited, so the depth follows the metadata hierarchy
	 * rather than the payload.
	 */
	private void processRequestRowHierarchy(JsonObject inputJson, PrimaryKey requestPrimeryKey, String objectName,
			InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata,
			SupportedObjectDto supportedObjectDto) {
		ObjectMetadata objectMetadata = appMetadata.getObjectMetadata(objectName);
		RowUtil.fetchAndUpdateInputPrimarykey(inputJson, inputPayloadMetadata, objectMetadata, requestPrimeryKey);
		RowUtil.fetchAndUpdateInputForeignkey(inputJson, inputPayloadMetadata, objectMetadata);
		if (supportedObjectDto != null) {
			List<ActionsDto> actionsDto = supportedObjectDto.getActions();
			for (ActionsDto actionDto : actionsDto) {
				List<SupportedObjectDto> supportedObjectDtoList = actionDto.getSupportedObjects();
				iterateOnChildRowsInRequest(inputJson, inputPayloadMetadata, appMetadata, supportedObjectDtoList);
			}
		}
	}

	protected void iterateOnChildRowsInRequest(JsonObject inputJson, InputPayloadMetadata inputPayloadMetadata,
			ApplicationMetadata appMetadata, List<SupportedObjectDto> supportedObjectDtoList) {
		// A child object named in the metadata but absent from the JSON is skipped; when present
		// it must be an array of JSON objects, or Gson's getAsJsonArray/getAsJsonObject throw.
		for (SupportedObjectDto childSupportedObjectDto : supportedObjectDtoList) {
			String childObjectName = childSupportedObjectDto.getName();
			if (inputJson.get(childObjectName) != null) {
				JsonArray childJsonArray = inputJson.get(childObjectName).getAsJsonArray();
				Iterator<JsonElement> childJsonIterator = childJsonArray.iterator();
				while (childJsonIterator.hasNext()) {
					JsonObject childJson = childJsonIterator.next().getAsJsonObject();
					ObjectMetadata childObjectMetadata = appMetadata.getObjectMetadata(childObjectName);
					PrimaryKey requestPrimeryKey = PrimaryKey.extractPK(childObjectMetadata.getPrimaryKeys(),
							childJson);
					// Passing the child's own SupportedObjectDto makes the next level use the
					// child's actions, not the parent's.
					processRequestRowHierarchy(childJson, requestPrimeryKey, childObjectName, inputPayloadMetadata,
							appMetadata, childSupportedObjectDto);
				}

			}
		}
	}

	/**
	 * Both JSONs must hold a _metadata object; only rowId is copied into the response metadata so
	 * the caller can match the response to its request row.
	 */
	protected Row buildChildResponseRow(JsonObject childResponseJson, JsonObject inputChildJson) {
		JsonObject responseMetadataJson = childResponseJson.get("_metadata").getAsJsonObject();
		JsonObject inputMetadataJson = inputChildJson.get("_metadata").getAsJsonObject();
		responseMetadataJson.add("rowId", inputMetadataJson.get("rowId"));
		Row childResponseData = new Row(childResponseJson);
		return childResponseData;
	}

	protected String getObjectName(Row requestRow) {
		return requestRow.getMetadata().getObjectName();
	}

	/**
	 * _metadata must exist; its action wins, otherwise the top-level operationId is used, e.g.
	 * {"_metadata":{},"operationId":"create"} gives "create".
	 */
	protected String getActionFromInput(JsonObject inputJson) {
		JsonObject metadataObj = inputJson.get("_metadata").getAsJsonObject();
		String action = "";
		if (metadataObj.get("action") != null) {
			action = metadataObj.get("action").getAsString();
		} else {
			action = inputJson.get("operationId").getAsString();
		}
		return action;
	}

	protected Row createChildRequestRow(ObjectMetadata objectMetadata, JsonObject inputChildJson, Row parentRequestRow) {
		Row childRequestRow = new Row(inputChildJson);

		PrimaryKey childPrimaryKey = PrimaryKey.extractPK(objectMetadata.getPrimaryKeys(), inputChildJson);
		RowMetadata childRowMetadata = new RowMetadata(objectMetadata, objectMetadata.getName());
		JsonObject metadataObj = inputChildJson.has("_metadata") ? inputChildJson.get("_metadata").getAsJsonObject() : new JsonObject();
		String operationId,action;

		// An explicit child action goes through OperationEnum.valueOf, which throws
		// IllegalArgumentException for an unknown name; name() then returns the same string.
		// Without one, the child inherits both operationId and action from its parent row.
		if(metadataObj.has("action")){
			operationId = metadataObj.get("action").getAsString();
			action = OperationEnum.valueOf(operationId).name();
		}else {
			operationId = parentRequestRow.getMetadata().getOperationId();
			action = parentRequestRow.getMetadata().getAction();
		}
		// rowId is copied only when present, so children without one carry no row id in their
		// metadata.
		if ( metadataObj.has("rowId")){
			childRowMetadata.setRowId(metadataObj.get("rowId"));
		}
		childRowMetadata.setAction(action);		
		childRowMetadata.setOperationId(operationId);
		childRowMetadata.setPrimaryKey(childPrimaryKey);
		childRequestRow.setMetadata(childRowMetadata);
		return childRequestRow;
	}


	@Override
	public void process(Row inputRow, InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
		LOGGER.debug("Entered into process().");

		DataControllerRequest dcr = DataFoundationWSHelper.createDcr(inputPayloadMetadata, inputRow);
		HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
		HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();

		// This new context nests the caller's context under "parentContext", keeping the parent's
		// "handler" (a RowUploadHandler) apart from this context's async handler under the same
		// key.
		Context context = new Context();
		context.put("inputRow", inputRow);
		context.put("httpServletRequest", httpServletRequest);
		context.put("httpServletResponse", httpServletResponse);
		context.put("abstractOperationStrategy", this);
		context.put("parentContext", parentContext);
		context.put("handler", operationStrategyAsyncHandler);

		// Failures in executeRequest are logged and passed to the parent's
		// RowUploadHandler.onError instead of being rethrown, so process itself does not throw
		// them.
		try {
			DataFoundationWSHelper.executeRequest(dcr, inputPayloadMetadata.getHttpServletResponse(),
					context);
		} catch (Exception exception) {
			LOGGER.error("Exception occured while processing the request ", exception);
			((RowUploadHandler) parentContext.get("handler")).onError(
					httpServletRequest, httpServletResponse, exception, parentContext);
		}
	}

	protected void processResponse(Row inputRow, Context parentContext, HttpServletResponse httpServletResponse,
			HttpServletRequest httpServletRequest, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws DataAccessException {
		MiddlewareUtils.addResponseHeaders(httpServletRequest, httpServletResponse,
				dataControllerResponse.getDeviceHeaders());
		// The controller response must carry this attribute; its string form is parsed as a JSON
		// object.
		Object result = dataControllerResponse.getAttribute("chunkedresults_json");
		JsonObject responseJsonObject = new JsonParser().parse(result.toString()).getAsJsonObject();
		RowUploadHandler rowUploadHandler = (RowUploadHandler) parentContext
				.get("handler");

		// A present errmsg means failure even with opstatus 0, and short-circuits before opstatus
		// is read; without errmsg, opstatus must exist. E.g. {"opstatus":0} succeeds,
		// {"opstatus":5} fails with the formatted message, and {"errmsg":null,"opstatus":0} fails
		// with "Error message is null".
		if ((responseJsonObject.has("errmsg")) || (responseJsonObject.get("opstatus").getAsLong() != 0L)) {
			RowMetadata metadata = inputRow.getMetadata();
			String errorMessage = "";

			if (!responseJsonObject.has("errmsg")) {
				errorMessage = MessageFormat.format(
						MWProperties.getInstnce().getErrorMessage("error_scenario_without_error_msg_with_nonzero_opstatus"),
						responseJsonObject.get("opstatus"));
			} else {
				errorMessage = responseJsonObject.get("errmsg").isJsonNull() ? "Error message is null"
						: responseJsonObject.get("errmsg").getAsString();
			}

			metadata.setErrMsg(errorMessage);
			// opstatus and httpStatusCode are stored only when present, so a failure carrying just
			// errmsg leaves the row's earlier opstatus untouched.
			if (responseJsonObject.has("opstatus")) {
				metadata.setOpstatus(responseJsonObject.get("opstatus").getAsLong());
			}
			if (responseJsonObject.has("httpStatusCode")) {
				metadata.setHttpStatusCode(responseJsonObject.get("httpStatusCode").getAsLong());
			}
			// On failure the input row, now holding the error metadata, goes to the handler; on
			// success a separate response row is built from the result.
			rowUploadHandler.onFailure(httpServletRequest, httpServletResponse, inputRow, parentContext);
		} else {
			Row responseRow = prepareResponseRow(inputRow, responseJsonObject);
			rowUploadHandler.onSuccess(httpServletRequest, httpServletResponse, responseRow, parentContext);
		}
	}

	/**
	 * Subclasses can override this to shape the success row; by default RowUtil builds it from the
	 * input row and the parsed response.
	 */
	protected Row prepareResponseRow(Row inputRow, JsonObject responseJsonObject) throws DataAccessException {

		return RowUtil.createResponseRow(inputRow, responseJsonObject);
	}

}
