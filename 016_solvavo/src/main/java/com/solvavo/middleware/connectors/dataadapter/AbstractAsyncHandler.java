/*
 * Passes an adapter's asynchronous completion back to the caller's own handler. The context given
 * to each callback carries that handler under "asyncHandler" and the caller's context under
 * "parentContext", and both callbacks forward to that handler with that parent context. On success
 * a subclass first post-processes the result, usually through invokeProcessResponse, which hands
 * it to the connector stored in the context, and may add batch paging params. Any exception raised
 * on that path becomes an error callback instead of propagating.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.mapper.exception.MapperException;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.impl.ServiceMetadata;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractAsyncHandler implements AsyncHandler<Result> {

    @Override
    public void onSuccess(Result finalResult, Context context) {
        // Both context entries are required, and these lookups run before the try block, so a bad
        // cast here is not turned into an onError call.
        AsyncHandler<Result> asyncHandler = (AsyncHandler<Result>) context.get("asyncHandler");
        Context parentContext = (Context) context.get("parentContext");
        try {
            finalResult = processResponseAndUpdateBatchParams(finalResult, context);
            // The forward sits inside the try, so an exception thrown by the caller's onSuccess is
            // also reported to the same handler through onError.
            asyncHandler.onSuccess(finalResult, parentContext);
        } catch (ConnectorException e) {
            asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e), parentContext);
        } catch (MapperException e) {
            asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e), parentContext);
        } catch (Exception e) {
            // A blank message falls back to toString(), so a NullPointerException without a
            // message still reports its class name. The error uses the unexpected-exception
            // opstatus with status 500.
            String errorMessage = (StringUtils.isNotBlank(e.getMessage())) ? e.getMessage() : e.toString();
            asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(errorMessage,
                    Opstatus.OBJECT_SERVICES_UNEXPECTED_EXCEPTION.getCode(), 500), parentContext);
        }
    }

    @Override
    public void onError(DataAdapterException exception, Context context) {
        Context parentContext = (Context) context.get("parentContext");
        ((AsyncHandler<Result>) context.get("asyncHandler")).onError(exception, parentContext);
    }

    /**
     * Reads the connector, service metadata, request, response, config and event observer ID from
     * the context by fixed keys. Each entry must have been stored with the matching type, or the
     * cast throws.
     */
    protected Result invokeProcessResponse(Result finalResult, Context context)
            throws ConnectorException, MapperException, Exception {
        finalResult = ((DataAdapterAsyncConnector) context.get("connector"))
                .processResponse((ServiceMetadata) context.get("serviceMetadata"),
                        (DataControllerRequest) context.get("request"),
                        (DataControllerResponse) context.get("response"), context, finalResult,
                        (Map) context.get("config"),
                        (String) context.get("eventObserverID"));
        return finalResult;
    }

    protected void updateResultWithBatchParams(Result finalResult, String batchPointer,
            String hasMoreRecords) {
        // Params are added only when a pointer exists, so a blank pointer leaves the result
        // without nextBatchId or hasMoreRecords.
        if (StringUtils.isNotBlank(batchPointer)) {
            finalResult.addParam(new Param("nextBatchId", batchPointer));
            finalResult.addParam(new Param("hasMoreRecords", hasMoreRecords));
        }
    }

    protected abstract Result processResponseAndUpdateBatchParams(Result finalResult, Context context)
            throws ConnectorException, MapperException, Exception;

}
