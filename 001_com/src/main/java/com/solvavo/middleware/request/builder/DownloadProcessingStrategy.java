/*
 * Downloads a list of objects one after another for a single request, blocking the calling thread
 * until each object's asynchronous result arrives. process walks the downloadable object list,
 * resolves each object's get service id and calls executeDownload. executeDownload rebuilds the
 * request parameters from the untouched originals, applies delta context and batch size, then
 * passes a per-object Context holding a CountDownLatch to DataFoundationWSHelper.executeDownload
 * and waits on that latch. One shared GetResponse carries state between iterations: its
 * continue-download flag decides whether the next object is fetched, and its batch size feeds the
 * next call.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.appservices.common.util.DeltaContextUtil;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DownloadProcessingStrategy implements RequestProcessingStrategy {

    private static final Logger LOGGER = Logger.getLogger(DownloadProcessingStrategy.class);
    /**
     * Static, so both handlers are shared by every request and thread; requestDownloadHandler goes
     * into each per-object context, while downloadRequestHandler sits in the outer context and
     * receives the final onSuccess.
     */
    private final static DownloadProcessingAsyncHandler requestDownloadHandler = new DownloadProcessingAsyncHandler();
    private final static DownloadAsyncHandler downloadRequestHandler = new DownloadAsyncHandler();

    @Override
    public void process(InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
        LOGGER.debug(" Inside process()");
        try {
            int batchSize;
            String serviceid;
            String nextObjectTobeDownloaded;
            int i;
            String objectToBeDownloaded;
            GetResponse objectServiceresp;
            RequestData requestData = inputPayloadMetadata.getRequestData();
            // The request's parameters are copied once here so that every object starts from the
            // same originals, even though executeDownload replaces the query map on requestData
            // each time.
            Map<String, String[]> originalURLParams = new HashMap<String, String[]>();
            if (inputPayloadMetadata.getHttpServletRequest().getParameterMap() != null)
                originalURLParams.putAll(inputPayloadMetadata.getHttpServletRequest().getParameterMap());
            Map<String, String> originalQueryParams = new HashMap<String, String>();
            originalQueryParams.putAll(requestData.getQueryParamMap());
            ResponseDeltaContextDTO deltaContextObj = new DeltaContextUtil()
                    .getDeltaContextObjectFromRequest(requestData);
            // A value of -1 means no batch size; executeDownload adds $batchsize only when the
            // value is positive. A non-numeric $batchsize makes parseInt throw, which lands in the
            // catch below and reports through the parent handler.
            batchSize = -1;
            if (requestData.getQueryParamMap().get("$batchsize") != null) {
                batchSize = Integer.parseInt(requestData.getQueryParamMap().get("$batchsize").toString());
            }

            objectServiceresp = new GetResponse();
            // Outer context shared by all iterations; its handler entry is the handler that later
            // gets onSuccess.
            Context context = new Context();
            context.put("parentContext", parentContext);
            context.put("requestData", requestData);
            context.put("deltaContextObj", deltaContextObj);
            context.put("ObjectServiceresp", objectServiceresp);
            context.put("handler", downloadRequestHandler);
            for (i = 0; i < inputPayloadMetadata.getDownloadbleObjectList().size(); i++) {
                objectToBeDownloaded = inputPayloadMetadata.getDownloadbleObjectList().get(i);
                nextObjectTobeDownloaded = null;
                // The next object is null only for the last entry, e.g. for the list [A, B] it is
                // B when i is 0 and null when i is 1.
                if ((i + 1) != inputPayloadMetadata.getDownloadbleObjectList().size()) {
                    nextObjectTobeDownloaded = inputPayloadMetadata.getDownloadbleObjectList().get(i + 1);
                }
                // Throws AppRegistryException when the object has no usable get mapping, which
                // ends the whole loop and goes to the catch below.
                serviceid = getServiceID(requestData.getAppMetadata(), objectToBeDownloaded,
                        OperationEnum.get.name());
                requestData.setServiceId(serviceid);
                executeDownload(objectToBeDownloaded, nextObjectTobeDownloaded, batchSize, inputPayloadMetadata,
                        context, deltaContextObj, objectServiceresp, originalQueryParams,
                        originalURLParams);

                // If the response of get call needs to be added to response body and continue the
                // download
                // Because, the delta context from the this processresults chain may not contain
                // the valid deltacontext in case of download is called for multiple objects
                // So, continue download without setting the delta context for next object
                if (objectServiceresp.isContinueDownload()) {
                    // The batch size for the next object comes from the shared response, and the
                    // flag is cleared so the next object must set it again for the loop to go on.
                    batchSize = objectServiceresp.getBatchSize();
                    objectServiceresp.setContinueDownload(false);
                }
                else {
                    // Stops any remaining objects; onSuccess below still runs with whatever the
                    // last invocation produced.
                    break;
                }

            }
            downloadRequestHandler.onSuccess(inputPayloadMetadata.getHttpServletRequest(),
                    inputPayloadMetadata.getHttpServletResponse(), objectServiceresp.getLastInvocationResult(),
                    context);
        }
        catch (Exception ex) {
            LOGGER.error("Exception while processing the get Request", ex);
            ((AppServicesAsyncHandler) parentContext.get("handler")).onError(inputPayloadMetadata.getHttpServletRequest(),
                    inputPayloadMetadata.getHttpServletResponse(), ex, parentContext);
        }
    }

    /**
     * Internal implementation of download for a single object
     * 
     * @param currentObj current object to be downloaded
     * @param nextObject Next object to be downloaded
     * @param batchSize batchsize of this download
     * @param inputPayloadMetadata
     * @param parentContext
     * @param deltaContextObj
     * @param objectServiceresp
     * @param originalQueryParams
     * @param originalURLParams
     */
    public void executeDownload(String currentObj, String nextObject, int batchSize,
            InputPayloadMetadata inputPayloadMetadata, Context parentContext,
            ResponseDeltaContextDTO deltaContextObj, GetResponse objectServiceresp,
            Map<String, String> originalQueryParams, Map<String, String[]> originalURLParams) {
        LOGGER.debug(" Inside executeDownload()");
        try {
            RequestData requestData = inputPayloadMetadata.getRequestData();
            ObjectMetadata objMetadata = requestData.getAppMetadata().getObjectMetadata(currentObj);
            Map<String, String[]> urlParams = new HashMap<String, String[]>();
            urlParams.putAll(originalURLParams);
            Map<String, String> queryParamsMap = new HashMap<String, String>();
            queryParamsMap.putAll(originalQueryParams);
            // Installing a fresh copy of the query map means changes made while handling one
            // object, for example by delta processing, do not carry over to the next object.
            requestData.setQueryParamMap(queryParamsMap);
            // With no delta context in the request, no delta processing is done and only the
            // original parameters and batch size are sent.
            if (deltaContextObj != null) {
                deltaContextObj.setCurobj(currentObj);
                new DeltaContextUtil().processDeltaContext(requestData, deltaContextObj, objMetadata,
                        urlParams);
            }
            // A positive batch size overwrites any $batchsize already in the copied URL
            // parameters; zero or -1 leaves the request's own value, if any, untouched.
            if (batchSize > 0) {
                urlParams.put("$batchsize", new String[] {String.valueOf(batchSize)});
            }
            requestData.putCustomParam("objectID", currentObj);
            // A count of one, so the wait below ends after a single countDown on this latch or on
            // timeout.
            CountDownLatch latch = new CountDownLatch(1);
            Context context = new Context();
            context.put("parentContext", parentContext);
            context.put("latch", latch);
            context.put("downloadProcessingStrategy", this);
            context.put("requestData", requestData);
            context.put("currentObj", currentObj);
            context.put("nextObject", nextObject);
            context.put("batchSize", batchSize);
            context.put("handler", requestDownloadHandler);
            context.put("objectServiceresp", objectServiceresp);
            context.put("deltaContextObj", deltaContextObj);
            // Dispatches the download; this object's results are matched through the context built
            // above, which also carries this strategy, the next object name and the shared
            // response.
            DataFoundationWSHelper.executeDownload(inputPayloadMetadata.getHttpServletRequest(),
                    inputPayloadMetadata.getRequestData(), inputPayloadMetadata.getHttpServletResponse(),
                    objMetadata, urlParams, context);

            // Blocks this thread; a timeout throws IllegalStateException and an interrupt throws
            // InterruptedException, and both fall into the catch below.
            waitForResults(latch);
        }
        catch (Exception ex) {
            LOGGER.error("Exception while invoking the service", ex);
            // The failure is recorded on the shared response and reported through the handler with
            // the context passed in by process. Nothing is rethrown, so process goes on to check
            // the continue flag.
            requestDownloadHandler.processExceptionOnResultOrNextObjectCall(objectServiceresp, currentObj, ex,
                    false, deltaContextObj);
            requestDownloadHandler.onError(inputPayloadMetadata.getHttpServletRequest(),
                    inputPayloadMetadata.getHttpServletResponse(), ex, parentContext);
        }

    }

    /**
     * Returns the serviceID for the corresponding operation from the given ApplicationMetadata.
     * 
     * @param appMetadata object from where the service ID has to be obtained
     * @param objectId Object Id
     * @param operationId Operation Id
     * @return Service ID
     * @throws com.solvavo.middleware.registry.AppRegistryException If the service ID is not available
     */
    public String getServiceID(final ApplicationMetadata appMetadata, final String objectId,
            final Object operationId) throws AppRegistryException {
        LOGGER.debug(" Inside getServiceID()");
        // Looks up the mapping by operation, e.g. "get" from OperationEnum.get.name(); a missing
        // mapping gives error code 14041.
        if (!appMetadata.getOperatonMapingByObjectId(objectId).containsKey(operationId)) {
            final String errorMessage = AppRegistryException.getErrorMessageForKey("operation_not_found");
            final String errorCode = "14041";
            throw new AppRegistryException(errorCode, errorMessage);
        }

        final String serviceId = ((Operationmapping) appMetadata.getOperatonMapingByObjectId(objectId)
                .get(operationId)).getServiceid();
        // A null, empty or whitespace-only service id gives error code 14042 instead of returning
        // a blank id.
        if (StringUtils.isBlank(serviceId)) {
            final String errorMessage = AppRegistryException
                    .getErrorMessageForKey("service_not_configured_operation");
            final String errorCode = "14042";
            throw new AppRegistryException(errorCode, errorMessage);
        }
        return serviceId;
    }

    /**
     * await returns false when five minutes pass with the count still above zero, which is turned
     * into an IllegalStateException; an interrupt propagates as InterruptedException.
     */
    protected void waitForResults(final CountDownLatch latch) throws InterruptedException {
        LOGGER.debug("Submitted the operation and waiting for results.");
        // Fails with an error when no callback came within five minutes.
        if (!latch.await(5, TimeUnit.MINUTES)) {
            throw new IllegalStateException("No result received within five minutes");
        }
    }

}
