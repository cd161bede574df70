/*
 * Handles the outcome of uploading one row and, unless the original row was a delete, chains a
 * follow-up get so the caller receives refreshed data. On success it builds a response row from
 * the upload result and stores it in the context under "responseRow". It then switches the context
 * handler to a shared GetAfterResolverAsyncHandler and asks the upload strategy to run the get.
 * Errors and failures go straight to the wrapped handler with the parent context.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetAfterConflictResolver implements RowUploadHandler {

    private final Row originalRequestRow;
    private final ConflictUploadStrategy uploadStrategy;
    private final InputPayloadMetadata inputPayloadMetadata;
    private final RowUploadHandler asyncHandler;

    /**
     * Shared by all instances; it has no fields, so per-call data travels only through the
     * Context.
     */
    private static final GetAfterResolverAsyncHandler ROW_UPLOAD_HANDLER = new GetAfterResolverAsyncHandler();

    public GetAfterConflictResolver(ConflictUploadStrategy uploadStrategy,
            InputPayloadMetadata inputPayloadMetadata, RowUploadHandler asyncHandler, Row requestRow) {
        this.uploadStrategy = uploadStrategy;
        this.inputPayloadMetadata = inputPayloadMetadata;
        this.asyncHandler = asyncHandler;
        this.originalRequestRow = requestRow;
    }

    public RowUploadHandler getAsyncHandler() {
        return asyncHandler;
    }

    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, Row result,
            Context context) {

        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onSuccess");

        // Builds a separate row from the result's JSON and metadata; getAsJsonObject throws if the
        // result JSON is not an object.
        Row responseRow = new Row(result.getJsonElement().getAsJsonObject());
        responseRow.setMetadata(result.getMetadata());
        Context parentContext = context.getParentContext();
        // Stored before the branch; GetAfterResolverAsyncHandler reads this key when the get
        // completes.
        context.put("responseRow", responseRow);
        // The action comes from the original request row, not the result; a delete, in any letter
        // case, skips the get and reports the upload result directly.
        if (!OperationEnum.delete.name().equalsIgnoreCase(originalRequestRow.getMetadata().getAction())) {
            context.put("handler", ROW_UPLOAD_HANDLER);
            uploadStrategy.doGet(
                result, inputPayloadMetadata, ROW_UPLOAD_HANDLER, originalRequestRow,
                context
            );
        } else {
            asyncHandler.onSuccess(request, response, result, parentContext);
        }
        Tracer.stopSpan(span);
    }

    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception,
            Context context) {

        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onError");

        Context parentContext = context.getParentContext();
        asyncHandler.onError(request, response, exception, parentContext);
        Tracer.stopSpan(span);
    }

    @Override
    public void onFailure(HttpServletRequest request, HttpServletResponse response, Row result,
            Context context) {

        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onFailure");

        Context parentContext = context.getParentContext();
        Row inputRow = (Row) parentContext.get("requestRow");
        // Copies the error message and opstatus onto the row held under "requestRow" in the parent
        // context before forwarding, so that row carries the failure details.
        inputRow.getMetadata().setErrMsg(result.getMetadata().getErrMsg());
        inputRow.getMetadata().setOpstatus(result.getMetadata().getOpstatus());
        asyncHandler.onFailure(request, response, result, parentContext);
        Tracer.stopSpan(span);
    }
}
