/*
 * Executes one object-service request as a step in a fabric request chain. It picks a cached or
 * plain request executor from a request attribute and makes sure the process-wide DataController
 * is initialized. It then stores the helper-built RequestData on the request and runs the
 * executor, followed by the queued post processors. Any exception from either step is logged and
 * rethrown as a fabric runtime exception with chain-processing-failed status. The DataController
 * is static and shared by every chain instance.
 */
package com.solvavo.middleware.api;

import com.wellato.mobilefabric.temenos.Logger;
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

public class ObjectServiceInvokerChainImpl implements FabricRequestChain {

	private static final Logger LOGGER = Logger.getLogger(ObjectServiceInvokerChainImpl.class);

	private final HttpServletRequest	httpServletRequest;
	private final HttpServletResponse 	httpServletResponse;
	private final FabricRequestManager	fabricRequestManager;
	private final FabricResponseManager	fabricResponseManager;
	private final Queue<ObjectServicePostProcessor> 	requestPostprocessors;
	private final ObjectServiceInvokerHelper 			objectServiceInvokerHelper;
	private final RequestContext requestContext;
	/**
	 * Volatile so that a thread reading it outside the lock sees a controller fully initialized by
	 * the locked block.
	 */
	private static volatile DataController dataController;

	public ObjectServiceInvokerChainImpl(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager,
			Queue<ObjectServicePostProcessor> requestPostprocessors, RequestContext requestContext,
			ObjectServiceInvokerHelper invoker) {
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
		try {
			executeObjectService(httpServletRequest);
			// Post processors run only if the object service returned normally. That includes the
			// case where no request data was found and nothing was executed.
			CustomCodeUtils.executePostProcessor(httpServletRequest, fabricRequestManager, fabricResponseManager,
					requestPostprocessors);
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Exception occurred while executing Object Service Post processor.", e);
			FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.CHAIN_PROCESSING_FAILED, e);
		}

	}

	protected void executeObjectService(HttpServletRequest request) throws MiddlewareException, ServletException {
		RequestExecutor requestExecutor = null;
		// Any non-null value under this attribute selects the cached executor; its content is not
		// inspected.
		if (request.getAttribute("isCachedObjectRequestExecutor") != null) {
			requestExecutor = CachedObjectRequestExecutor.getInstance();
		} else {
			requestExecutor = ObjectRequestExecutor.getInstance();
		}

		// Initialized lazily on first use. If init fails, the call fails and the field stays
		// unset, so a later call tries init again.
		if (dataController == null) {
			synchronized (ObjectServiceInvokerChainImpl.class) {
				// The check is repeated inside the lock so that only one thread runs init when
				// several arrive at once.
				if (dataController == null) {
					DataController controller = DataController.InstanceManager.getInstance();
					try {
						controller.init(ConfigPathUtil.getDataControllerConfigFilePath());
					} catch (ControllerInitializationException cie) {
						throw new MiddlewareException(Opstatus.CHAIN_PROCESSING_FAILED, new Object[]{cie});
					}
					// The field is published only after init succeeds, so other threads never see
					// an uninitialized controller.
					dataController = controller;
				}
			}
		}

		RequestData requestData = objectServiceInvokerHelper.getRequestData(requestContext);
		// With no request data the request is not executed and no error is raised.
		if (requestData != null) {
			request.setAttribute("requestdata", requestData);
			// The shared controller is handed to the servlet before the executor runs.
			AppServicesServlet.setDataController(dataController);
			// The executor gets the request and response given to the constructor rather than the
			// method parameter; execute passes that same request.
			requestExecutor.executeRequest(httpServletRequest, httpServletResponse);
		}
	}
}
