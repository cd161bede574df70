/*
 * Base operation strategy for one uploaded row. beforeProcessing updates the row's checksum and
 * then walks the row and its nested child arrays, following the supported-object hierarchy for the
 * row's action, to fill in primary and foreign keys. process wraps the row in a
 * DataControllerRequest and a fresh Context, then hands both to
 * DataFoundationWSHelper.executeRequest. processResponse turns a DataControllerResponse into an
 * onSuccess or onFailure call on the parent context's RowUploadHandler. createChildRequestRow and
 * prepareResponseRow are helpers and hooks for subclasses.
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
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.objservices.metadata.ActionsDto;
import com.solvavo.middleware.objservices.metadata.SupportedObjectDto;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.utilities.ResponseUtils;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractOperationStrategy implements OperationStrategy {

    private static final Logger LOGGER = LogManager.getLogger(AbstractOperationStrategy.class);
    /**
     * One async handler instance serves every strategy and request. Per-request data therefore
     * travels in the Context built by process, not in this handler.
     */
    private static final OperationStrategyAsyncHandler operationStrategyAsyncHandler = new OperationStrategyAsyncHandler();

    @Override
    public void beforeProcessing(Row inputRow, InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {
        JsonObject inputJson = inputRow.getJsonElement().getAsJsonObject();

        String objectName = inputRow.getMetadata().getObjectName();
        String action = inputRow.getMetadata().getAction();
        ObjectMetadata objectMetadata = inputRow.getMetadata().getObjectMetadata();
        PrimaryKey requestPrimeryKey = PrimaryKey.extractPK(objectMetadata.getPrimaryKeys(), inputJson);
        // Looks up the supported-object entry for this action; a null result is accepted, and
        // processRequestRowHierarchy then skips child traversal.
        SupportedObjectDto supportedObjectDto = appMetadata.getObjectMetadata(objectName).getSupportedObjectHierarchy().get(action);
        // The checksum is updated only for the top-level row; nested children get key updates
        // below but no checksum call.
        RowUtil.updateChecksum(inputPayloadMetadata, inputRow, objectMetadata, requestPrimeryKey);
        processRequestRowHierarchy(inputJson, requestPrimeryKey, objectName, inputPayloadMetadata, appMetadata, supportedObjectDto);
    }

    /**
     * Works recursively. It resolves primary and foreign keys on this JSON object, then, for each
     * action of its supported object, descends into the child arrays that the action lists. Depth
     * follows the metadata hierarchy, not the JSON.
     */
    private void processRequestRowHierarchy(JsonObject inputJson, PrimaryKey requestPrimeryKey, String objectName, InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata,
            SupportedObjectDto supportedObjectDto) {
        // Metadata is looked up by name rather than taken from a Row, because nested children here
        // are plain JSON objects with no Row.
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

    /**
     * A child name listed in the metadata is visited only if the input JSON has that property. Its
     * value must be an array of objects, or getAsJsonArray or getAsJsonObject throws. Each element
     * is recursed with its own primary key and the child's supported-object entry.
     */
    protected void iterateOnChildRowsInRequest(JsonObject inputJson, InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata, List<SupportedObjectDto> supportedObjectDtoList) {
        for (SupportedObjectDto childSupportedObjectDto : supportedObjectDtoList) {
            String childObjectName = childSupportedObjectDto.getName();
            if (inputJson.get(childObjectName) != null) {
                JsonArray childJsonArray = inputJson.get(childObjectName).getAsJsonArray();
                Iterator<JsonElement> childJsonIterator = childJsonArray.iterator();
                while (childJsonIterator.hasNext()) {
                    JsonObject childJson = childJsonIterator.next().getAsJsonObject();
                    ObjectMetadata childObjectMetadata = appMetadata.getObjectMetadata(childObjectName);
                    PrimaryKey requestPrimeryKey = PrimaryKey.extractPK(childObjectMetadata.getPrimaryKeys(), childJson);
                    processRequestRowHierarchy(childJson, requestPrimeryKey, childObjectName, inputPayloadMetadata, appMetadata, childSupportedObjectDto);
                }
            }
        }
    }



    protected String getObjectName(Row requestRow) {
        return requestRow.getMetadata().getObjectName();
    }



    /**
     * Builds a Row for a nested child object from its JSON, its primary key and a new RowMetadata.
     * Unlike prepareRowWithMetadata, the _metadata block is read but left in the child JSON.
     */
    protected Row createChildRequestRow(ObjectMetadata objectMetadata, JsonObject inputChildJson, Row parentRequestRow) {
        Row childRequestRow = new Row(inputChildJson);
        PrimaryKey childPrimaryKey = PrimaryKey.extractPK(objectMetadata.getPrimaryKeys(), inputChildJson);
        RowMetadata childRowMetadata = new RowMetadata(objectMetadata, objectMetadata.getName());
        JsonObject metadataObj = inputChildJson.has("_metadata") ? inputChildJson.get("_metadata").getAsJsonObject() : new JsonObject();
        String operationId, action;
        // A child's own action wins; otherwise it inherits the parent's operation id and action.
        // The valueOf call throws IllegalArgumentException unless the text exactly matches an
        // OperationEnum constant, so operationId and action end up equal. For example, "delete"
        // gives "delete" for both.
        if (metadataObj.has("action")) {
            operationId = metadataObj.get("action").getAsString();
            action = OperationEnum.valueOf(operationId).name();
        } else {
            operationId = parentRequestRow.getMetadata().getOperationId();
            action = parentRequestRow.getMetadata().getAction();
        }
        // The row id is copied only when present, so a child without one keeps whatever default
        // RowMetadata has.
        if (metadataObj.has("rowId"))
            childRowMetadata.setRowId(metadataObj.get("rowId"));
        childRowMetadata.setAction(action);
        childRowMetadata.setOperationId(operationId);
        childRowMetadata.setPrimaryKey(childPrimaryKey);
        childRequestRow.setMetadata(childRowMetadata);

        return childRequestRow;
    }

    @Override
    public void process(Row inputRow, final InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
        LOGGER.debug("Entered into process().");
        DataControllerRequest dcr = DataFoundationWSHelper.createDcr(inputPayloadMetadata, inputRow);
        HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
        HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
        // A fresh Context per call carries the row, the servlet objects, this strategy, the parent
        // context and the shared async handler for the later callback.
        final Context context = new Context();
        context.put("inputRow", inputRow);
        context.put("httpServletRequest", httpServletRequest);
        context.put("httpServletResponse", httpServletResponse);
        context.put("abstractOperationStrategy", this);
        context.put("parentContext", parentContext);
        context.put("handler", operationStrategyAsyncHandler);
        try {
            DataFoundationWSHelper.executeRequest(dcr, inputPayloadMetadata.getHttpServletResponse(), context);
        } catch (Exception exception) {
            LOGGER.error("Exception occurred while processing the request ", exception);
            RowUploadHandler handler = (RowUploadHandler) parentContext.getHandler();
            handler.onError(httpServletRequest, httpServletResponse, exception, parentContext);
        }
    }

    /**
     * A response counts as success only when it has no errmsg key and opstatus is 0. When errmsg
     * is absent, opstatus must be present, or get returns null and the call fails. For example,
     * {opstatus:0} succeeds; {opstatus:0,errmsg:"x"} fails with message "x"; {opstatus:8009} fails
     * with "operation failed with opstatus 8009.".
     */
    protected void processResponse(Row inputRow, Context parentContext, HttpServletResponse httpServletResponse, HttpServletRequest httpServletRequest, DataControllerRequest dataControllerRequest,
            DataControllerResponse dataControllerResponse) throws DataAccessException {

        // Device headers are copied to the servlet response before the body is examined, so they
        // are sent on both the success and the failure path.
        ResponseUtils.addResponseHeaders(httpServletRequest, httpServletResponse, dataControllerResponse.getDeviceHeaders());

        // The chunkedresults_json attribute must be present and must parse to a JSON object.
        Object result = dataControllerResponse.getAttribute("chunkedresults_json");
        JsonObject responseJsonObject = new JsonParser().parse(result.toString()).getAsJsonObject();

        RowUploadHandler rowUploadHandler = (RowUploadHandler) parentContext.getHandler();
        if (!responseJsonObject.has("errmsg") && responseJsonObject.get("opstatus").getAsLong() == 0) {
            Row responseRow = prepareResponseRow(inputRow, responseJsonObject);
            rowUploadHandler.onSuccess(httpServletRequest, httpServletResponse, responseRow, parentContext);
        } else {
            RowMetadata metadata = inputRow.getMetadata();
            String errorMessage = "";
            if (!responseJsonObject.has("errmsg")) {
                errorMessage = String.format("operation failed with opstatus %s.", responseJsonObject.get("opstatus"));

            } else {
                // An explicit JSON null errmsg is replaced by fixed text so the metadata never
                // holds a null message.
                errorMessage = !responseJsonObject.get("errmsg").isJsonNull() ? responseJsonObject.get("errmsg").getAsString() : "Error message is null";
            }

            metadata.setErrMsg(errorMessage);
            // Opstatus and httpStatusCode are copied only when the response has them; the error
            // message is always set.
            if (responseJsonObject.has("opstatus")) {
                metadata.setOpstatus(responseJsonObject.get("opstatus").getAsLong());

            }
            if (responseJsonObject.has("httpStatusCode")) {
                metadata.setHttpStatusCode(responseJsonObject.get("httpStatusCode").getAsLong());
            }

            // The failure callback receives the input row, now carrying the error on its metadata,
            // not a response row.
            rowUploadHandler.onFailure(httpServletRequest, httpServletResponse, inputRow, parentContext);
        }

    }

    /**
     * Hook that subclasses can override to reshape the success row before it reaches onSuccess.
     */
    protected Row prepareResponseRow(Row inputRow, JsonObject responseJsonObject) throws DataAccessException {
        return RowUtil.createResponseRow(inputRow, responseJsonObject);
    }

}
