/*
 * Turns an incoming data request into an app-registry lookup and hands the service it finds to a
 * subclass. execute first makes sure the request carries an app cache under "appregistry_Cache".
 * It then stores an events-registration function on the request, resolves the service from appID,
 * serviceID and API version, and finally calls the abstract invokeService. Subclasses share the
 * per-type connector maps, along with the processor name and configuration that initConfig sets
 * once.
 */
package com.solvavo.middleware.services;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.AsyncConnector;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.ConnectorObserver;
import com.solvavo.middleware.connectors.ServiceEventsMetadata;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base implementation of ServiceDelegate with common methods and functionalities.
 */
public abstract class AbstractServiceDelegate implements Processor {
	private static final Logger LOGGER = LogManager.getLogger(AbstractServiceDelegate.class);

	// service type -> connector instance
	protected final Map<String, Connector> connectors = new HashMap<>();
	/**
	 * Async counterpart of connectors, keyed by the same service type; ServiceDelegate fills both
	 * maps together.
	 */
	protected final Map<String, AsyncConnector> asyncConnectors = new HashMap<>();
	protected boolean initialized = false;
	protected String processorName;
	protected Configuration config;

	@Override
	public void initConfig(String processorName, Configuration config) {
		// Only the first call takes effect, so a processor keeps the name and configuration it was
		// first given even if initConfig is called again with other values.
		if (!initialized) {
			this.processorName = processorName;
			this.config = config;
			initialized = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.processor.Processor#execute(com.solvavo.
	 * middleware .controller.DataControllerRequest,
	 * com.solvavo.middleware.controller.DataControllerResponse)
	 */
	@Override
	public void execute(DataControllerRequest request, DataControllerResponse response) throws ProcessorException {
		// The process-wide KonyAppCache is used only when no cache is already on the request,
		// because the lookup reads the cache from this attribute; a caller can supply its own
		// cache this way.
		if (request.getAttribute("appregistry_Cache") == null) {
			request.setAttribute("appregistry_Cache", KonyAppCache.getInstance());
		}
		// This is to enable the events capability for the service layer.
		prepareEventsBehaviour(request);
		// lookup service in app registry
		Service service = validateRequestAndLookupService(request);
		invokeService(service, request, response);
	}

	protected Service validateRequestAndLookupService(DataControllerRequest request) throws ProcessorException {
		LOGGER.debug("Processor Name: {}", processorName);
		String serviceID, appID;

		serviceID = request.getParameter("serviceID");
		appID = request.getParameter("appID");
		String apiVersion = request.getHeader("X-Kony-API-Version");
		// The "rver" metric records the header as received, possibly blank, while "svcver" records
		// the version actually used after the fallback below.
		MetricsUtils.addParamToMetricsBean(request, "rver", apiVersion);
		AppCache appCache = (AppCache) request.getAttribute("appregistry_Cache");
		if (StringUtils.isBlank(apiVersion)) {
			// With no usable header, the version comes from the app's runtime setting in the
			// cache.
			apiVersion = MiddlewareUtils.getRuntimeVersion(appCache, appID);
		}
		MetricsUtils.addParamToMetricsBean(request, "svcver", apiVersion);

		LOGGER.debug("Service ID: {}, App ID: {}", serviceID, appID);
		// Both IDs are required, and a missing appID is reported before a missing serviceID, each
		// with its own opstatus.
		if (StringUtils.isBlank(appID)) {
			throw new ProcessorException(Opstatus.PROCESSOR_APPID_MISSING);
		}

		if (StringUtils.isBlank(serviceID)) {
			throw new ProcessorException(Opstatus.PROCESSOR_SERVICEID_MISSING);
		}

		// Lookup app in registry.
		ApplicationMetadata appMetadata = (ApplicationMetadata) appCache
				.getAppMetadata(new AppVersion(appID, apiVersion));

		// Lookup service in app metadata.
		ServiceMetadata serviceMetadata = appMetadata.getServiceMetadata(serviceID);
		// The app is found by appID together with the resolved API version, so one appID can yield
		// different service definitions per version.
		return serviceMetadata.getService();
	}

	/**
	 * Stores a function under "ObserverRegistration" on the request. It takes a connector observer
	 * and an event notifier and returns a consumer of service events metadata, so later stages of
	 * the same request can read it from that attribute.
	 */
	protected void prepareEventsBehaviour(DataControllerRequest request) {
		BiFunction<ConnectorObserver, DataAdapterEventNotifier, Consumer<ServiceEventsMetadata>> registerObserverAndAddEventsPraparation = (
				invokingConnectorObserver, connector) -> eventsMetadataObject -> {

				};
		RequestUtils.setAttribute(request, "ObserverRegistration",
				registerObserverAndAddEventsPraparation);
	}

	/**
	 * Executes the specified service with the request and the response.
	 * 
	 * @param service
	 *            the service to execute
	 * @param request
	 *            containing the parameters to be set
	 * @param response
	 *            containing the operation status
	 * @return the result
	 */
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ProcessorException {
		invokeService(service, request, response);
		// Relies on invokeService placing the outcome in the "results" attribute, as
		// ServiceDelegate.handleResult does.
		return (Result) request.getAttribute("results");
	}

	/**
	 * Method to invoke the actual service
	 */
	public abstract void invokeService(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ProcessorException;

	/**
	 * Returns the connector configured for a service type; in ServiceDelegate it is loaded on
	 * first use and cached.
	 */
	public abstract Connector getConnector(String serviceType) throws ProcessorException;

}
