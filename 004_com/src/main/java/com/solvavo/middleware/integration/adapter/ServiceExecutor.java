/*
 * Runs middleware services through one shared DataControllerImpl that is kept in a static field.
 * init must be called first: it fetches the controller from the instance manager and initialises
 * it. executeService then adds the cache, tenant bean, app ID, service ID and channel to the
 * request and processes it. After that it stores the HTTP status in the context and copies any
 * pagination parameters from the request's "results" attribute into a buffer batch context.
 * ConnectorUtils is initialised once, when the class loads.
 */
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
import com.solvavo.middleware.utilities.MaskUtils;

import org.apache.log4j.Logger;

final class ServiceExecutor {
	static {
		// Runs once, when the class is first loaded, which is before init or executeService can be
		// called.
		ConnectorUtils.initialize();
	}
	private static final Logger LOGGER = Logger.getLogger(ServiceExecutor.class);
	/**
	 * Shared by every call; it stays null until init assigns it.
	 */
	private static DataControllerImpl dataControllerImpl;

    private ServiceExecutor() {

    }

	/**
	 * Initialize the DataController
	 *
	 * @throws IntegrationAdapterException
	 *             Exception while initializing the DataController
	 */
	static void init()
		throws IntegrationAdapterException {
	    // The cast throws ClassCastException if the instance manager returns any other
	    // DataController type.
	    dataControllerImpl = (DataControllerImpl) DataController.InstanceManager.getInstance();

		try {
			dataControllerImpl.init();
		} catch (ControllerInitializationException cie) {
			MaskUtils.maskTrace(
				"\n IN ServiceExecutor - Controller Initialization Exception. Error code: " + cie.getErrorCode() + "\n",
				cie);
			// The error code goes only into the traced message; callers get the initialisation
			// exception wrapped as the adapter exception type.
			throw new IntegrationAdapterException("ServiceExecutor - Controller Initialization Exception", cie);
		}
	}

	/**
	 * To Execute a service and return result
	 *
	 * @param serviceId
	 *            ID of the service to be invoked
	 * @param dcRequest
	 *            the DataControllerRequest
	 * @param appId
	 *            Application ID
	 * @param integrationAdapterCacheManager
	 *            Cache Manager
	 * @param context
	 *            Request specific context
	 * @return DataControllerResponse
	 * @throws IntegrationAdapterException
	 *             Exception while executing a service
	 */
	static DataControllerResponse executeService(String serviceId, DataControllerRequest dcRequest, String appId,
                                                 IntegrationAdapterCacheManager integrationAdapterCacheManager, Context context) throws IntegrationAdapterException {
		try {

            // Attributes are set before processDataRequest so the controller can read the cache
            // and tenant bean while processing.
            setAppCacheAndTenantBean(dcRequest,integrationAdapterCacheManager,context);

			dcRequest.addRequestParam_("appID", appId);
			dcRequest.addRequestParam_("serviceID", serviceId);
			dcRequest.addRequestParam_("channel", "rc");

			DataControllerResponse response = dataControllerImpl.processDataRequest(dcRequest);

            // The status is stored in the context so callers can read it beside the response.
            context.put("httpStatusCode",response.getStatusCode());

            // Runs after processing because it reads the "results" attribute from the same
            // request.
            handleBatchAttributes(dcRequest, context);

			return response;

		} catch (ControllerException e) {
			LOGGER.error(e, e);
			// Keeps the controller's error code and HTTP status; for a service ID "getOrders", the
			// message becomes "Failed to execute getOrders", a line break, then the original
			// message.
			throw new IntegrationAdapterException(e.getErrorCode(), "Failed to execute " + serviceId + "\n" + e.getMessage(), e.getHttpStatusCode());
		}

	}

    /**
     * To Set the Cache and Tenancy settings
     *
     * @param dcRequest
     *            dcRequest
     * @param integrationAdapterCacheManager
     *            Cache Manager
     * @param context
     *            Request specific context
     */
    public static void setAppCacheAndTenantBean(DataControllerRequest dcRequest,
                                                IntegrationAdapterCacheManager integrationAdapterCacheManager,
                                                Context context) {
        dcRequest.setAttribute("appregistry_Cache", integrationAdapterCacheManager.getCache());
        dcRequest.setAttribute("tenantBean", context.get("tenantBean"));
    }

    /**
     * Copies the batch parameters of the service result into the batch context.
     *
     * @param dcRequest
     *             the DataControllerRequest
     * @param context
     *             Request specific context
     */
    public static void handleBatchAttributes(DataControllerRequest dcRequest, Context context){

        // The "results" attribute must be present here; a null result would make the parameter
        // checks throw NullPointerException.
        Result result = (Result) dcRequest.getAttribute("results");
        if(isRequestContainsAnyBatchParams(result)){
            if(context.getBatchContext() == null){
                // The context is created lazily, only when a batch parameter exists, so services
                // without pagination leave the context untouched.
                context.setBatchContext(new BufferBatchContext());
            }
            // An existing batch context of another type is kept and left unchanged.
            if(context.getBatchContext().getBatchType() == BatchContext.BATCHTYPE.BUFFER_BASED){
                BufferBatchContext bufferBCtx = BufferBatchContext.class.cast(context.getBatchContext());
                //Buffer Based Pagination
                if (isParamPresentInResult(result, "nextBatchId")) {
                    // For results with nextBatchId "20" and hasMoreRecords "false", the pointer
                    // becomes "20" and more-buffer becomes false.
                    bufferBCtx.setBatchPointer(result.getParamByName("nextBatchId").getValue());
                }
                if (isParamPresentInResult(result, "hasMoreRecords")) {
                    // parseBoolean gives true only for "true" in any case; any other value, such
                    // as "yes", gives false.
                    bufferBCtx.setMoreBufferAvailable(Boolean.parseBoolean(
                            result.getParamByName("hasMoreRecords").getValue()));
                }
            }

        }

    }

    static boolean isParamPresentInResult(Result result, String key){
         return result.getParamByName(key) != null ;
    }

    private static boolean isRequestContainsAnyBatchParams(Result result){
        // One parameter is enough; either one triggers batch handling.
        return isParamPresentInResult(result, "nextBatchId")
                || isParamPresentInResult(result, "hasMoreRecords") ;
    }

}
