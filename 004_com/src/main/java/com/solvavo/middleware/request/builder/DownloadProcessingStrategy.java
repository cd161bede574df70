package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.appservices.common.util.DeltaContextUtil;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.request.parser.RequestData;
import com.temenos.tracer.TemnSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Downloads the listed objects one after another on the calling thread. Each async download is
 * turned into a blocking step with a latch, and the combined result is sent through
 * DownloadAsyncHandler.
 */
public class DownloadProcessingStrategy implements RequestProcessingStrategy {

    private static final Logger LOGGER = Logger.getLogger(DownloadProcessingStrategy.class);

    /**
     * Shared stateless handlers. All per-request state travels in the Context.
     */
    private static final DownloadProcessingAsyncHandler REQUEST_DOWNLOAD_HANDLER = new DownloadProcessingAsyncHandler();

    private static final DownloadAsyncHandler DOWNLOAD_ASYNC_HANDLER = new DownloadAsyncHandler();

    @Override
    public void process(
        InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
        LOGGER.D().debugLog(Logger.T, "Inside process()");

        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "process");

        try {
            RequestData requestData = inputPayloadMetadata.getRequestData();
            // preserving the original url params so that the params added for one object are not
            // added to the original stack
            Map<String, String[]> originalURLParams = new HashMap<>();
            if (inputPayloadMetadata.getHttpServletRequest().getParameterMap() != null) {
                // The map is copied so params added for one object never leak into the request's
                // own parameter map.
                originalURLParams.putAll(inputPayloadMetadata.getHttpServletRequest().getParameterMap());
            }

            // preserving the original query params so that every object starts from them
            Map<String, String> originalQueryParams = new HashMap<>();
            originalQueryParams.putAll(requestData.getQueryParamMap());

            // extracting the delta context object from the request
            ResponseDeltaContextDTO deltaContextObj = new DeltaContextUtil()
                .getDeltaContextObjectFromRequest(requestData);

            // batchSize is the total number of records we want to download
            int batchSize = -1;
            if (requestData.getQueryParamMap().get("$batchsize") != null) {
                // A non-numeric value throws NumberFormatException, which the outer catch sends to
                // the parent handler's onError.
                batchSize = Integer.parseInt(requestData.getQueryParamMap().get("$batchsize").toString());
            }

            // initializing response object
            GetResponse objectServiceResp = new GetResponse();
            Context context = new Context();
            context.put("parentContext", parentContext);
            context.put("requestData", requestData);
            context.put("deltaContextObj", deltaContextObj);
            // This key uses a capital O, unlike the "objectServiceresp" key the per-object context
            // uses.
            context.put("ObjectServiceresp", objectServiceResp);
            context.put("handler", DOWNLOAD_ASYNC_HANDLER);

            // iterating through every object in the downloadableObjectLst
            for (int i = 0; i < inputPayloadMetadata.getDownloadbleObjectList().size(); i++) {
                // initializing the current object and next object to be downloaded
                String objectToBeDownloaded = inputPayloadMetadata.getDownloadbleObjectList().get(i);
                String nextObjectTobeDownloaded = null;
                // The last object gets a null next object, which the handler reads as the end of
                // the list.
                if (i + 1 != inputPayloadMetadata.getDownloadbleObjectList().size()) {
                    nextObjectTobeDownloaded = inputPayloadMetadata.getDownloadbleObjectList().get(i + 1);
                }

                // getting the service id
                String serviceid = getServiceID(
                    requestData.getAppMetadata(), objectToBeDownloaded,
                    OperationEnum.get.name()
                );
                // Set on the shared RequestData before each download, so the downloads must stay
                // sequential.
                requestData.setServiceId(serviceid);

                // executing download operation for the current object
                executeDownload(
                    objectToBeDownloaded, nextObjectTobeDownloaded, batchSize, inputPayloadMetadata,
                    context, deltaContextObj, objectServiceResp, originalQueryParams,
                    originalURLParams
                );

                // The handler sets continueDownload only when the next object should run. It is
                // cleared here so a stale true cannot carry into the next pass.
                if (objectServiceResp.isContinueDownload()) {
                    // reset the batchSize to remaining available space
                    batchSize = objectServiceResp.getBatchSize();
                    objectServiceResp.setContinueDownload(false);
                } else {
                    break;
                }
            }

            // Sent once after the loop ends or breaks, with the result of the last download.
            DOWNLOAD_ASYNC_HANDLER.onSuccess(
                inputPayloadMetadata.getHttpServletRequest(),
                inputPayloadMetadata.getHttpServletResponse(),
                objectServiceResp.getLastInvocationResult(), context
            );

        } catch (Exception ex) {
            // in case of exception invoke the on error handler of the parentcontext
            LOGGER.E().errorLog(Logger.T, "Exception while processing the get Request", ex);
            @SuppressWarnings("unchecked")
            AppServicesAsyncHandler<ObjectServiceResponseData> handler = (AppServicesAsyncHandler<ObjectServiceResponseData>) parentContext
                .getHandler();
            handler.onError(
                inputPayloadMetadata.getHttpServletRequest(),
                inputPayloadMetadata.getHttpServletResponse(), ex, parentContext
            );
        } finally {
            // stop the span
            Tracer.stopSpan(span);
        }
    }

    /**
     * This method will execute the download of the current object. The delta context is applied
     * to the request before the download is invoked.
     *
     * @param currentObj
     * @param nextObject
     * @param batchSize
     * @param inputPayloadMetadata
     * @param parentContext
     * @param deltaContextObj
     * @param objectServiceresp
     * @param originalQueryParams
     * @param originalURLParams
     */
    public void executeDownload(
            String currentObj, String nextObject, int batchSize,
            InputPayloadMetadata inputPayloadMetadata, Context parentContext,
            ResponseDeltaContextDTO deltaContextObj, GetResponse objectServiceresp,
            Map<String, String> originalQueryParams,
            Map<String, String[]> originalURLParams) {
        LOGGER.D().debugLog(Logger.T, " Inside executeDownload()");

        try {
            RequestData requestData = inputPayloadMetadata.getRequestData();

            ObjectMetadata objMetadata = requestData.getAppMetadata().getObjectMetadata(currentObj);

            // initializing new request query params and url params from the original
            Map<String, String[]> urlParams = new HashMap<>();
            // originalURLParams is dereferenced here before the null check further down, so a null
            // map throws at this point.
            urlParams.putAll(originalURLParams);

            Map<String, String> queryParamsMap = new HashMap<>();
            queryParamsMap.putAll(originalQueryParams);

            if (originalQueryParams != null) {
                for (Map.Entry<String, String> entry : originalQueryParams.entrySet()) {
                    // Query params are also mirrored into the URL params as single-element arrays.
                    urlParams.put(entry.getKey(), new String[] { entry.getValue() });
                }
            }

            // adding new objectQueryParams so that every invocation could have fresh query params
            requestData.setQueryParamMap(queryParamsMap);

            // updating the delta context object with the current object for execution
            if (deltaContextObj != null) {
                // Must run before processDeltaContext, which builds this object's delta params
                // from curobj.
                deltaContextObj.setCurobj(currentObj);
                new DeltaContextUtil()
                    .processDeltaContext(requestData, deltaContextObj, objMetadata, urlParams);
            }

            // updating the batchsize to the UrlParams
            if (batchSize > 0) {
                // Only a positive limit is sent. The remaining space from the previous object
                // becomes this object's $batchsize.
                urlParams.put("$batchsize", new String[] { String.valueOf(batchSize) });
            }
            requestData.putCustomParam("objectID", currentObj);

            // latch which will ensure that we return only when the download of the current object
            // is completed
            CountDownLatch latch = new CountDownLatch(1);

            // context to be used at further level as this will be globally used in onSuccess and
            // onError handlers
            Context context = new Context();
            context.put("parentContext", parentContext);
            context.put("latch", latch);
            context.put("downloadProcessingStrategy", this);
            context.put("requestData", requestData);
            context.put("currentObj", currentObj);
            context.put("nextObject", nextObject);
            // Stored boxed as an Integer. The handler unboxes it with an int cast.
            context.put("batchSize", batchSize);
            context.put("handler", REQUEST_DOWNLOAD_HANDLER);
            context.put("objectServiceresp", objectServiceresp);
            context.put("deltaContextObj", deltaContextObj);

            // executing download for the current object
            DataFoundationWSHelper.executeDownload(
                inputPayloadMetadata.getHttpServletRequest(),
                inputPayloadMetadata.getRequestData(),
                inputPayloadMetadata.getHttpServletResponse(), objMetadata, urlParams,
                context
            );

            // wait for the results
            waitForResults(latch);
        } catch (Exception ex) {
            // processing this exception and generating the response for current obj as error
            LOGGER.E().errorLog(Logger.T, "Exception while invoking the service", ex);
            // Passing false leaves curobj at currentObj, which was already set above.
            REQUEST_DOWNLOAD_HANDLER.processExceptionOnResultOrNextObjectCall(
                objectServiceresp, currentObj, ex, false, deltaContextObj
            );
            // invoking the on error handler of the parent context to return the error and cleanup
            // the execution
            REQUEST_DOWNLOAD_HANDLER.onError(
                inputPayloadMetadata.getHttpServletRequest(),
                inputPayloadMetadata.getHttpServletResponse(), ex, parentContext
            );
        }
    }

    /**
     * This method returns the Service ID based on the Object and get operation ID
     *
     * @param appMetadata
     * @param objectId
     * @param operationId
     * @return the service id mapped to the operation
     * @throws AppRegistryException
     */
    public String getServiceID(
            ApplicationMetadata appMetadata, String objectId, Object operationId)
            throws AppRegistryException {

        LOGGER.D().debugLog(Logger.T, " Inside getServiceID()");
        // The lookup is done twice. A missing mapping throws before the second lookup can
        // dereference a null value.
        if (!appMetadata.getOperatonMapingByObjectId(objectId).containsKey(operationId)) {
            throw new AppRegistryException(
                Opstatus.APP_REG_OPERATION_NOT_FOUND, new Object[] {}
            );
        }

        String serviceId = appMetadata.getOperatonMapingByObjectId(objectId)
            .get(operationId)
            .getServiceid();

        if (StringUtils.isBlank(serviceId)) {
            throw new AppRegistryException(
                Opstatus.APP_REG_SERVICE_NOT_CONFIGURED_FOR_OPERATION, new Object[] { operationId }
            );
        }

        return serviceId;
    }

    /**
     * Waits up to five minutes for the current download to complete.
     *
     * @param latch
     * @throws InterruptedException
     */
    protected void waitForResults(CountDownLatch latch) throws InterruptedException {
        LOGGER.D().debugLog(Logger.T, "Submitted the operation and waiting for results.");
        int waitTimeInMins = 5;
        // Fails with an error when no callback came within five minutes.
        if (!latch.await(waitTimeInMins, TimeUnit.MINUTES)) {
            throw new IllegalStateException("No result received within five minutes");
        }
    }
}
