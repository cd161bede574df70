/*
 * Runs a registry service through a connector chosen by the service's type, either synchronously
 * or within a parent async context. Connector classes are named in the processor configuration,
 * created on first use, and cached per service type in the inherited connectors and
 * asyncConnectors maps, both guarded by the connectors lock. On the synchronous path the connector
 * executes, and then handleResult stores the result on the request, maintains distributed-session
 * cache ids, and moves session-targeted outputs into the session. The async path builds an adapter
 * context and reports caught failures to the parent context's handler instead of throwing.
 */
package com.solvavo.middleware.services;

import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.config.DatasourcePayloadLogger;
import com.solvavo.middleware.connectors.AsyncConnector;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.WrapperAsyncConnector;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.processor.AsyncProcessor;
import com.solvavo.middleware.processor.Attribute;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of ServiceDelegate that will load the handler for the service
 * type and invoke it.
 */
public class ServiceDelegate extends AbstractServiceDelegate implements AsyncProcessor {
	private static final Logger LOGGER = LogManager.getLogger(ServiceDelegate.class);

	/**
	 * One handler instance is shared by every delegate and every async call, and it is placed in
	 * each async context under "handler".
	 */
	private static final ServiceDelegateAsyncHandler serviceDelegateAsyncHandler = new ServiceDelegateAsyncHandler();

	@Override
	public void invokeService(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ProcessorException {
		String serviceType = service.getServiceType();
		// Lookup connector for service type and execute it
		Connector connector = getConnector(serviceType);
		Result res = null;
		String svcID = service.getId();
		try {
			// Connectors are cached per type and shared, so the calling processor is set again
			// before every execution.
			connector.setCallingProcessor(this);
			// The identity provider check may return a different Service object. The connector and
			// handleResult both use the returned one, while svcID still comes from the original.
			service = MiddlewareMBaasUtils.validateIdentityProviderChanges(service, request.getHeaderMap(), request);
			res = connector.execute(service, request, response);
		} catch (MBaaSException | ConnectorInitializationException | ConnectorException e) {
			// Each caught type is read through MiddlewareException, so the new ProcessorException
			// keeps the original opstatus, HTTP status and message, with the exception as its
			// cause.
			throw new ProcessorException(((MiddlewareException) e).getOpstatusCode(),
					((MiddlewareException) e).getHttpStatusCode(), ((MiddlewareException) e).getMessage(), e);
		}
		handleResult(service, request, res, svcID);
	}

	/**
	 * Runs a service on the async connector without throwing the exceptions it catches. Those are
	 * passed to the parent context's AsyncHandler.onError together with the parent context.
	 */
	private void invokeServiceAsyncContext(Service service, DataControllerRequest request,
			DataControllerResponse response, Context parentContext) {
		String serviceType = service.getServiceType();
		// Lookup connector for service type and execute it
		com.wellato.adapter.model.Context context = new com.wellato.adapter.model.Context();
		AsyncHandler parentAsyncHandler = (AsyncHandler) parentContext.getHandler();
		try {
			AsyncConnector connector = getAsyncConnector(serviceType);
			connector.setServiceDelegate(this);
			Service changedService = MiddlewareMBaasUtils.validateIdentityProviderChanges(service,
					request.getHeaderMap(), request);
			ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(changedService);
			// The context carries what the shared async handler needs to finish or report the
			// call, including the parent context to return to.
			context.put("parentContext", parentContext);
			context.put("serviceDelegate", this);
			context.put("serviceMetadata", serviceMetadata);
			context.put("request", request);
			context.put("response", response);
			context.put("handler", serviceDelegateAsyncHandler);
			// Completion is signalled through the handler in the context rather than through a
			// return value, so no result is processed here.
			connector.executeAsync(serviceMetadata, request, response, context,
					MiddlewareUtils.populateConfigMap(serviceMetadata.getService(), serviceMetadata));
		} catch (MBaaSException exception) {
			// MBaaSException is converted into a ProcessorException that keeps its opstatus, HTTP
			// status and message, so the parent handler receives one exception type.
			parentAsyncHandler.onError(request, response,
					new ProcessorException(exception.getOpstatusCode(), exception.getHttpStatusCode(),
							exception.getMessage(), exception),
					parentContext);
		} catch (ProcessorException exception) {
			parentAsyncHandler.onError(request, response, exception, parentContext);
		}
	}

	@Override
	public void execute(DataControllerRequest request, DataControllerResponse response, Context parentContext) {
		try {
			// Falls back to the process-wide app cache as the synchronous execute does, since the
			// lookup reads this attribute.
			if (request.getAttribute("appregistry_Cache") == null) {
				request.setAttribute("appregistry_Cache", KonyAppCache.getInstance());
			}
			// This is to enable the events capability for the service layer.
			prepareEventsBehaviour(request);
			// lookup service in app registry
			Service service = validateRequestAndLookupService(request);
			invokeServiceAsyncContext(service, request, response, parentContext);
		} catch (ProcessorException e) {
			// Lookup failures go to the parent handler, the same channel used for failures inside
			// invokeServiceAsyncContext, so no ProcessorException leaves this method.
			AsyncHandler handler = (AsyncHandler) parentContext.getHandler();
			handler.onError(request, response, e, parentContext);
		}
	}

	/**
	 * Stores a non-null result under "results", does distributed-session bookkeeping, and then
	 * moves outputs targeted at the session out of the result; a null result is an error reported
	 * with the service ID.
	 */
	void handleResult(Service service, DataControllerRequest request, Result res, String svcID)
			throws ProcessorException {
		if (res == null) {
			throw new ProcessorException(Opstatus.PROCESSOR_RESULT_IS_NULL, svcID);
		}
		request.setAttribute("results", res);
		Session session = request.getSession(false);
		if (EnvironmentFactory.getEnvironment() != null && CacheUtils.isSesionDistributed() && session != null) {
			LOGGER.debug("Session is distributed");
			// do not recreate the cache for invalidating or signoff request
			if ("rc".equals(request.getParameter("channel"))
					&& ("logout".equalsIgnoreCase(svcID) || "signoff".equalsIgnoreCase(svcID))) {
				// invalidate the session
				LOGGER.debug("ServiceID: {} invalidating the session", svcID);
				// A logout or signoff call from the "rc" channel, matched case-insensitively on
				// the service ID, ends the session instead of refreshing its cache.
				session.invalidate();
				LOGGER.debug("Successfuully invalidating the session");
			} else {
				HttpServletRequest originalRequest = (HttpServletRequest) request.getOriginalRequest();
				String sessionId = null;
				if (originalRequest != null) {
					sessionId = (String) originalRequest.getAttribute("SESSIONID");
				}
				// SESSIONID on the original request holds the session id seen earlier. A different
				// current id means the session was re-created and its cache is rebuilt; with no
				// stored id, nothing is rebuilt.
				if (sessionId != null && !session.getId().equals(sessionId)) {
					LOGGER.debug("Session has been re-created, regenerating the cache-id");
					// Session has been re-created.
					if (originalRequest != null) {
						try {
							// Synchronized to have only single thread
							// in critical section.
							synchronized (originalRequest) {
								// Locking on the original request stops concurrent work on that
								// request from rebuilding at the same time. The stored id is
								// updated inside the lock so the next comparison matches.
								KonyAppFactory.getSessionManagerInstance().recreateCache(originalRequest);
								originalRequest.setAttribute("SESSIONID", session.getId());
							}
						} catch (Exception e) {
							// A failed rebuild is only logged, and the result is still returned.
							LOGGER.error("Error while re-creating the cache of service {}", svcID);
						}
					}
				}
				if (originalRequest != null) {
					Object obj = originalRequest.getAttribute("cacheid");
					MaskUtils.logDebugWithMasking("Cache ID Provided by the invoking client", "cacheid",
							String.valueOf(obj));
					// Clients without cookie support get the cache id back as a result parameter,
					// and a missing isCookieSupported attribute counts as unsupported.
					boolean isCookieSupported = (originalRequest.getAttribute("isCookieSupported") != null)
							&& (Boolean) originalRequest.getAttribute("isCookieSupported");
					if (!isCookieSupported && obj != null) {
						res.addStringParam("cacheid", (String) obj);
					}
				}
			}
		}
		// Store the session parameters in session.
		if (!MiddlewareUtils.isResponsePassThrough(service)) {
			// Pass-through responses skip this step, so any outputs they mark for the session stay
			// in the result.
			List<Param> osparams = service.getServiceOutput().getParams();
			List<com.solvavo.middleware.dataobject.Param> removeList = new ArrayList<>();
			for (int i = 0; i < osparams.size(); i++) {
				com.solvavo.middleware.registry.vo.Param param = osparams.get(i);
				String name = param.getName();
				String target = param.getTarget();
				if ("session".equals(target)) {
					if (session == null) {
						// Any output declared with the session target requires a session, even
						// when the result lacks that parameter.
						throw new ProcessorException(Opstatus.CONNECTOR_SESSION_NOT_EXIST, svcID);
					}
					com.solvavo.middleware.dataobject.Param pr = res.getParamByName(name);
					if (pr != null) {
						MaskUtils.logDebugWithMasking("Setting the session attribute", pr.getName(), pr.getValue());
						session.setAttribute(pr.getName(), pr.getValue());
						// Parameters are collected here and removed after the loop, so values put
						// into the session are not returned to the client.
						removeList.add(pr);
					}
				}
			}
			if (!removeList.isEmpty()) {
				LOGGER.debug(
						"Removing the parameters which are part of the session from the result object and retaining them in session");
				removeList.forEach(res::removeParam);
			}
			String resString = null;
			// The JSON conversion runs only when payload logging or debug logging is on, and a
			// conversion failure is only logged.
			if (DatasourcePayloadLogger.isEnabled() || LOGGER.isDebugEnabled()) {
				try {
					resString = ResultToJSON.debugConvert(res);
					LOGGER.debug("Service response : {}", resString);
					DatasourcePayloadLogger.log("Datasource Payload response for Service : %s", service.getId());
					DatasourcePayloadLogger.log("Datasource Payload response : %s", resString);
				} catch (Exception je) {
					LOGGER.debug("Error in Result Object Conversion to Json", je);
				}
			}
		}
	}

	@Override
	public Connector getConnector(String serviceType) throws ProcessorException {
		// Loading and reading use separate lock sections; loadConnector has already stored the
		// entry, and entries are never removed.
		loadConnector(serviceType);
		synchronized (connectors) {
			return connectors.get(serviceType);
		}
	}

	AsyncConnector getAsyncConnector(String serviceType) throws ProcessorException {
		loadConnector(serviceType);
		// This locks connectors rather than asyncConnectors, because loadConnector writes both
		// maps under the connectors lock.
		synchronized (connectors) {
			return asyncConnectors.get(serviceType);
		}
	}

	/**
	 * Loads both connectors for a service type once, under the connectors lock. The configuration
	 * parameter named by the type gives the connector class, and an optional parameter named
	 * "async-" plus the type gives an async class; without it, the sync connector is wrapped. For
	 * a type T, the entries T and async-T are read.
	 */
	private void loadConnector(String serviceType) throws ProcessorException {
		// Check if we already have this connector in cache
		synchronized (connectors) {
			Connector connector = connectors.get(serviceType);
			if (connector != null) {
				return;
			}
			// Get the connector class specified for service type in config
			Attribute attr = config.getParameter(serviceType);
			Attribute asyncAttr = config.getParameter("async-" + serviceType);
			if (attr == null) {
				// An unconfigured service type is rejected before any class is loaded.
				throw new ProcessorException(Opstatus.PROCESSOR_SERVICE_TYPE_INVALID);
			}
			String className = (String) attr.value_;
			String asyncClassName = asyncAttr != null ? (String) asyncAttr.value_ : null;
			AsyncConnector asyncConnector;
			// Load the connector
			try {
				connector = (Connector) MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(className);
				asyncConnector = asyncClassName != null
						? (AsyncConnector) MiddlewareClassloaderFactory.getClassLoaderManager()
								.getInstance(asyncClassName)
						: new WrapperAsyncConnector(connector);
			} catch (Exception ex) {

				// Any creation failure, including a failed cast, is reported with the sync class
				// name and nothing is cached, so a later call tries again.
				throw new ProcessorException(ex, Opstatus.PROCESSOR_LOADING_CONNECTOR_FAILED, className);
			}
			// Both maps are filled together, so whenever a connector is present its async
			// counterpart is too, which getAsyncConnector depends on.
			connectors.put(serviceType, connector);
			asyncConnectors.put(serviceType, asyncConnector);
		}
	}

}
