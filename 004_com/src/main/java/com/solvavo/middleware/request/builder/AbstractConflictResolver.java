/*
 * Supplies a base conflict resolver whose only behaviour covers a row that the client deleted and
 * the server also deleted. It builds a delete response holding just the primary key fields and
 * marks it successful. It then passes that response to the asynchronous row upload handler reached
 * through the handler stored in the context, and any exception goes to that handler's error
 * callback instead. The other resolution callbacks are empty here.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.objservices.runtime.ConflictResolver;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractConflictResolver implements ConflictResolver {
    private static final Logger LOGGER = Logger.getLogger(AbstractConflictResolver.class);

    /**
     * Takes the primary key names from the request row and copies each one's value from
     * responseRow; names that responseRow lacks are left out. For example, with keys id and region
     * and a responseRow holding only id=7, the result is {id:7, _metadata:{action: the delete
     * operation}} with opstatus 0.
     */
    protected Row resultRowOnDelete(Row requestRow, Row responseRow) throws DataAccessException {
        LOGGER.D()
            .debugLog(Logger.T, "Entered into resultRowOnDelete().");
        JsonObject deleteJson = new JsonObject();
        JsonObject keyJson = responseRow.getJsonElement()
            .getAsJsonObject();
        Set<String> primaryKeysList = requestRow.getMetadata()
            .getPrimaryKey()
            .getPkValues()
            .keySet();
        for (String key : primaryKeysList) {
            if (keyJson.has(key)) {
                deleteJson.add(key, keyJson.get(key));
            }
        }

        JsonObject metadataObject = new JsonObject();
        metadataObject.addProperty("action", OperationEnum.delete.toString());
        deleteJson.add("_metadata", metadataObject);

        Row deleteResponseRow = RowUtil.createResponseRow(requestRow, deleteJson);
        deleteResponseRow.getMetadata()
            .setOpstatus(0L);
        return deleteResponseRow;
    }

    @Override
    public void resolveClientCreateServerExists(Row requestRow, Row responseRow,
            InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {

    }

    @Override
    public void resolveClientUpdateServerUpdate(Row requestRow, Row responseRow,
            InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {

    }

    @Override
    public void resolveClientUpdateServerDelete(Row requestRow, Row responseRow,
            InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {

    }

    @Override
    public void resolveClientDeleteServerUpdate(Row requestRow, Row responseRow,
            InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {

    }

    @Override
    public void resolveClientDeleteServerDelete(Row requestRow, Row responseRow,
            InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
        LOGGER.D()
            .debugLog(Logger.T, "Entered into resolveClientDeleteServerNotExists().");
        HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
        HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
        // The context's handler must be a GetAfterConflictResolver. Any other type fails this cast
        // before the try block, so it never reaches onError.
        GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
        Context parentContext = context.getParentContext();

        try {
            // For a soft-deleted record the key values come from the server's response row;
            // otherwise the request row supplies its own key values.
            if (isSoftDeleted) {
                getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse,
                    resultRowOnDelete(requestRow, responseRow), parentContext);
            } else {
                getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse,
                    resultRowOnDelete(requestRow, requestRow), parentContext);
            }
        } catch (Exception ex) {
            rowUploadHandler.onError(httpServletRequest, httpServletResponse, ex, parentContext);
        }
    }

    public RowUploadHandler getAsyncHandler(GetAfterConflictResolver rowUploadHandler) {
        return rowUploadHandler.getAsyncHandler();
    }

}
