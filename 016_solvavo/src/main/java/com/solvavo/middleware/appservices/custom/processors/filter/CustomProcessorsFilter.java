/*
 * Runs custom request and response processors around the AppServices servlet as a default filter.
 * It builds a request payload plus request and response managers and stores them as request
 * attributes. It then builds a request chain that may carry a response processor, and either hands
 * that chain to the configured request processor or runs it directly. Finally it calls
 * ObjectServiceUtil.processFinalResult. Earlier filters must already have set the "requestcontext"
 * and "uricontext" attributes.
 */
package com.solvavo.middleware.appservices.custom.processors.filter;

import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.impl.RequestPayload;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.custom.processors.util.ObjectServicePostProcessorUtil;
import com.solvavo.middleware.appservices.custom.processors.util.ObjectServicePreProcessorUtil;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.RequestUtils;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@IntegrationCustomFilter(filterOrder = 40, servletNames = {
		"AppServices" }, defaultFilter = true)
public class CustomProcessorsFilter extends AbstractFilter {

	private static final Logger LOGGER = LogManager.getLogger(CustomProcessorsFilter.class);

	@Override
	protected void doFilterCore(final HttpServletRequest request, final HttpServletResponse response,
			FilterChain chain) throws Exception {

		final RequestPayload requestPayload = new RequestPayload();
		// The payload object passed here is the same one stored under REQUEST_PAYLOAD, so the
		// request manager and later readers of that attribute share one instance.
		final FabricRequestManager fabricRequestManager = ObjectServicePreProcessorUtil
				.prepareFabricRequestManager(request, requestPayload);
		final FabricResponseManager fabricResponseManager = ObjectServicePostProcessorUtil
				.prepareFabricResponseManager();

		// These attribute keys are how later code finds the managers again;
		// getInputStreamFromCustomProcessor reads REQUEST_PAYLOAD and
		// updateOperationFromCustomCode reads REQUEST_MANAGER.
		RequestUtils.setAttribute(request, "REQUEST_PAYLOAD", requestPayload);

		RequestUtils.setAttribute(request, "REQUEST_MANAGER", fabricRequestManager);
		RequestUtils.setAttribute(request, "RESPONSE_MANAGER", fabricResponseManager);

		final RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(request, "requestcontext");
		final UriContext uriContext = (UriContext) RequestUtils.getAttribute(request, "uricontext");

		// The chain is built before the branch so both paths share it; any response processor is
		// loaded at this point, before a request processor has run.
		final FabricRequestChain requestChain = ObjectServicePreProcessorUtil.createFabricRequestChain(request,
				response, chain, fabricRequestManager, fabricResponseManager);

		if (ObjectServicePreProcessorUtil.hasRequestProcessorConfigured(uriContext, requestContext)) {
			LOGGER.debug("About to execute request processor.");
			// The request processor receives the chain, so whether the rest of the filter chain
			// runs is up to that processor.
			ObjectServicePreProcessorUtil.executeRequestProcessor(request, fabricRequestManager,
					fabricResponseManager, requestContext, uriContext, requestChain);
		} else {
			LOGGER.debug("Preprocessor not configured.");
			// With no request processor, the chain runs at once.
			requestChain.execute();
		}

		// Runs after either branch, including when a request processor chose not to continue the
		// chain.
		ObjectServiceUtil.processFinalResult(request, response);
	}

	@Override
	protected boolean swallowServletException() {
		return true;
	}
}
