/*
 * Runs one service through the data controller against the app cache built from an integration
 * archive, then copies the status code and batch position back into the adapter context. init must
 * be called before executeService, because the controller lives in a static field that only init
 * assigns. The static block runs connector setup once, when the class loads. Each request gets the
 * cache and tenant bean as attributes plus appID, serviceID and channel "rc" parameters. After
 * processing, the "results" attribute decides whether batch state is recorded.
 */
package com.solvavo.middleware.integration.adapter;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.model.Context;
import com.wellato.integration.exceptions.IntegrationAdapterException;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterExceptionHelper;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;

final class ServiceExecutor {

    static {
        ConnectorUtils.initialize();
    }

    /**
     * Shared by all calls and assigned only in init.
     */
    private static DataControllerImpl dataControllerImpl;

    private ServiceExecutor() {
    }

    static void init() throws ControllerInitializationException {
        // The cast requires the instance manager to return a DataControllerImpl, else init fails
        // with ClassCastException.
        dataControllerImpl = (DataControllerImpl) DataController.InstanceManager.getInstance();
        dataControllerImpl.init();
    }

    /*
    Execute the metadataService.
    populate the server identifiers like the appregistry_Cache using the "integrationAdapterCache"
    @params integrationAdapterCacheManager : integrationAdapterCacheManager providing the app cache
    populate Details related to batch context
     */

    static DataControllerResponse executeService(String serviceId, DataControllerRequest dcRequest, String appId, IntegrationAdapterCacheManager integrationAdapterCacheManager, Context context) throws IntegrationAdapterException {
        setAppCacheAndTenantBean(dcRequest, integrationAdapterCacheManager, context);
        dcRequest.addRequestParam_("appID", appId);
        dcRequest.addRequestParam_("serviceID", serviceId);
        dcRequest.addRequestParam_("channel", "rc");
        try {
            DataControllerResponse response = dataControllerImpl.processDataRequest(dcRequest);
            // The status code is stored before batch handling whenever processing returns
            // normally; a ControllerException skips both and is rethrown as
            // IntegrationAdapterException.
            context.put("httpStatusCode", response.getStatusCode());
            handleBatchAttributes(dcRequest, context);
            return response;
        } catch (ControllerException e) {
            throw DataAdapterExceptionHelper.getIntegrationAdapterException(e);
        }
    }

    public static void setAppCacheAndTenantBean(DataControllerRequest dcRequest, IntegrationAdapterCacheManager integrationAdapterCacheManager, Context context) {
        dcRequest.setAttribute("appregistry_Cache", integrationAdapterCacheManager.getCache());
        dcRequest.setAttribute("tenantBean", context.get("tenantBean"));
    }

    public static void handleBatchAttributes(DataControllerRequest dcRequest, Context context) {
        // The Result the controller stored under "results" is dereferenced by the batch check, so
        // it must be present after processing.
        Result result = (Result) dcRequest.getAttribute("results");
        if (isRequestContainsAnyBatchParams(result)) {
            // A buffer context is created only when none exists; an existing context of another
            // batch type makes the block below do nothing.
            if (context.getBatchContext() == null) {
                context.setBatchContext(new BufferBatchContext());
            }
            if (context.getBatchContext().getBatchType()== BatchContext.BATCHTYPE.BUFFER_BASED) {
                BufferBatchContext bufferBCtx = BufferBatchContext.class.cast(context.getBatchContext());
                if (result.hasParamByName("nextBatchId")) {
                    bufferBCtx.setBatchPointer(result.getParamValueByName("nextBatchId"));
                }
                if (result.hasParamByName("hasMoreRecords")) {
                    // parseBoolean gives true only for "true" in any case; any other text,
                    // including null, records no more data.
                    bufferBCtx.setMoreBufferAvailable(Boolean.parseBoolean(result.getParamValueByName("hasMoreRecords")));
                }
            }
        }
    }

    private static boolean isRequestContainsAnyBatchParams(Result result) {
        return (result.hasParamByName("nextBatchId") || result.hasParamByName("hasMoreRecords"));
    }

}
