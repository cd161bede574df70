/*
 * Servlet filter for the AppServices servlet that runs the custom request and response processors
 * configured for an object service call. It builds request and response managers for the current
 * request, folds any frontend path parameters into them and records them on the request as the
 * current flow. It then builds the request chain, which already holds any response processors.
 * Configured request processors run ahead of that chain; otherwise the chain runs directly.
 * Afterwards the filter restores the parent flow's state and lets ObjectServiceUtil write the
 * final result.
 */
package com.solvavo.middleware.appservices.custom.processors.filter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.impl.RequestPayload;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.custom.processors.util.ObjectServicePostProcessorUtil;
import com.solvavo.middleware.appservices.custom.processors.util.ObjectServicePreProcessorUtil;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.RequestUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Map;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles executing all the custom code configured for object service flow.
 */
@IntegrationCustomFilter(filterOrder = 40, servletNames = {"AppServices"}, defaultFilter = true)
public class CustomProcessorsFilter extends AbstractFilter {

	private static final Logger LOGGER = Logger.getLogger(CustomProcessorsFilter.class);  
        
	@Override
	protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws Exception {
	    
	    Optional<TemnSpan> span = Tracer.createSpan(getClass(), "doFilterCore");
		RequestPayload requestPayload = new RequestPayload();
		// The same RequestPayload instance goes into the request manager's payload handler and is
		// later stored on the request under REQUEST_PAYLOAD.
		FabricRequestManager fabricRequestManager = ObjectServicePreProcessorUtil.prepareFabricRequestManager(request, requestPayload);
		FabricResponseManager fabricResponseManager = ObjectServicePostProcessorUtil.prepareFabricResponseManager(response);
        RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(request, "requestcontext");
        // Path parameters are merged before the managers are stored and before any processor runs,
        // so processors see them as ordinary query parameters or payload fields.
        updateFabricRequestManagerForFrontendUrl(request, fabricRequestManager, requestContext);
		// This pushes the current flow onto the request's manager stack, and the pop in
		// setFabricRequestAndResponseManagerForParentFlow below must stay paired with it.
		ObjectServicePreProcessorUtil.setFabricRequestResponseManagerInRequest(request, fabricRequestManager, fabricResponseManager, 
														   requestPayload, requestContext);
		UriContext uriContext = (UriContext) RequestUtils.getAttribute(request, "uricontext");
		// The chain is built before deciding on preprocessors because executeRequestProcessor is
		// handed it as the chain that continues the request; it already holds any configured
		// response processors.
		FabricRequestChain requestChain = ObjectServicePreProcessorUtil.createFabricRequestChain(request, response, chain,
														  fabricRequestManager, fabricResponseManager);
		if(ObjectServicePreProcessorUtil.hasRequestProcessorConfigured(uriContext, requestContext)) {
			LOGGER.D().debugLog(Logger.T, "About to execute request processor.");
			ObjectServicePreProcessorUtil.executeRequestProcessor(request, fabricRequestManager, fabricResponseManager, 
									   requestContext, uriContext, requestChain);
		}else {
			LOGGER.D().debugLog(Logger.T, "Preprocessor not configured.");
			requestChain.execute();
		}
		// Restores the parent flow's state from the manager stack before processFinalResult runs.
		ObjectServicePreProcessorUtil.setFabricRequestAndResponseManagerForParentFlow(request);
		ObjectServiceUtil.processFinalResult(request, response);
		Tracer.stopSpan(span);
	}
	
		
    // Frontend path parameters become query parameters for GET and DELETE (matched
    // case-insensitively) and JSON body fields for every other method, where they overwrite body
    // fields of the same name. Example: {id=7} on a POST with body {"name":"x"} gives
    // {"name":"x","id":"7"}. requestContext must not be null, because it is read before any check.
    @SuppressWarnings("unchecked")
    protected void updateFabricRequestManagerForFrontendUrl(HttpServletRequest request,
            FabricRequestManager fabricRequestManager, RequestContext requestContext) {
        
        Map<String, String> pathParams = (Map<String, String>)RequestUtils.getAttribute(request, "frontend_path_params");
        String reqMethod = requestContext.getRequestedMethod();
        if(pathParams != null  && !pathParams.isEmpty()) {
            if(OperationEnum.get.name().equalsIgnoreCase(reqMethod) 
                    || OperationEnum.delete.name().equalsIgnoreCase(reqMethod) ) {
                pathParams.forEach((k,v) -> fabricRequestManager.getQueryParamsHandler().addParameter(k, v));
            } else {
                // A missing body is replaced by an empty JSON object so the parameters still have
                // somewhere to go; any body that is present must be a JSON object.
                JsonElement payload = getPayloadAsJson(fabricRequestManager);
                pathParams.forEach((k,v) -> payload.getAsJsonObject().addProperty(k, v));
                fabricRequestManager.getPayloadHandler().updatePayloadAsJson(payload);
            }
        }
    }
    
    // Answers true to the base class's swallowServletException query for every request.
    @Override
    protected boolean swallowServletException() {
	    return true;
	}
    
    private JsonElement getPayloadAsJson(FabricRequestManager fabricRequestManager) {
        JsonElement payload = fabricRequestManager.getPayloadHandler().getPayloadAsJson();
        if(payload == null) {
            payload = new JsonObject();
        }
        return payload;
    }

        
}
