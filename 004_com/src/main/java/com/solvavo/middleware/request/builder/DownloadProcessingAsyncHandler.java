package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.common.util.DeltaContextUtil;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.request.parser.RequestData;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the outcome of one object's download. Every path in onSuccess and onError counts down
 * the latch the strategy waits on, so the next object in the list can start.
 */
public class DownloadProcessingAsyncHandler
    implements AppServicesAsyncHandler<Object>, AppServicesAsyncHandlerChain {

    private static final Logger LOGGER = Logger.getLogger(DownloadProcessingAsyncHandler.class);

    DownloadProcessingAsyncHandler() {
    }

    /*
     * Success handler for the download of a single object. Processes the result and releases the
     * latch so that the next download can proceed.
     */
    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, Object result,
            Context context) {

        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onSuccess");

        // initializing the required fields from the context object
        RequestData requestData = (RequestData) context.get("requestData");
        String currentObj = (String) context.get("currentObj");
        String nextObject = (String) context.get("nextObject");
        // The strategy always stores batchSize as an int. This unboxing cast throws if the key is
        // missing.
        int batchSize = (int) context.get("batchSize");
        ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context
            .get("deltaContextObj");
        GetResponse objectServiceresp = (GetResponse) context.get("objectServiceresp");
        ObjectMetadata objMetadata = requestData.getAppMetadata().getObjectMetadata(currentObj);

        CountDownLatch latch = context.getLatch();

        Context parentContext = context.getParentContext();
        // Read before the try so the catch block can hand any processing failure to the parent
        // handler.
        AppServicesAsyncHandler<Object> requestDownloadHandler = getParentHandler(parentContext);

        try {
            // Writes its flags into objectServiceresp. The strategy reads them after the latch is
            // released to choose whether to download the next object.
            processResults(
                requestData, result, currentObj, nextObject, batchSize, deltaContextObj,
                objectServiceresp, objMetadata
            );
            // down count the latch
            latch.countDown();
        } catch (Exception ex) {
            // A processing failure is reported to the parent. The latch is still counted down so
            // the waiting thread is not held for the full timeout.
            LOGGER.E().errorLog(
                Logger.T, "Exception while processing the response at objectservices level", ex
            );
            requestDownloadHandler.onError(request, response, ex, parentContext);
            // down count the latch
            latch.countDown();
        } finally {
            // stop the span
            Tracer.stopSpan(span);
        }
    }

    /**
     * Marks the current object as failed in the response, notifies the parent handler and releases
     * the latch. Nothing after the first error call is guarded, so the latch is released only if
     * the parent's onError returns normally.
     */
    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception,
            Context context) {

        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "onError");

        // initializing the requires fileds from the context object
        GetResponse objectServiceresp = (GetResponse) context.get("objectServiceresp");
        String currentObj = (String) context.get("currentObj");
        ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context
            .get("deltaContextObj");

        CountDownLatch latch = context.getLatch();

        Context parentContext = context.getParentContext();
        // get the parent handler
        AppServicesAsyncHandler<Object> requestDownloadHandler = getParentHandler(parentContext);

        try {
            // processing this exception and generating the response for current obj as error
            LOGGER.E().errorLog(Logger.T, "Exception while invoking the service", exception);
            // Passing true for the reset flag points the delta context's curobj back at the failed
            // object, so the next request resumes from it.
            processExceptionOnResultOrNextObjectCall(
                objectServiceresp, currentObj, exception, true, deltaContextObj
            );
            // invoking the on error handler of the parent context to return the error and cleanup
            // the execution
            requestDownloadHandler.onError(request, response, exception, parentContext);
            // down count the latch
            latch.countDown();
        } catch (Exception ex) {
            LOGGER.E().errorLog(Logger.T, "Exception while processing the error response", ex);
            requestDownloadHandler.onError(request, response, ex, parentContext);
            // down count the latch
            latch.countDown();
        } finally {
            // stop the span
            Tracer.stopSpan(span);
        }
    }

    /**
     * This method will process the exception and add the response to output response object.
     *
     * @param objectServiceresp
     * @param nextObjectName
     * @param ex
     * @param resetCurentObj
     * @param deltaContextObj
     */
    public void processExceptionOnResultOrNextObjectCall(
            GetResponse objectServiceresp, String nextObjectName, Exception ex, boolean resetCurentObj,
            ResponseDeltaContextDTO deltaContextObj) {
        LOGGER.D().debugLog(Logger.T, " Inside processExceptionOnResultOrNextObjectCall()");

        LOGGER.E().errorLog(Logger.T, "Exception while processing the next get call", ex);
        // A null name means no object can be blamed. The message then goes on the response as a
        // whole rather than into the per-object map.
        if (nextObjectName != null) {
            Object obj = objectServiceresp.getResponseMap().get(nextObjectName);
            JsonObject jsonObj = new JsonObject();
            if (obj != null) {
                // Reuses an existing entry so fields already collected for this object are kept.
                // The cast assumes earlier writers stored a JsonObject.
                jsonObj = (JsonObject) obj;
            }
            jsonObj.addProperty("errmsg", ex.getMessage());
            objectServiceresp.getResponseMap().put(nextObjectName, jsonObj);
            objectServiceresp.setHasMoreChangesAvailable(true);
            // reset the curobj to the current object or not
            if (resetCurentObj && deltaContextObj != null) {
                deltaContextObj.setCurobj(nextObjectName);
            }
        } else {
            // If nextObject is null, add errmsg directly to response
            objectServiceresp.setErrMessage(ex.getMessage());
        }
        // This is set on both branches, so the client is always told more changes are available
        // after an error.
        objectServiceresp.setHasMoreChangesAvailable(true);
    }

    /**
     * Parses one object's raw result, records its record count and delta context, and decides
     * whether the download loop continues. A null result leaves the response untouched.
     */
    public void processResults(
            RequestData requestData, Object result, String currentObj, String nextObject,
            int batchSize, ResponseDeltaContextDTO deltaContextObj,
            GetResponse objectServiceresp, ObjectMetadata objMetadata) {

        LOGGER.D().debugLog(Logger.T, " Inside processResults()");

        // check if we got proper result set
        if (result != null) {
            // setting the get result to the objectServiceresp for further use
            objectServiceresp.setLastInvocationResult(result);
            // Assumes the result is a JSON string. Any other type fails the cast and is reported
            // through the caller's catch.
            JsonObject middlewareResponse = (JsonObject) JsonParser.parseString((String) result);

            boolean hasMoreRecords = false;
            // if the opstatus is not successful we stop downloading further objects
            if (middlewareResponse.get("opstatus").getAsInt() != 0) {
                objectServiceresp.setContinueDownload(false);
            } else {

                // from the response we will be getting the hasMoreRecords and RecordCount
                if (middlewareResponse.has("hasMoreRecords")) {
                    // A JSON null is treated as false rather than throwing from getAsBoolean.
                    hasMoreRecords = (!middlewareResponse.get("hasMoreRecords").isJsonNull())
                        ? middlewareResponse.get("hasMoreRecords").getAsBoolean()
                        : false;
                }
                int totalRecords = 0;
                if (middlewareResponse.has("recordCount")) {
                    totalRecords = middlewareResponse.get("recordCount").getAsInt();
                }
                // if resulset does not contain record Count we will use length of
                // currentobjectdata
                else if (middlewareResponse.has(currentObj) && middlewareResponse.get(currentObj).isJsonArray()) {
                    totalRecords = middlewareResponse.get(currentObj).getAsJsonArray().size();
                }
                // in case none of record count and current object data we can set total record
                // count to 1.
                else {
                    // Counts at least one record so the batch space still shrinks when the count
                    // cannot be found.
                    totalRecords = 1;
                }
                // updating the total records in the objectServiceresp
                objectServiceresp.updateTotalRecords(totalRecords);

                // updating the delta context object based on the result
                new DeltaContextUtil().updateDeltaContextFromResponse(
                    deltaContextObj, requestData, middlewareResponse, objMetadata
                );

                // processing the batchsize and updating objectserviceresp accordingly
                updateResponseBasedOnBatchSize(
                    currentObj, nextObject, batchSize, deltaContextObj, objectServiceresp,
                    hasMoreRecords, totalRecords
                );
            }

            // Error text is copied into the request metrics whether or not opstatus was zero.
            if (middlewareResponse.has("errmsg")) {
                MetricsUtils.addParamToMetricsBean(
                    requestData.getInputPayloadMetadata().getHttpServletRequest(),
                    "errmsg",
                    middlewareResponse.get("errmsg").getAsString()
                );
            }
            // Stored last, so the full middleware response is kept even when opstatus failed.
            objectServiceresp.getResponseMap().put(currentObj, middlewareResponse);
        }
    }

    /**
     * Updating delta context,continue download, hasMoreChangesAvailable flags based on batch size.
     *
     * @param currentObj
     * @param nextObject
     * @param batchSize
     * @param deltaContextObj
     * @param objectServiceresp
     * @param hasMoreRecords
     * @param totalRecords
     */
    public void updateResponseBasedOnBatchSize(
            String currentObj, String nextObject, int batchSize,
            ResponseDeltaContextDTO deltaContextObj, GetResponse objectServiceresp, boolean hasMoreRecords,
            int totalRecords) {

        // -1 means no batch limit. It is only replaced when batchSize is positive.
        int remainingBatchSpace = -1;
        // calculating remainingBatchSpace for the current object
        if (batchSize > 0) {
            // For example, batchSize 100 with 30 records leaves 70, which the strategy passes on
            // as the next object's batch size. The result can be zero or negative.
            remainingBatchSpace = batchSize - totalRecords;
            objectServiceresp.setBatchSize(remainingBatchSpace);
        }

        // condition when batchsize not applicable i.e not provided in header .
        if (batchSize < 0) {
            if (null == nextObject) {
                // setting current obj to null as there is nothing left to download
                deltaContextObj.setCurobj(null);
                // in case where nextobject is null i.e last object is being downloaded or in case
                // of single object then we will not add hasmorerecords flag to the response
                objectServiceresp.setHasMoreChangesAvailable(false);
            } else {
                // The loop only moves on when continueDownload is set. Leaving it false here ends
                // the loop.
                objectServiceresp.setContinueDownload(true);
            }
        } else {
            // in case batch size is present in header and remaining batch space is positive.
            if (remainingBatchSpace > 0 && hasMoreRecords) {
                // The current object still has records, so curobj stays on it and the next request
                // resumes this object rather than moving on.
                deltaContextObj.setCurobj(currentObj);
                objectServiceresp.setHasMoreChangesAvailable(true);
            } else if (remainingBatchSpace > 0 && !hasMoreRecords) {
                if (null == nextObject) {
                    deltaContextObj.setCurobj(null);
                    objectServiceresp.setHasMoreChangesAvailable(false);
                } else {
                    objectServiceresp.setContinueDownload(true);
                }
            }
            // in case batch size is present in header and remaining batchspace is not positive.
            else if (remainingBatchSpace <= 0 && hasMoreRecords) {
                deltaContextObj.setCurobj(currentObj);
                objectServiceresp.setHasMoreChangesAvailable(true);
            } else if (remainingBatchSpace <= 0 && !hasMoreRecords) {
                if (null == nextObject) {
                    deltaContextObj.setCurobj(null);
                    objectServiceresp.setHasMoreChangesAvailable(false);
                } else {
                    // The batch is full but this object is finished, so the next request starts
                    // from nextObject.
                    deltaContextObj.setCurobj(nextObject);
                    objectServiceresp.setHasMoreChangesAvailable(true);
                }
            }
        }
    }

    /**
     * Unchecked cast. The handler stored in the parent context must accept Object results.
     */
    @SuppressWarnings("unchecked")
    @Override
    public AppServicesAsyncHandler<Object> getParentHandler(Context parentContext) {
        return (AppServicesAsyncHandler<Object>) parentContext.getHandler();
    }
}
