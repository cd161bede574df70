/*
 * Static helpers for handling the response after an object-service call: one assembles a response
 * manager around the servlet response, the other decides whether the current operation names a
 * response processor. The class holds no state.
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

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public final class ObjectServicePostProcessorUtil {

    /**
     * Each call builds a new payload handler and a new, empty header set, so no handler state is
     * shared between responses.
     */
    public static FabricResponseManager prepareFabricResponseManager(HttpServletResponse response) {
        PayloadHandler payloadHandler = new ResponsePayloadHandlerImpl();
        HeadersHandler headersHandler = new HeadersHandlerImpl(new Headers());
        return new FabricResponseManagerImpl(payloadHandler, headersHandler, response);
    }

    /**
     * Verifies if response processor is configured
     * 
     * @param uriContext
     * @param requestContext
     * @return true if response processor is configured for current operation
     */
    public static boolean hasResponseProcessorConfigured(UriContext uriContext, RequestContext requestContext) {
        ProcessorInfo processorInfo = uriContext.getCustomProcesorInfo(requestContext);
        // Returns false when no processor info is found, and also when the response processor name
        // is null, empty or only whitespace (for example " ").
        return processorInfo != null && StringUtils.isNotBlank(processorInfo.getResponseProcessorName());
    }

    /**
     * Private so the utility class cannot be instantiated.
     */
    private ObjectServicePostProcessorUtil() {

    }
}
