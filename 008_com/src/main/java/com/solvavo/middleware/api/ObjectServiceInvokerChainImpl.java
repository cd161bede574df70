/*
 * Runs an object-service request as one link of a request chain and then passes the request and
 * response managers to a queue of post-processors. execute calls executeObjectService first, so
 * post-processors run only after the object service returns without throwing. executeObjectService
 * picks a cached or plain executor from a request attribute and makes sure one data controller,
 * shared by every instance, is initialised. It then builds request data through the helper and
 * dispatches the request to the executor.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.appservices.servlet.AppServicesServlet;
import com.solvavo.middleware.appservices.servlet.CachedObjectRequestExecutor;
import com.solvavo.middleware.appservices.servlet.ObjectRequestExecutor;
import com.solvavo.middleware.appservices.servlet.RequestExecutor;
import com.solvavo.middleware.common.objectservice.ObjectServicePostProcessor;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.CustomCodeUtils;
import com.solvavo.middleware.utilities.FabricRuntimeExceptionUtil;

import java.util.Queue;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectServiceInvokerChainImpl implements FabricRequestChain {
    private static final Logger LOGGER = LogManager.getLogger(ObjectServiceInvokerChainImpl.class);
    private final HttpServletRequest httpServletRequest;
    private final HttpServletResponse httpServletResponse;
    private final FabricRequestManager fabricRequestManager;
    private final FabricResponseManager fabricResponseManager;
    private final Queue<ObjectServicePostProcessor> requestPostprocessors;
    private final ObjectServiceInvokerHelper objectServiceInvokerHelper;
    private final RequestContext requestContext;
    /**
     * Static, so the controller is initialised once for the class rather than once per chain;
     * volatile so a thread that reads it as non-null outside the lock also sees the initialised
     * object.
     */
    private static volatile DataController dataController;

    public ObjectServiceInvokerChainImpl(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse,
                                         final FabricRequestManager fabricRequestManager, final FabricResponseManager fabricResponseManager,
                                         final Queue<ObjectServicePostProcessor> requestPostprocessors, final RequestContext requestContext,
                                         final ObjectServiceInvokerHelper invoker) {
        this.httpServletRequest = httpServletRequest;
        this.httpServletResponse = httpServletResponse;
        this.fabricRequestManager = fabricRequestManager;
        this.fabricResponseManager = fabricResponseManager;
        this.requestPostprocessors = requestPostprocessors;
        this.objectServiceInvokerHelper = invoker;
        this.requestContext = requestContext;
    }

    @Override
    public void execute() {
        // Both calls share one catch, so a failure in either the object service or a
        // post-processor is logged and rethrown as a runtime exception carrying
        // CHAIN_PROCESSING_FAILED.
        try {
            executeObjectService(httpServletRequest);
            CustomCodeUtils.executePostProcessor(httpServletRequest, fabricRequestManager, fabricResponseManager, requestPostprocessors);
        } catch (Exception e) {
            LOGGER.error("Exception occurred while executing Object Service Post processor.", e);
            FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.CHAIN_PROCESSING_FAILED, e);
        }
    }

    protected void executeObjectService(HttpServletRequest request) throws MiddlewareException, ServletException {
        // Only the attribute's presence matters: any non-null value, even false, selects the
        // cached executor.
        RequestExecutor requestExecutor = request.getAttribute("isCachedObjectRequestExecutor") != null ?
                CachedObjectRequestExecutor.getInstance() : ObjectRequestExecutor.getInstance();
        // Synchronised lazy init: only one request fetches and inits the controller.
        if (dataController == null) {
            synchronized (ObjectServiceInvokerChainImpl.class) {
                // The second check inside the lock stops threads that were waiting on the lock
                // from initialising the controller again after the first thread has assigned it.
                if (dataController == null) {
                    DataController controller = DataController.InstanceManager.getInstance();
                    try {
                        controller.init(ConfigPathUtil.getDataControllerConfigFilePath());
                    } catch (ControllerInitializationException cie) {
                        // The field is assigned only after a successful init, so later calls
                        // retry initialisation.
                        throw new MiddlewareException(Opstatus.CHAIN_PROCESSING_FAILED, new Object[]{cie});
                    }
                    dataController = controller;
                }
            }
        }
        // If the helper returns null, no executor runs and no attribute is set, but execute still
        // goes on to the post-processors.
        final RequestData requestData = objectServiceInvokerHelper.getRequestData(requestContext);
        if (requestData != null) {
            request.setAttribute("requestdata", requestData);
            // The shared controller is handed to the servlet on every request, after the lazy init
            // above has assigned it.
            AppServicesServlet.setDataController(dataController);
            // This passes the stored request and response fields rather than the parameter; from
            // execute they are the same object, so the requestdata attribute set above reaches the
            // executor.
            requestExecutor.executeRequest(httpServletRequest, httpServletResponse);
        }
    }
}
