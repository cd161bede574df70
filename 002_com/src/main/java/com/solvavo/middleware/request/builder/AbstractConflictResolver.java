/*
 * Base conflict resolver in which four of the five resolve callbacks do nothing unless a subclass
 * overrides them. Only the client-delete versus server-delete case has behavior here. It builds a
 * synthetic delete response row from primary key values and passes it to the async
 * RowUploadHandler of the GetAfterConflictResolver stored as the context's handler. Any failure in
 * that path is routed to the resolver's onError with the parent context.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.objservices.runtime.ConflictResolver;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractConflictResolver implements ConflictResolver {
    private static final Logger LOGGER = LogManager.getLogger(AbstractConflictResolver.class);

    /**
     * Builds a success row holding only the primary key fields, plus a _metadata block with action
     * delete. Key names come from the request row's primary key, and values come from the JSON of
     * responseRow. For example, with primary key fields id and region and response JSON
     * {id:5,name:"x"}, the result is {id:5,_metadata:{action:"delete"}}. Key names absent from the
     * response JSON are skipped.
     */
    protected Row resultRowOnDelete(Row requestRow, Row responseRow) throws DataAccessException {
        LOGGER.debug("Entered into resultRowOnDelete().");
        JsonObject deleteJson = new JsonObject();
        JsonObject keyJson = responseRow.getJsonElement().getAsJsonObject();
        Set<String> primaryKeysList = requestRow.getMetadata().getPrimaryKey().getPkValues().keySet();

        for (String key : primaryKeysList) {
            if (keyJson.has(key)) {
                deleteJson.add(key, keyJson.get(key));
            }
        }
        JsonObject metadataObject = new JsonObject();
        metadataObject.addProperty("action", OperationEnum.delete.toString());
        deleteJson.add("_metadata", metadataObject);
        Row deleteResponseRow = RowUtil.createResponseRow(requestRow, deleteJson);
        // Opstatus 0 marks the synthetic row as a success, matching the success test in
        // AbstractOperationStrategy.processResponse.
        deleteResponseRow.getMetadata().setOpstatus(0L);
        return deleteResponseRow;
    }

    /**
     * No-op here; a subclass must override it to handle the create conflict.
     */
    @Override
    public void resolveClientCreateServerExists(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {

    }

    @Override
    public void resolveClientUpdateServerUpdate(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {

    }

    @Override
    public void resolveClientUpdateServerDelete(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {

    }

    @Override
    public void resolveClientDeleteServerUpdate(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {

    }

    @Override
    public void resolveClientDeleteServerDelete(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
        LOGGER.debug("Entered into resolveClientDeleteServerNotExists().");
        HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
        HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();

        // The context's handler must be a GetAfterConflictResolver. This cast sits outside the
        // try, so a wrong type throws ClassCastException instead of reaching onError.
        GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
        Context parentContext = context.getParentContext();

        try {
            // When the server record is soft-deleted, key values are taken from the server's
            // response row; otherwise they come from the request row itself.
            if (isSoftDeleted) {
                getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, resultRowOnDelete(requestRow, responseRow), parentContext);
            } else {
                getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, resultRowOnDelete(requestRow, requestRow), parentContext);
            }
        } catch (Exception ex) {
            // Any exception, whether from building the delete row or thrown by onSuccess, is
            // reported here with the parent context.
            rowUploadHandler.onError(httpServletRequest, httpServletResponse, ex, parentContext);
        }
    }

    /**
     * Public so subclasses and tests can reach the async handler wrapped by the resolver.
     */
    public RowUploadHandler getAsyncHandler(GetAfterConflictResolver handler) {
        return handler.getAsyncHandler();
    }
}
