package com.solvavo.middleware.integration.adapter;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.model.Context;
import com.wellato.integration.exceptions.IntegrationAdapterException;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.log4j.Logger;

/**
 * This class is created to process data and get the response from Integration Adapters service.
 *
 */
final class ServiceExecutor {

    static {
        // Connector setup runs once when the class is first used, before init or any service call.
        ConnectorUtils.initialize();
    }

    private static final Logger LOGGER = Logger.getLogger(ServiceExecutor.class);

    /**
     * Shared by all callers; executeService fails with a NullPointerException until init has run.
     */
    private static DataControllerImpl dataControllerImpl;

    private ServiceExecutor() {}

    /**
     * Initialize the ServiceExecutor with controller instance
     *
     * @throws IntegrationAdapterException
     */
    static void init() throws IntegrationAdapterException {
        // The cast assumes the factory returns a DataControllerImpl; another implementation throws
        // ClassCastException here.
        dataControllerImpl = (DataControllerImpl) DataController.InstanceManager.getInstance();
        try {
            dataControllerImpl.init();
        }
        catch (ControllerInitializationException cie) {
            MiddlewareUtils.maskTrace("\n IN ServiceExecutor - Controller Initialization Exception. Error code: " + cie.getErrorCode() + "\n", cie);
            throw new IntegrationAdapterException("ServiceExecutor - Controller Initialization Exception", cie);
        }
    }

    /**
     * To process data and execute the available service
     *
     * @param serviceId ID of the Adapter service that is to be executed
     * @param dcRequest Data Controller Request needs to be present service invocation
     * @param appId ID of Adapter application that want to create the service
     * @param integrationAdapterCacheManager application cache manager used to process and access data of application
     * @param context context that is to be present during the service invocation
     * @return data controller response from the backend service invocation
     * @throws IntegrationAdapterException
     */
    static DataControllerResponse executeService(String serviceId, DataControllerRequest dcRequest, String appId, IntegrationAdapterCacheManager integrationAdapterCacheManager, Context context) throws IntegrationAdapterException {
        DataControllerResponse dcResponse;
        try {
            // The cache and tenant must be on the request before processDataRequest, which
            // resolves appID and serviceID against them.
            setAppCacheAndTenantBean(dcRequest, integrationAdapterCacheManager, context);
            dcRequest.addRequestParam_("appID", appId);
            dcRequest.addRequestParam_("serviceID", serviceId);
            // Every call is marked with channel "rc".
            dcRequest.addRequestParam_("channel", "rc");

            dcResponse = dataControllerImpl.processDataRequest(dcRequest);

            // Status code and batch state are copied only on success; on exception the context is
            // left unchanged.
            context.put("httpStatusCode", dcResponse.getStatusCode());
            handleBatchAttributes(dcRequest, context);
        }
        catch (ControllerInitializationException | ControllerException e){
            LOGGER.error(e, e);
            // Rethrown with the controller's error code and HTTP status, so callers see the
            // backend's failure details.
            throw new IntegrationAdapterException(e.getErrorCode(), "Failed to execute " + serviceId + "\n" + e.getMessage(), e.getHttpStatusCode());
        }
        return dcResponse;
    }

    /**
     * To set the application cache and tenant bean in request
     *
     * @param dcRequest Data Controller Request needs to be present service invocation
     * @param integrationAdapterCacheManager application cache manager used to process and access data of application
     * @param context context that is to be present during the service invocation
     */
    public static void setAppCacheAndTenantBean(DataControllerRequest dcRequest, IntegrationAdapterCacheManager integrationAdapterCacheManager, Context context) {
        dcRequest.setAttribute("appregistry_Cache", integrationAdapterCacheManager.getCache());
        dcRequest.setAttribute("tenantBean", context.get("tenantBean"));
    }

    /**
     * To update the batch context from the batch params in the request results
     *
     * @param dcRequest Data Controller Request needs to be present service invocation
     * @param context context that is to be present during the service invocation
     */
    public static void handleBatchAttributes(DataControllerRequest dcRequest,  Context context) {
        // handleBatchAttributes expects the controller to have stored a Result under "results"; a
        // missing one gives a null result and the checks below fail.
        Result result = (Result)dcRequest.getAttribute("results");
        if(isRequestContainsAnyBatchParams(result)) {

            // A buffer context is created only when batch params arrive and none exists, so an
            // existing non-buffer context is kept and then ignored.
            if (context.getBatchContext() == null) {
                context.setBatchContext(new BufferBatchContext());
            }

            if(context.getBatchContext().getBatchType() == BatchContext.BATCHTYPE.BUFFER_BASED) {
                BufferBatchContext bufferBCtx = BufferBatchContext.class.cast(context.getBatchContext());
                // Each param is applied independently, e.g. hasMoreRecords "false" without
                // nextBatchId keeps the old pointer.
                if(isParamPresentInResult(result, "nextBatchId"))
                    bufferBCtx.setBatchPointer(result.getParamByName("nextBatchId").getValue());

                if(isParamPresentInResult(result, "hasMoreRecords"))
                    bufferBCtx.setMoreBufferAvailable(Boolean.parseBoolean(result.getParamByName("hasMoreRecords").getValue()));
            }
        }
    }

    /**
     *
     * @param result data of the response data
     * @param key data key
     * @return
     */
    static boolean isParamPresentInResult(Result result, String key) {
        return ((result.getParamByName(key) != null));
    }


    /**
     * To check whether any batch param is present in the response data or not. If present then returns 'true' otherwise returns 'false'
     *
     * @param result data of the response data
     * @return
     */
    private static boolean isRequestContainsAnyBatchParams(Result result) {
        return isParamPresentInResult(result, "nextBatchId") || isParamPresentInResult(result, "hasMoreRecords");
    }
}
