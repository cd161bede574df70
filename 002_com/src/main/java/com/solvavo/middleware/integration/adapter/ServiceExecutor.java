/*
 * Runs a service in-process through one shared data controller. init() must run once before
 * executeService, since the controller field stays null until then. executeService attaches this
 * manager's cache and the tenant bean to the request, adds the app, service and channel
 * parameters, and runs the request. It then stores the HTTP status in the context and copies any
 * paging parameters from the request's results into a buffer-based batch context.
 */
package com.solvavo.middleware.integration.adapter;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.model.Context;
import com.wellato.integration.exceptions.IntegrationAdapterException;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterExceptionHelper;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;

final class ServiceExecutor {
    private static DataControllerImpl dataControllerImpl;

    static {
        ConnectorUtils.initialize();
    }

    private ServiceExecutor() {
    }

    static void init() throws ControllerInitializationException {
        // The cast requires the shared controller instance to be a DataControllerImpl.
        dataControllerImpl = (DataControllerImpl) DataController.InstanceManager.getInstance();
        dataControllerImpl.init();
    }
    
    static DataControllerResponse executeService(String serviceId, DataControllerRequest dcRequest, String appId,
            IntegrationAdapterCacheManager integrationAdapterCacheManager, Context context)
            throws IntegrationAdapterException {
        setAppCacheAndTenantBean(dcRequest, integrationAdapterCacheManager, context);
        dcRequest.addRequestParam_("appID", appId);
        dcRequest.addRequestParam_("serviceID", serviceId);
        // The channel is always "rc" for calls made through this executor.
        dcRequest.addRequestParam_("channel", "rc");
        try {
            DataControllerResponse response = dataControllerImpl.processDataRequest(dcRequest);
            // The status is stored before batch handling, so it is present in the context even
            // when no batch parameters follow.
            context.put("httpStatusCode", response.getStatusCode());
            handleBatchAttributes(dcRequest, context);
            return response;
        } catch (ControllerInitializationException | ControllerException e) {
            throw DataAdapterExceptionHelper.getIntegrationAdapterException(e);
        }
    }

    public static void setAppCacheAndTenantBean(DataControllerRequest dcRequest,
            IntegrationAdapterCacheManager integrationAdapterCacheManager, Context context) {
        dcRequest.setAttribute("appregistry_Cache", integrationAdapterCacheManager.getCache());
        dcRequest.setAttribute("tenantBean", context.get("tenantBean"));
    }

    public static void handleBatchAttributes(DataControllerRequest dcRequest, Context context) {
        // Expects a Result under the "results" attribute, since the presence checks below call
        // methods on it.
        Result result = (Result) dcRequest.getAttribute("results");
        if (isRequestContainsAnyBatchParams(result)) {
            // initialize batchCtx with default type
            if (context.getBatchContext() == null) {
                context.setBatchContext(new BufferBatchContext());
            }
            if (context.getBatchContext().getBatchType() == BatchContext.BATCHTYPE.BUFFER_BASED) {
                BufferBatchContext bufferBCtx = BufferBatchContext.class.cast(context.getBatchContext());
                // set batchpointer to nextBatchId param
                if (isParamPresentInResult(result, "nextBatchId")) {
                    bufferBCtx.setBatchPointer(result.getParamValueByName("nextBatchId"));
                }
                // set hasMoreRecords param
                if (isParamPresentInResult(result, "hasMoreRecords")) {
                    // parseBoolean gives true only for "true" in any case, so any other value, or
                    // null, sets false.
                    bufferBCtx.setMoreBufferAvailable(Boolean.parseBoolean(result.getParamValueByName("hasMoreRecords")));
                }
            }
        }
    }

    /**
     * A parameter counts as present when its object exists, even if its value is empty.
     */
    static boolean isParamPresentInResult(Result result, String key) {
        return result.getParamByName(key) != null;
    }

    private static boolean isRequestContainsAnyBatchParams(Result result) {
        return isParamPresentInResult(result, "nextBatchId") || isParamPresentInResult(result, "hasMoreRecords");
    }
}
