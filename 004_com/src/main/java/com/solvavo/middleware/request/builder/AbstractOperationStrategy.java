/*
 * Base strategy for handling one row of an uploaded object payload. beforeProcessing walks the row
 * and, recursively, every child array named by the supported-object hierarchy for its action.
 * During that walk it resolves primary and foreign keys into the shared InputPayloadMetadata.
 * process builds a data controller request and a Context holding the row, the servlet objects,
 * this strategy and a shared async handler, then executes it. processResponse turns a controller
 * response into either a success row or error metadata and reports it to the parent context's
 * RowUploadHandler. createChildRequestRow lets subclasses build child rows that fall back to the
 * parent's action.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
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

public abstract class AbstractOperationStrategy implements OperationStrategy {
    private static final Logger LOGGER = Logger.getLogger(AbstractOperationStrategy.class);

    /**
     * A single handler instance is shared by all strategies and is placed into every Context that
     * process builds.
     */
    private static final OperationStrategyAsyncHandler OPERATION_ASYNC_HANDLER =
            new OperationStrategyAsyncHandler();

    @Override
    public void beforeProcessing(Row inputRow, InputPayloadMetadata inputPayloadMetadata,
            ApplicationMetadata appMetadata) {
        // The row's JSON must be an object; otherwise Gson's getAsJsonObject throws.
        JsonObject inputJson = inputRow.getJsonElement().getAsJsonObject();
        String objectName = inputRow.getMetadata().getObjectName();
        String action = inputRow.getMetadata().getAction();
        ObjectMetadata objectMetadata = inputRow.getMetadata().getObjectMetadata();
        PrimaryKey requestPrimeryKey = PrimaryKey.extractPK(objectMetadata.getPrimaryKeys(), inputJson);
        // The child hierarchy depends on the row's action. When no entry exists for that action
        // the result is null, and only the top-level keys are resolved.
        SupportedObjectDto supportedObjectDto =
                appMetadata.getObjectMetadata(objectName).getSupportedObjectHierarchy().get(action);
        // The checksum is updated for the top-level row only; child rows visited below get key
        // resolution but no checksum update.
        RowUtil.updateChecksum(inputPayloadMetadata, inputRow, objectMetadata, requestPrimeryKey);
        processRequestRowHierarchy(inputJson, requestPrimeryKey, objectName, inputPayloadMetadata, appMetadata,
                supportedObjectDto);
    }

    private void processRequestRowHierarchy(JsonObject inputJson, PrimaryKey requestPrimeryKey, String objectName,
            InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata,
            SupportedObjectDto supportedObjectDto) {
        // The metadata is looked up by name from appMetadata, so the same path serves both the
        // top-level row and child rows.
        ObjectMetadata objectMetadata = appMetadata.getObjectMetadata(objectName);
        // Primary keys are resolved before foreign keys, and both for this level, before any of
        // its children are visited.
        RowUtil.fetchAndUpdateInputPrimarykey(inputJson, inputPayloadMetadata, objectMetadata, requestPrimeryKey);
        RowUtil.fetchAndUpdateInputForeignkey(inputJson, inputPayloadMetadata, objectMetadata);
        if (supportedObjectDto != null) {
            List<ActionsDto> actionsDto = supportedObjectDto.getActions();
            // The child object list of every action on this supported object is walked in turn.
            for (ActionsDto actionDto : actionsDto) {
                List<SupportedObjectDto> supportedObjectDtoList = actionDto.getSupportedObjects();
                iterateOnChildRowsInRequest(inputJson, inputPayloadMetadata, appMetadata, supportedObjectDtoList);
            }
        }
    }

    protected void iterateOnChildRowsInRequest(JsonObject inputJson, InputPayloadMetadata inputPayloadMetadata,
            ApplicationMetadata appMetadata, List<SupportedObjectDto> supportedObjectDtoList) {
        for (SupportedObjectDto childSupportedObjectDto : supportedObjectDtoList) {
            String childObjectName = childSupportedObjectDto.getName();
            // A child type with no key in the JSON is skipped. When the key is present, its value
            // must be an array of objects, or Gson throws.
            if (inputJson.get(childObjectName) != null) {
                JsonArray childJsonArray = inputJson.get(childObjectName).getAsJsonArray();
                Iterator<JsonElement> childJsonIterator = childJsonArray.iterator();
                while (childJsonIterator.hasNext()) {
                    JsonObject childJson = childJsonIterator.next().getAsJsonObject();
                    ObjectMetadata childObjectMetadata = appMetadata.getObjectMetadata(childObjectName);
                    PrimaryKey requestPrimeryKey =
                            PrimaryKey.extractPK(childObjectMetadata.getPrimaryKeys(), childJson);
                    // Recursion passes the child's own SupportedObjectDto, so depth follows the
                    // metadata hierarchy. For example, an "Items" array of two objects causes two
                    // calls, each of which may descend further.
                    processRequestRowHierarchy(childJson, requestPrimeryKey, childObjectName, inputPayloadMetadata,
                            appMetadata, childSupportedObjectDto);
                }
            }
        }

    }

    protected String getObjectName(Row requestRow) {
        return requestRow.getMetadata().getObjectName();
    }

    protected Row createChildRequestRow(ObjectMetadata objectMetadata, JsonObject inputChildJson,
            Row parentRequestRow) {
        Row childRequestRow = new Row(inputChildJson);
        PrimaryKey childPrimaryKey = PrimaryKey.extractPK(objectMetadata.getPrimaryKeys(), inputChildJson);
        RowMetadata childRowMetadata = new RowMetadata(objectMetadata, objectMetadata.getName());
        // When there is no "_metadata" object, an empty one stands in, so both lookups below
        // simply fail their has checks.
        JsonObject metadataObj = inputChildJson.has("_metadata")
                ? inputChildJson.get("_metadata").getAsJsonObject()
                : new JsonObject();
        String operationId;
        String action;
        // A child row without its own action inherits the parent's operation
        if (metadataObj.has("action")) {
            operationId = metadataObj.get("action").getAsString();
            // valueOf accepts only exact constant names, so action ends up equal to operationId.
            // An unknown value throws IllegalArgumentException.
            action = OperationEnum.valueOf(operationId).name();
        } else {
            operationId = parentRequestRow.getMetadata().getOperationId();
            action = parentRequestRow.getMetadata().getAction();
        }
        // The rowId is copied as the raw JSON element, and only when it is present.
        if (metadataObj.has("rowId")) {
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
        LOGGER.D().debugLog(Logger.T, "Entered into process().");
        DataControllerRequest dcr = DataFoundationWSHelper.createDcr(inputPayloadMetadata, inputRow);
        HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
        HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
        // Consumers read these objects back by these string keys. The "handler" entry is the
        // shared async handler, while the parent context keeps its own handler.
        Context context = new Context();
        context.put("inputRow", inputRow);
        context.put("httpServletRequest", httpServletRequest);
        context.put("httpServletResponse", httpServletResponse);
        context.put("abstractOperationStrategy", this);
        context.put("parentContext", parentContext);
        context.put("handler", OPERATION_ASYNC_HANDLER);
        try {
            // Any exception from execution is caught below and reported through the parent's
            // handler rather than rethrown.
            DataFoundationWSHelper.executeRequest(dcr, inputPayloadMetadata.getHttpServletResponse(), context);
        } catch (Exception exception) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while processing the request ", exception);
            // This cast requires the parent context's handler to be a RowUploadHandler.
            RowUploadHandler handler = (RowUploadHandler) parentContext.getHandler();
            handler.onError(httpServletRequest, httpServletResponse, exception, parentContext);
        }
    }

    protected void processResponse(Row inputRow, Context parentContext, HttpServletResponse httpServletResponse,
            HttpServletRequest httpServletRequest, DataControllerRequest dataControllerRequest,
            DataControllerResponse dataControllerResponse) throws DataAccessException {
        // Device headers are copied before the outcome is decided, so they are set on both the
        // success and the failure path.
        ResponseUtils.addResponseHeaders(httpServletRequest, httpServletResponse,
                dataControllerResponse.getDeviceHeaders());
        Object result = dataControllerResponse.getAttribute("chunkedresults_json");
        // The chunked result is turned into a string and re-parsed, so it must form a JSON object.
        JsonObject responseJsonObject = JsonParser.parseString(result.toString()).getAsJsonObject();
        RowUploadHandler rowUploadHandler = (RowUploadHandler) parentContext.getHandler();
        // Success requires both no errmsg key and an opstatus of 0. For example,
        // {"opstatus":0,"errmsg":null} fails, with the message "Error message is null".
        if (!responseJsonObject.has("errmsg") && responseJsonObject.get("opstatus").getAsLong() == 0) {
            Row responseRow = prepareResponseRow(inputRow, responseJsonObject);
            rowUploadHandler.onSuccess(httpServletRequest, httpServletResponse, responseRow, parentContext);
        } else {
            RowMetadata metadata = inputRow.getMetadata();
            String errorMessage = "";
            if (!responseJsonObject.has("errmsg")) {
                // The JSON element is formatted as written; an opstatus of 8009 gives "operation
                // failed with opstatus 8009.".
                errorMessage =
                        String.format("operation failed with opstatus %s.", responseJsonObject.get("opstatus"));
            } else {
                errorMessage = !responseJsonObject.get("errmsg").isJsonNull()
                        ? responseJsonObject.get("errmsg").getAsString()
                        : "Error message is null";
            }
            metadata.setErrMsg(errorMessage);
            // The opstatus and HTTP status code are copied onto the row metadata only when the
            // response includes them.
            if (responseJsonObject.has("opstatus")) {
                metadata.setOpstatus(responseJsonObject.get("opstatus").getAsLong());
            }
            if (responseJsonObject.has("httpStatusCode")) {
                metadata.setHttpStatusCode(responseJsonObject.get("httpStatusCode").getAsLong());
            }

            // The failure callback receives the input row itself, which now carries the error
            // details in its metadata.
            rowUploadHandler.onFailure(httpServletRequest, httpServletResponse, inputRow, parentContext);
        }
    }

    /**
     * This is an overridable hook; by default RowUtil builds the response row from the input row
     * and the parsed result.
     */
    protected Row prepareResponseRow(Row inputRow, JsonObject responseJsonObject) throws DataAccessException {
        return RowUtil.createResponseRow(inputRow, responseJsonObject);
    }
}
