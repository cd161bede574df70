/*
 * Builds the objects that let custom object-service processors read and change a request, and runs
 * the configured pre-processor. The methods share state through servlet request attributes:
 * "requestcontext" and "uricontext" give the tenant, service id and processor configuration, and
 * "REQUEST_PAYLOAD" and "REQUEST_MANAGER" carry the payload and manager back to later steps.
 * prepareFabricRequestManager and createFabricRequestChain produce the manager and chain that
 * executeRequestProcessor hands to the custom pre-processor. Afterwards,
 * getInputStreamFromCustomProcessor picks the body stream and updateOperationFromCustomCode copies
 * the chosen operation back into the request context. Those attributes must already be set before
 * any of these methods is called.
 */
package com.solvavo.middleware.appservices.custom.processors.util;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.PayloadHandler;
import com.solvavo.middleware.api.processor.QueryParamsHandler;
import com.solvavo.middleware.api.processor.SessionHandler;
import com.solvavo.middleware.api.processor.impl.FabricRequestChainImpl;
import com.solvavo.middleware.api.processor.impl.Headers;
import com.solvavo.middleware.api.processor.impl.HeadersHandlerImpl;
import com.solvavo.middleware.api.processor.impl.ProcessorInfo;
import com.solvavo.middleware.api.processor.impl.QueryParamsHandlerImpl;
import com.solvavo.middleware.api.processor.impl.RequestPayload;
import com.solvavo.middleware.api.processor.impl.RequestPayloadHandlerImpl;
import com.solvavo.middleware.api.processor.impl.SessionHandlerImpl;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.api.processor.manager.impl.FabricRequestManagerImpl;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.classloader.ClassLoaderUtils;
import com.solvavo.middleware.common.objectservice.ObjectServicePostProcessor;
import com.solvavo.middleware.common.objectservice.ObjectServicePreProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MiddlewarePayloadParsingUtil;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("squid:S2696")
public final class ObjectServicePreProcessorUtil {

	private static final Logger LOGGER = LogManager.getLogger(ObjectServicePreProcessorUtil.class);

	/**
	 * Only static helpers live here, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private ObjectServicePreProcessorUtil() {

	}

	/**
	 * Gathers headers, session, query parameters and payload into handlers, and adds a services
	 * manager for the current tenant and operation. The "requestcontext" attribute must be
	 * present, because its tenant bean is read without a null check.
	 */
	public static FabricRequestManager prepareFabricRequestManager(final HttpServletRequest httpServletRequest,
			RequestPayload requestPayload) {

		LOGGER.debug("Inside prepareFabricRequestWrapper()");
		final HeadersHandler headersHandler = createRequestHeadersHandler(httpServletRequest);
		// HttpServletRequest.getSession() creates a session when none exists, so calling this
		// method can start a new session.
		final SessionHandler sessionHandler = new SessionHandlerImpl(httpServletRequest.getSession());
		final QueryParamsHandler queryParamsHandler = createQueryParamsHandler(httpServletRequest);

		final PayloadHandler payloadHandler = new RequestPayloadHandlerImpl(httpServletRequest, requestPayload);

		final RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(httpServletRequest,
				"requestcontext");
		// Operation data comes from the request context, so the services manager starts out
		// pointing at the operation the URI resolved to.
		final OperationData currentOperationData = MiddlewareUtils.prepareOperationData(requestContext);

		final MetricsBean metricsBean = (MetricsBean) httpServletRequest.getAttribute("metricsBean");
		final CacheDirector cacheDirector = CacheUtils.getCacheDirector(httpServletRequest);
		final ServicesManager servicesManager = MiddlewareUtils.createServicesManager(httpServletRequest,
				requestContext.getTenantBean(), currentOperationData, metricsBean, cacheDirector);

		return new FabricRequestManagerImpl(servicesManager, payloadHandler, headersHandler, sessionHandler,
				queryParamsHandler);
	}

	/**
	 * True only when processor info exists and its request-processor name has a non-whitespace
	 * character; a name of "  " counts as not configured.
	 */
	public static boolean hasRequestProcessorConfigured(UriContext uriContext, RequestContext requestContext) {

		final ProcessorInfo processorInfo = uriContext.getCustomProcesorInfo(requestContext);

		return processorInfo != null && StringUtils.isNotBlank(processorInfo.getRequestProcessorName());
	}

	/**
	 * Processor info is read again from the URI context and is not null-checked here, so callers
	 * should first confirm hasRequestProcessorConfigured.
	 */
	public static void executeRequestProcessor(final HttpServletRequest request, FabricRequestManager fabricRequestManager,
			FabricResponseManager fabricResponseManager, RequestContext requestContext, UriContext uriContext,
			FabricRequestChain requestChain) throws Exception {

		final ProcessorInfo processorInfo = uriContext.getCustomProcesorInfo(requestContext);
		// The service id is the key used to load the request processor, as createFabricRequestChain
		// does for the response processor.
		final String serviceId = requestContext.getServiceId();
		final String requestProcessorName = processorInfo.getRequestProcessorName();

		LOGGER.debug(
				"Inside executeRequestProcessor() with request processor name [{}] under [{}] jar module for the service [{}]",
				requestProcessorName, processorInfo.getJarModule(), serviceId);

		// Try-with-resources closes the metrics timer after the processor returns or throws, so
		// the recorded time covers both class loading and execution.
		try (final AutoCloseable processorTimer = MonitoringUtils.createMetricsTimerFromHttpRequest(request,
				PrePostProcessorInfo.OBJECT_SERVICE_PRE_PROCESSOR.getTimerCategory(), PrePostProcessorInfo.OBJECT_SERVICE_PRE_PROCESSOR.getMetricsTimerName())) {
			// The class is resolved by service id, jar module and class name, then cast; a class
			// that is not an ObjectServicePreProcessor throws ClassCastException, which is caught
			// below.
			final ObjectServicePreProcessor requestProcessorInstance = (ObjectServicePreProcessor) ClassLoaderUtils
					.getCustomClassInstance(serviceId, processorInfo.getJarModule(), requestProcessorName);

			requestProcessorInstance.execute(fabricRequestManager, fabricResponseManager, requestChain);
		} catch (final Throwable e) {
			throw new FabricCustomCodeException(e,
				Opstatus.CUSTOM_CODE_REQUEST_PROCESSOR_EXECUTION_FAILED, requestProcessorName);
		}
	}

	/**
	 * Chooses the stream the rest of the pipeline reads as the request body, preferring a payload
	 * the pre-processor replaced.
	 */
	public static InputStream getInputStreamFromCustomProcessor(final HttpServletRequest request, RequestContext requestContext)
			throws IOException {

		InputStream inputStream = null;

		final UriContext uriContext = (UriContext) RequestUtils.getAttribute(request, "uricontext");

		// With no request processor configured, the raw servlet stream is used directly and
		// "REQUEST_PAYLOAD" is never read.
		if (hasRequestProcessorConfigured(uriContext, requestContext)) {
			LOGGER.debug("Request processor configured. So trying to get the stream from custom code.");

			final RequestPayload requestPayload = (RequestPayload) RequestUtils.getAttribute(request,
					"REQUEST_PAYLOAD");

			// A non-null input payload means custom code set a new body; its typed value under
			// "jsondata" is cast to InputStream.
			if (requestPayload.getInputPayload() != null) {

				LOGGER.debug("Found modified stream from request processor.");
				inputStream = (InputStream) requestPayload.getInputPayload().getTypedPayload("jsondata");

			} else {

				LOGGER.debug("No modification done to the stream in request processor. So returning the stream from request.");
				// A configured processor that left the payload unset still yields the original
				// request stream, so the body is read from the servlet either way.
				inputStream = request.getInputStream();
			}

		} else {
			LOGGER.debug("Request processor not configured. So returning the input stream from request.");
			inputStream = request.getInputStream();
		}

		return inputStream;
	}

	/**
	 * The chain carries a response processor only when one is configured; otherwise it is built
	 * with a null post-processor.
	 */
	public static FabricRequestChain createFabricRequestChain(final HttpServletRequest httpServletRequest,
			final HttpServletResponse httpServletResponse, FilterChain filterChain,
			FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager) throws ConnectorException {

		LOGGER.debug("Creating Request Chain.");

		RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(httpServletRequest, "requestcontext");
		UriContext uriContext = (UriContext) RequestUtils.getAttribute(httpServletRequest, "uricontext");

		ObjectServicePostProcessor postProcessorInstance = null;

		// Configuration is checked through the post-processor helper so the same rule decides both
		// loading here and later response handling.
		if (ObjectServicePostProcessorUtil.hasResponseProcessorConfigured(uriContext, requestContext)) {
			final String serviceId = requestContext.getServiceId();
			ProcessorInfo processorInfo = uriContext.getCustomProcesorInfo(requestContext);

			LOGGER.debug("Injecting post processor instance of [{}] into request chain",
					processorInfo.getResponseProcessorName());

			// Loaded with the same service-id, jar-module and class-name lookup as the request
			// processor, but here load failures are not wrapped.
			postProcessorInstance = (ObjectServicePostProcessor) ClassLoaderUtils.getCustomClassInstance(serviceId,
					processorInfo.getJarModule(), processorInfo.getResponseProcessorName());
		}

		return new FabricRequestChainImpl(httpServletRequest, httpServletResponse, filterChain, fabricRequestManager,
				fabricResponseManager, postProcessorInstance);
	}

	/**
	 * After custom code runs, its services manager may point at a different operation; this writes
	 * that operation id into the request context as the default.
	 */
	public static void updateOperationFromCustomCode(final HttpServletRequest request) throws AppRegistryException {
		LOGGER.debug("Updating the operation from custom code.");

		final FabricRequestManager requestManager = (FabricRequestManager) RequestUtils.getAttribute(request,
				"REQUEST_MANAGER");

		final RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(request, "requestcontext");

		// Without a "REQUEST_MANAGER" attribute the request context keeps its current default
		// operation.
		if (requestManager != null) {
			requestContext
					.setDefaultOperation(requestManager.getServicesManager().getOperationData().getOperationId());
		}
	}

	public static HeadersHandler createRequestHeadersHandler(final HttpServletRequest request) {

		LOGGER.debug("Creating headers handler with all the headers in the request.");

		final HeadersHandler headersHandler = new HeadersHandlerImpl(new Headers());

		// Each header name is paired with request.getHeader(name), which returns only the first
		// value of a header that repeats.
		Enumerations.forEach(request.getHeaderNames(), request::getHeader, headersHandler::addHeader);

		return headersHandler;
	}

	public static QueryParamsHandler createQueryParamsHandler(final HttpServletRequest request) {

		LOGGER.debug("Creating query params handler.");
		// The raw query string is parsed into a name-to-value map, one value per name, and wrapped
		// so processors can read and change it.
		final Map<String, String> queryParams = MiddlewarePayloadParsingUtil.parseQueryParams(request.getQueryString());

		return new QueryParamsHandlerImpl(queryParams);
	}
}
