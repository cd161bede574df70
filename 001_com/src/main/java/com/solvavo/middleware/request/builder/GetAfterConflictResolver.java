/*
 * Callback for the upload or match step of a conflict flow; unless the row is being deleted, it
 * follows up with a get of the record. On success it wraps the result in a new Row and stores it
 * in the context as responseRow. It then hands the get to the ConflictUploadStrategy, with the
 * shared GetAfterResolverAsyncHandler as the callback. Errors, failures and delete results go
 * straight to the handler given at construction, using the parent context.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.config.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetAfterConflictResolver implements RowUploadHandler {

    /**
     * The row the client sent; its action decides whether a get follows.
     */
    private final Row originalRequestRow;
    private ConflictUploadStrategy uploadStrategy;
    private InputPayloadMetadata inputPayloadMetadata;
    private final RowUploadHandler asyncHandler;
    /**
     * One static instance shared by all resolvers; that handler has no fields and reads everything
     * from the context.
     */
    private final static GetAfterResolverAsyncHandler rowUploadhandler = new GetAfterResolverAsyncHandler();

    public GetAfterConflictResolver(ConflictUploadStrategy uploadStrategy,
            InputPayloadMetadata inputPayloadMetadata, RowUploadHandler asyncHandler, Row requestRow) {
        this.uploadStrategy = uploadStrategy;
        this.inputPayloadMetadata = inputPayloadMetadata;
        this.asyncHandler = asyncHandler;
        this.originalRequestRow = requestRow;
    }

    public RowUploadHandler getAsyncHandler() {
        return this.asyncHandler;
    }

    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, Row result,
            Context context) {
        // A new Row over the result's JSON object, carrying the result's metadata, so
        // GetAfterResolverAsyncHandler can fill in checksum and action on it.
        Row responseRow = new Row(result.getJsonElement().getAsJsonObject());
        responseRow.setMetadata(result.getMetadata());
        Context parentContext = (Context) context.get("parentContext");
        context.put("responseRow", responseRow);
        // Once GetAfterConflictResolver onsuccess for upload/match invoked, if the
        // action is other than delete, then GetAfterResolverAsyncHandler will handle getAfter call
        if (!OperationEnum.delete.name().equalsIgnoreCase(originalRequestRow.getMetadata().getAction())) {

            // The context's handler is switched to the get-after handler before doGet, while
            // parentContext still points at the original caller's context.
            context.put("handler", rowUploadhandler);
            uploadStrategy.doGet(result, inputPayloadMetadata, rowUploadhandler, originalRequestRow, context);
        }
        else {
            // If the operation is DELETE, then partial response from this onsuccess call will be
            // sent back as response to the client
            asyncHandler.onSuccess(request, response, result, parentContext);
        }
    }

    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception,
            Context context) {
        Context parentContext = (Context) context.get("parentContext");
        asyncHandler.onError(request, response, exception, parentContext);

    }

    @Override
    public void onFailure(HttpServletRequest request, HttpServletResponse response, Row result,
            Context context) {
        Context parentContext = (Context) context.get("parentContext");
        // The failure's error message and status are copied onto the original request row kept in
        // the parent context, so the caller sees them on the row it sent.
        Row inputRow = (Row) parentContext.get("requestRow");
        inputRow.getMetadata().setErrMsg(result.getMetadata().getErrMsg());
        inputRow.getMetadata().setOpstatus(result.getMetadata().getOpstatus());
        asyncHandler.onFailure(request, response, result, parentContext);
    }
}
