/*
 * Handles the callback for one object's download call and folds its outcome into the shared
 * GetResponse that DownloadProcessingStrategy builds across all objects. Each callback reads its
 * inputs from the Context that executeDownload filled, so the keys read here must match the ones
 * put there. processResults parses the JSON text and counts the records that arrived. It then
 * updates the delta context and decides whether to stop, flag more changes, or ask the strategy
 * loop to continue with the next object. Both callbacks count down the latch that executeDownload
 * waits on, and errors are passed up to the handler stored under "handler" in the parent context.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.appservices.common.util.DeltaContextUtil;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DownloadProcessingAsyncHandler implements AppServicesAsyncHandler<Object>, AppServicesAsyncHandlerChain {
    private final static Logger LOGGER = Logger.getLogger(DownloadProcessingAsyncHandler.class);

    /**
     * Package-private; DownloadProcessingStrategy holds one shared static instance, which works
     * because this class keeps no per-request fields and all state arrives in the Context.
     */
    DownloadProcessingAsyncHandler() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, Object result,
        Context context) {
        RequestData requestData = (RequestData) context.get("requestData");
        String currentObj = (String) context.get("currentObj");
        String nextObject = (String) context.get("nextObject");
        // executeDownload stored an int under this key, which was auto-boxed, so the cast to
        // Integer unboxes it back.
        int batchSize = ((Integer) context.get("batchSize"));
        ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context.get("deltaContextObj");
        GetResponse objectServiceresp = (GetResponse) context.get("objectServiceresp");
        // Resolved from the current object's name; only the delta context update in processResults
        // uses it.
        ObjectMetadata objMetadata = requestData.getAppMetadata().getObjectMetadata(currentObj);

        CountDownLatch latch = (CountDownLatch) context.get("latch");

        Context parentContext = (Context) context.get("parentContext");
        // The parent context is the strategy-level context, whose "handler" entry is the
        // DownloadAsyncHandler that finishes the whole request.
        AppServicesAsyncHandler<Object> requestDownloadHandler = getParentHandler(parentContext);
        try {
            processResults(requestData, result, currentObj, nextObject, batchSize, deltaContextObj,
                objectServiceresp, objMetadata);
            // Releases executeDownload, which blocks on this latch before the strategy loop reads
            // the continue-download flag.
            latch.countDown();
        }
        catch (Exception ex) {
            LOGGER.error("Exception while processing the response at objectservices level", ex);
            // A failure while merging results goes to the request-level handler, and the latch is
            // still counted down so the waiting thread is released rather than held until its
            // five-minute timeout.
            requestDownloadHandler.onError(request, response, ex, parentContext);
            latch.countDown();
        }

    }

    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception,
        Context context) {
        GetResponse objectServiceresp = (GetResponse) context.get("objectServiceresp");
        String currentObj = (String) context.get("currentObj");
        ResponseDeltaContextDTO deltaContextObj = (ResponseDeltaContextDTO) context.get("deltaContextObj");
        CountDownLatch latch = (CountDownLatch) context.get("latch");
        Context parentContext = (Context) context.get("parentContext");
        AppServicesAsyncHandler<Object> requestDownloadHandler = getParentHandler(parentContext);
        try {
            // If there is an exception on calling the Query api itself
            LOGGER.error("Exception while invoking the service", exception);
            // Passing true moves the delta context's current object to this object, so the next
            // request resumes from it.
            processExceptionOnResultOrNextObjectCall(objectServiceresp, currentObj, exception, true,
                deltaContextObj);
            requestDownloadHandler.onError(request, response, exception, parentContext);
            // Counted down after the error is forwarded, so executeDownload is released on this
            // path too.
            latch.countDown();
        }
        catch (Exception ex) {
            LOGGER.error("Exception while processing the error response", ex);
            requestDownloadHandler.onError(request, response, ex, parentContext);
            latch.countDown();
        }
    }

    /**
     * Records the exception message in the response (for the given object if one is named,
     * otherwise as the overall error message) and marks that more changes are available.
     * 
     * @param objectServiceresp
     * @param nextObjectName
     * @param ex
     * @param resetCurentObj (true, if call is from result processing and false for nextobject)
     * @param deltaContextObj
     */
    public void processExceptionOnResultOrNextObjectCall(GetResponse objectServiceresp, String nextObjectName,
        Exception ex, boolean resetCurentObj, ResponseDeltaContextDTO deltaContextObj) {
        Object obj;
        LOGGER.debug(" Inside processExceptionOnResultOrNextObjectCall()");
        LOGGER.error("Exception while processing the next get call", ex);
        if (nextObjectName != null) {
            // An entry already stored for this object is kept and gains the errmsg property;
            // otherwise a new empty JsonObject is used. The cast expects a JsonObject, which is
            // what processResults stores.
            obj = objectServiceresp.getResponseMap().get(nextObjectName);
            JsonObject jsonObj = new JsonObject();

            if (obj != null) {
                jsonObj = (JsonObject) obj;
            }

            jsonObj.addProperty("errmsg", ex.getMessage());
            objectServiceresp.getResponseMap().put(nextObjectName, jsonObj);
            objectServiceresp.setHasMoreChangesAvailable(true);
            if (resetCurentObj && deltaContextObj != null) {
                deltaContextObj.setCurobj(nextObjectName);
            }
        }
        else {
            // With no object name, the message goes on the response as a whole.
            objectServiceresp.setErrMessage(ex.getMessage());
        }
        objectServiceresp.setHasMoreChangesAvailable(true);

    }

    /**
     * Merges one object's JSON result into objectServiceresp and decides what happens next; a null
     * result changes nothing. Example: batchSize 100 and recordCount 40 give remaining space 60.
     * With hasMoreRecords false and a next object, continueDownload is set, and the strategy then
     * requests the next object with batch size 60.
     */
    @SuppressWarnings("unchecked")
    public void processResults(RequestData requestData, Object result, String currentObj, String nextObject,
        int batchSize, ResponseDeltaContextDTO deltaContextObj, GetResponse objectServiceresp,
        ObjectMetadata objMetadata) {
        JsonObject middlewareResponse;
        int remainingBatchSpace;
        LOGGER.debug(" Inside processResults()");
        if (result != null) {
            objectServiceresp.setLastInvocationResult(result);
            // result must be the text of a JSON object; any other JSON value fails the cast to
            // JsonObject.
            middlewareResponse = (JsonObject) (new JsonParser()).parse((String) result);
            boolean hasMoreRecords = false;
            // The response counts as a result only when it has a member named after the current
            // object; otherwise it is stored below as an error.
            if (middlewareResponse.has(currentObj)) {
                if (middlewareResponse.has("hasMoreRecords")) {
                    // A JSON null hasMoreRecords is read as false.
                    hasMoreRecords = middlewareResponse.get("hasMoreRecords").isJsonNull() ? false
                        : middlewareResponse.get("hasMoreRecords").getAsBoolean();
                }
                int totalRecords = 0;
                // recordCount, when present, wins over counting. Otherwise an array counts its
                // elements, and any other value, such as a single object, counts as one record.
                if (middlewareResponse.has("recordCount")) {
                    totalRecords = middlewareResponse.get("recordCount").getAsInt();
                }
                else {
                    if (middlewareResponse.get(currentObj).isJsonArray()) {
                        totalRecords = middlewareResponse.get(currentObj).getAsJsonArray().size();
                    }
                    else {
                        totalRecords = 1;
                    }
                }

                // The whole response, not only the object's member, is stored, replacing any
                // earlier entry for this object.
                objectServiceresp.getResponseMap().put(currentObj, middlewareResponse.getAsJsonObject());

                // -1 marks no batch limit. With batchSize 0 it stays -1 and no batch size is
                // published, so the branches below treat it as a full batch.
                remainingBatchSpace = -1;
                if (batchSize > 0) {
                    remainingBatchSpace = batchSize - totalRecords;
                    // Published so the strategy can pass the remaining space on as the next
                    // object's batch size.
                    objectServiceresp.setBatchSize(remainingBatchSpace);
                }
                // Runs before the branches below, so any curobj they set is the last value this
                // method writes.
                new DeltaContextUtil().updateDeltaContextFromResponse(deltaContextObj, requestData,
                    middlewareResponse, objMetadata);

                // batchsize is not requested
                if (batchSize < 0) {

                    // If there is no further objects to be processed
                    if (null == nextObject) {
                        // Last object and nothing pending: clearing curobj and reporting no more
                        // changes ends the sync.
                        deltaContextObj.setCurobj(null);
                        objectServiceresp.setHasMoreChangesAvailable(false);
                    }
                    // Because, the delta context from the this processresults chain
                    // may not contain
                    // the valid deltacontext in case of download is called for
                    // multiple objects
                    // So, continue download without setting the delta context for next
                    // object
                    else {
                        // call continue download flow
                        objectServiceresp.setContinueDownload(true);
                    }
                }
                // batchsize is requested
                else {
                    // When remaining batch space is > 0 and hasmorerecords is true
                    if (remainingBatchSpace > 0 && hasMoreRecords) {
                        // Space left but the server has more records: stay on this object so the
                        // next request resumes it.
                        deltaContextObj.setCurobj(currentObj);
                        objectServiceresp.setHasMoreChangesAvailable(true);
                    }
                    // When remaining batch space is > 0 and hasmorerecords is false
                    else if (remainingBatchSpace > 0 && !hasMoreRecords) {
                        // And there is no more object to be processed
                        if (null == nextObject) {
                            deltaContextObj.setCurobj(null);
                            objectServiceresp.setHasMoreChangesAvailable(false);
                        }
                        // Call continuedownload
                        else {
                            // call continue download flow
                            objectServiceresp.setContinueDownload(true);
                        }
                    }
                    // When remaining Batch space is not greater than 0 and
                    // hasmorerecords is true
                    else if (remainingBatchSpace <= 0 && hasMoreRecords) {
                        // Batch full and more records waiting: resume this object on the next
                        // request. Example: batchSize 50 and recordCount 50 give remaining space
                        // 0.
                        deltaContextObj.setCurobj(currentObj);
                        objectServiceresp.setHasMoreChangesAvailable(true);
                    }
                    // When remaining Batch space is not greater than 0 and
                    // hasmorerecords is false
                    else if (remainingBatchSpace <= 0 && !hasMoreRecords) {
                        // And there is no more object to be processed, Stop the
                        // processing
                        if (null == nextObject) {
                            deltaContextObj.setCurobj(null);
                            objectServiceresp.setHasMoreChangesAvailable(false);
                        }
                        // Set the next object to the next available object
                        else {
                            // Batch full but this object is done: the next request starts at
                            // nextObject. continueDownload is not set, so the strategy loop stops
                            // here instead of fetching it now.
                            deltaContextObj.setCurobj(nextObject);
                            objectServiceresp.setHasMoreChangesAvailable(true);

                        }

                    }
                }
            }
            else {
                String errorMessage;
                if (!middlewareResponse.has("errmsg")) {
                    // A response without the object's member gets a default error message, unless
                    // the server already sent errmsg.
                    errorMessage = "no_object_found_in_response";
                    middlewareResponse.addProperty("errmsg", errorMessage);
                }
                objectServiceresp.getResponseMap().put(currentObj, middlewareResponse);
            }
        }
    }


    @Override
    public AppServicesAsyncHandler<Object> getParentHandler(Context parentContext) {
        // Returns whatever is stored under "handler" in the given context; for the strategy-level
        // context, that is the DownloadAsyncHandler.
        return ((AppServicesAsyncHandler<Object>) parentContext.get("handler"));
    }

}
