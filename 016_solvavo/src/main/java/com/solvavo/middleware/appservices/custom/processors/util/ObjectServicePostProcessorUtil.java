/*
 * Builds the response-side manager and tells whether a response processor is configured for the
 * current URI. Each call to prepareFabricResponseManager pairs a new response payload handler with
 * a new, empty header set, so responses never share headers.
 * ObjectServicePreProcessorUtil.createFabricRequestChain uses the check to decide whether to load
 * a post-processor.
 */
package com.solvavo.middleware.appservices.custom.processors.util;

import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.PayloadHandler;
import com.solvavo.middleware.api.processor.impl.Headers;
import com.solvavo.middleware.api.processor.impl.HeadersHandlerImpl;
import com.solvavo.middleware.api.processor.impl.ProcessorInfo;
import com.solvavo.middleware.api.processor.impl.ResponsePayloadHandlerImpl;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.api.processor.manager.impl.FabricResponseManagerImpl;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;

import org.apache.commons.lang3.StringUtils;

public final class ObjectServicePostProcessorUtil {

	private ObjectServicePostProcessorUtil() {

	}

	public static FabricResponseManager prepareFabricResponseManager() {

		final PayloadHandler payloadHandler = new ResponsePayloadHandlerImpl();
		final HeadersHandler headersHandler = new HeadersHandlerImpl(new Headers());

		return new FabricResponseManagerImpl(payloadHandler, headersHandler);
	}

	public static boolean hasResponseProcessorConfigured(UriContext uriContext, RequestContext requestContext) {

		final ProcessorInfo processorInfo = uriContext.getCustomProcesorInfo(requestContext);

		// False when no processor info exists or when the response processor name is null, empty
		// or whitespace; for example a name of " " counts as not configured.
		return processorInfo != null && StringUtils.isNotBlank(processorInfo.getResponseProcessorName());
	}
}
