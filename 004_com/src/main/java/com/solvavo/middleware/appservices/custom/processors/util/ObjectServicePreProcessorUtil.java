/*
 * Static helpers that assemble and track the per-request objects used by custom object service
 * processors. A request manager is built from the servlet request's headers, session, query string
 * and payload, plus a services manager. Processor classes are loaded by comma-separated name into
 * queues that FabricPreprocessorsChain and FabricRequestChainImpl run. Each flow's managers are
 * wrapped in a FabricDataManager, exposed through the REQUEST_MANAGER, RESPONSE_MANAGER and
 * REQUEST_PAYLOAD attributes, and pushed onto a stack under REQUEST_RESPONSE_MANAGERS.
 * setFabricRequestResponseManagerInRequest pushes a flow and
 * setFabricRequestAndResponseManagerForParentFlow pops it, so callers must pair these calls for
 * nested flows to unwind.
 */
package com.solvavo.middleware.appservices.custom.processors.util;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.PayloadHandler;
import com.solvavo.middleware.api.processor.QueryParamsHandler;
import com.solvavo.middleware.api.processor.SessionHandler;
import com.solvavo.middleware.api.processor.impl.FabricPreprocessorsChain;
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
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.classloader.ClassLoaderUtils;
import com.solvavo.middleware.common.objectservice.ObjectServicePostProcessor;
import com.solvavo.middleware.common.objectservice.ObjectServicePreProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.builder.FabricDataManager;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MiddlewarePayloadParsingUtil;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public final class ObjectServicePreProcessorUtil {

    private static final Logger LOGGER = Logger.getLogger(ObjectServicePreProcessorUtil.class);
       
    /**
     * The constructor is private because every member is static.
     */
    private ObjectServicePreProcessorUtil(){}
    
    /**
     * The requestcontext attribute must already be set, since it is dereferenced without a null
     * check. HttpServletRequest.getSession() creates a session when none exists, so building a
     * manager always leaves the request with one.
     */
    public static FabricRequestManager prepareFabricRequestManager(
            HttpServletRequest httpServletRequest, RequestPayload requestPayload) {
        LOGGER.D().debugLog(Logger.T, "Inside prepareFabricRequestWrapper()");
        HeadersHandler headersHandler = createRequestHeadersHandler(httpServletRequest);
        SessionHandler sessionHandler = new SessionHandlerImpl(httpServletRequest.getSession());
        QueryParamsHandler queryParamsHandler = createQueryParamsHandler(httpServletRequest);
        // The caller's RequestPayload is shared with this handler; the caller later stores the
        // same instance under REQUEST_PAYLOAD.
        PayloadHandler payloadHandler = new RequestPayloadHandlerImpl(httpServletRequest, requestPayload);
        
        RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(httpServletRequest,
                "requestcontext");
        OperationData currentOperationData = MiddlewareUtils.prepareOperationData(requestContext);

        MetricsBean metricsBean = (MetricsBean) httpServletRequest.getAttribute("metricsBean");

        // A missing gateway wrapper is only logged, and the null is still passed on to
        // createServicesManager below.
        if (requestContext.getGateWayWrapper() == null) {
            LOGGER.D().debugLog(Logger.T, "{} not found, skipping gateway initialization ", new Object[] { "X-Kony-Authorization" });
        }

        CacheDirector cacheDirector = CacheUtils.getCacheDirector(httpServletRequest);
        ServicesManager servicesManager = MiddlewareUtils.createServicesManager(httpServletRequest,
                requestContext.getTenantBean(), currentOperationData, metricsBean, cacheDirector,
                requestContext.getGateWayWrapper(), MiddlewareUtils.populateDeviceRequestData(httpServletRequest));
        
        return new FabricRequestManagerImpl(servicesManager, payloadHandler, headersHandler, sessionHandler,
                queryParamsHandler, httpServletRequest);		
	}
    
    
    /**
     * Returns true only when processor info exists and its request processor name contains
     * non-whitespace text; a null, empty or blank name counts as not configured.
     */
    public static boolean hasRequestProcessorConfigured(UriContext uriContext, RequestContext requestContext) {
        ProcessorInfo processorInfo = uriContext.getCustomProcesorInfo(requestContext);
        return processorInfo != null && StringUtils.isNotBlank(processorInfo.getRequestProcessorName());
    }
    
    
    public static void executeRequestProcessor(HttpServletRequest request, FabricRequestManager fabricRequestManager,
            FabricResponseManager fabricResponseManager, RequestContext requestContext, UriContext uriContext,
            FabricRequestChain postProcessorRequestChain) throws Exception {

        // Looks up the same processor info as hasRequestProcessorConfigured and assumes that check
        // passed, since processorInfo is used without a null check.
        ProcessorInfo processorInfo = uriContext.getCustomProcesorInfo(requestContext);
        // Request processors are loaded under the app id here, whereas createFabricRequestChain
        // loads response processors under requestContext.getServiceId().
        String serviceId = requestContext.getAppId();
        String requestProcessorName = processorInfo.getRequestProcessorName();
        LOGGER.D().debugLog(Logger.T, "Inside executeRequestProcessor() with request processor name [{}] under [{}] jar module for the service [{}]",
                new Object[] { requestProcessorName, processorInfo.getJarModule(), serviceId });
        FabricRequestChain fabricRequestChainMain = null;
        // The timer is a resource of this try, so it is closed once the chain finishes or fails,
        // before the catch block runs.
        try(AutoCloseable timer = MonitoringUtils.createMetricsTimerFromHttpRequest(request,
                PrePostProcessorInfo.OBJECT_SERVICE_PRE_PROCESSOR.getTimerCategory(),
                PrePostProcessorInfo.OBJECT_SERVICE_PRE_PROCESSOR.getMetricsTimerName())){
            // Processor instances are created in the order their names are listed, and the queue
            // hands them to the chain in that same order.
            Queue<ObjectServicePreProcessor> requestPreprocessors = getPrePostProcessors(serviceId, requestProcessorName, processorInfo);
            fabricRequestChainMain = new FabricPreprocessorsChain(fabricRequestManager, fabricResponseManager,
                    postProcessorRequestChain, requestPreprocessors);
            fabricRequestChainMain.execute();
        } catch (Throwable e) {
            ObjectServiceUtil.handleException(e, fabricRequestChainMain, requestProcessorName);
        }
    }


    /**
     * Returns the body stream that a later stage should read. If a request processor is configured
     * and REQUEST_PAYLOAD holds an input payload, the result is that payload's "jsondata" entry;
     * in every other case it is the servlet's own input stream. When a processor is configured,
     * REQUEST_PAYLOAD must be present, because it is dereferenced.
     */
    public static InputStream getInputStreamFromCustomProcessor(HttpServletRequest request, RequestContext requestContext)
            throws IOException {
        InputStream inputStream = null;
        UriContext uriContext = (UriContext) RequestUtils.getAttribute(request, "uricontext");
        if (hasRequestProcessorConfigured(uriContext, requestContext)) {
            LOGGER.D().debugLog(Logger.T, "Request processor configured. So trying to get the stream from custom code.");
            RequestPayload requestPayload = (RequestPayload) RequestUtils.getAttribute(request, "REQUEST_PAYLOAD");
            if (requestPayload.getInputPayload() != null) {
                LOGGER.D().debugLog(Logger.T, "Found modified stream from request processor.");
                // The typed payload is cast to InputStream, so whatever is stored under jsondata
                // must be one.
                inputStream = (InputStream) requestPayload.getInputPayload().getTypedPayload("jsondata");
            } else {
                LOGGER.D().debugLog(Logger.T, "No modification done to the stream in request processor. So returning the stream from request.");
                inputStream = request.getInputStream();
            }
        } else {
            LOGGER.D().debugLog(Logger.T, "Request processor not configured. So returning the input stream from request.");
            inputStream = request.getInputStream();
        }
        return inputStream;
    }
    
	/**
	 * The requestcontext and uricontext attributes are needed here. Any response processors are
	 * instantiated now, so the chain holds their instances in listed order.
	 */
	public static FabricRequestChain createFabricRequestChain(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, FilterChain filterChain,
			FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager) throws Exception {
	    LOGGER.D().debugLog(Logger.T, "Creating Request Chain.");
	    RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(httpServletRequest, "requestcontext");
        UriContext uriContext = (UriContext) RequestUtils.getAttribute(httpServletRequest, "uricontext");
        
        // The queue starts empty so the chain always receives one, even when no response processor
        // is configured.
        Queue<ObjectServicePostProcessor> requestPostprocessors = new LinkedList<>();
        if (ObjectServicePostProcessorUtil.hasResponseProcessorConfigured(uriContext, requestContext)) {
            String serviceId = requestContext.getServiceId();
            ProcessorInfo processorInfo =  uriContext.getCustomProcesorInfo(requestContext);
            LOGGER.D().debugLog(Logger.T, "Injecting post processor instance of [{}] into request chain", new Object[] { processorInfo.getResponseProcessorName() });
            requestPostprocessors = getPrePostProcessors(serviceId, processorInfo.getResponseProcessorName(), processorInfo);
        }
        
        return new FabricRequestChainImpl(httpServletRequest, httpServletResponse, filterChain, fabricRequestManager, fabricResponseManager, requestPostprocessors);
    }
	
    /**
     * Copies the operation id from the current REQUEST_MANAGER's services manager into the request
     * context's default operation; when no manager is stored, it does nothing.
     */
    public static void updateOperationFromCustomCode(HttpServletRequest request) throws AppRegistryException {
        LOGGER.D().debugLog(Logger.T, "Updating the operation from custom code.");
        FabricRequestManager requestManager = (FabricRequestManager) RequestUtils.getAttribute(request, "REQUEST_MANAGER");
        RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(request, "requestcontext");
        if (requestManager != null) {
            requestContext.setDefaultOperation(requestManager.getServicesManager().getOperationData().getOperationId());
        }
    }
    
    /**
     * Each header name is paired with request.getHeader, which returns only the first value of a
     * repeated header, and added to a fresh Headers set.
     */
    public static HeadersHandler createRequestHeadersHandler(HttpServletRequest request) {
        LOGGER.D().debugLog(Logger.T, "Creating headers handler with all the headers in the request.");
        HeadersHandler headersHandler = new HeadersHandlerImpl(new Headers());
        Enumerations.forEach(request.getHeaderNames(), request::getHeader, headersHandler::addHeader);
        return headersHandler;
    }
    
	
	/**
	 * Works from getQueryString, which is the raw query string, so any decoding is left to
	 * parseQueryParams.
	 */
	public static QueryParamsHandler createQueryParamsHandler(HttpServletRequest request) {
        LOGGER.D().debugLog(Logger.T, "Creating query params handler.");
        Map<String, String> queryParams = MiddlewarePayloadParsingUtil
                .parseQueryParams(request.getQueryString());
        return new QueryParamsHandlerImpl(queryParams);
    }
    
    /**
     * Splits the list on commas without trimming, so "A,B" loads A then B, while "A, B" asks for "
     * B". String.split drops trailing empty entries, so "A," loads only A. Each name is
     * instantiated from the processor info's jar module under serviceId.
     */
    public static<T> Queue<T> getPrePostProcessors(String serviceId, String prePostProcessors,
            ProcessorInfo processorInfo) throws Exception {
        String[] processorNames = prePostProcessors.split(",");
        LOGGER.D().debugLog(Logger.T, "Pre/Post processor names: {}", new Object[] { prePostProcessors });

        Queue<T> requestPreprocessors = new LinkedList<>();
        for (String processorName : processorNames) {
            // The cast to T is unchecked, so an instance of the wrong type only shows up when the
            // caller's chain uses it.
            T preProcessorObject = (T) ClassLoaderUtils.getCustomClassInstance(serviceId, processorInfo.getJarModule(), processorName);
            requestPreprocessors.add(preProcessorObject);
        }
        return requestPreprocessors;
    }
	
    /**
     * A null manager leaves everything unchanged, including requestcontext. Otherwise the three
     * manager attributes are set and requestcontext is replaced with the given parent context.
     */
    public static void setFabricDataManagerForCurrentExecution(HttpServletRequest request,
            FabricDataManager fabricDataManager, RequestContext parentRequestContext) {
        if (fabricDataManager != null) {
            setFabricDataManagerForCurrentExecution(request, fabricDataManager);
            RequestUtils.setAttribute(request, "requestcontext", parentRequestContext);
        }
    }

    /**
     * Only the current-flow attributes are set here; the stack under REQUEST_RESPONSE_MANAGERS is
     * not touched.
     */
    public static void setFabricDataManagerForCurrentExecution(HttpServletRequest request, 
			FabricDataManager fabricDataManager) {
        if (fabricDataManager != null) {
            RequestUtils.setAttribute(request, "REQUEST_MANAGER", fabricDataManager.getFabricRequestManager());
            RequestUtils.setAttribute(request, "RESPONSE_MANAGER", fabricDataManager.getFabricResponseManager());
            RequestUtils.setAttribute(request, "REQUEST_PAYLOAD", fabricDataManager.getRequestPayload());
        }
    }
	
    /**
     * The stack is created on first use and stored back on the request each time; the last pushed
     * entry is the flow running now.
     */
    public static void addFabricDataManagerToChain(HttpServletRequest request, FabricDataManager fabricDataManager) {
        Stack<FabricDataManager> fabricDataManagers = 
                (Stack<FabricDataManager>) RequestUtils.getAttribute(request, "REQUEST_RESPONSE_MANAGERS");
        fabricDataManagers = (fabricDataManagers == null) ? new Stack<>() : fabricDataManagers;
        fabricDataManagers.push(fabricDataManager);
        RequestUtils.setAttribute(request, "REQUEST_RESPONSE_MANAGERS", fabricDataManagers);
    }
    
    /**
     * Returns null if no flow has been pushed on this request yet.
     */
    public static Stack<FabricDataManager> getFabricRequestResponse(HttpServletRequest request){
        return (Stack<FabricDataManager>) RequestUtils.getAttribute(request, "REQUEST_RESPONSE_MANAGERS");
    }
	
    /**
     * Wraps the managers together with requestContext, makes them the current flow and pushes them
     * onto the stack. Each call needs a matching setFabricRequestAndResponseManagerForParentFlow.
     */
    public static void setFabricRequestResponseManagerInRequest(HttpServletRequest request,
            FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager, 
            RequestPayload requestPayload, RequestContext requestContext) {
        FabricDataManager fabricDataManager = new FabricDataManager(fabricRequestManager, fabricResponseManager,
                                                                    requestPayload, requestContext);
        setFabricDataManagerForCurrentExecution(request, fabricDataManager);
        addFabricDataManagerToChain(request, fabricDataManager);
    }
    
    // Pops the current flow's managers and restores the parent flow's managers and request context.
    public static void setFabricRequestAndResponseManagerForParentFlow(HttpServletRequest request) {
        // Expects at least one flow pushed by setFabricRequestResponseManagerInRequest, since the
        // stack is used without a null check.
        Stack<FabricDataManager> fabricDataManagers = getFabricRequestResponse(request);
        FabricDataManager fabricDataManagerContainingParentReqContext = null;
        
        // With two or more entries, the current flow is popped and the parent's managers are
        // restored below.
        if(fabricDataManagers.isEmpty() || fabricDataManagers.size() != 1) {
            fabricDataManagerContainingParentReqContext = fabricDataManagers.pop();
        }else {
            // For the outermost flow, the stack is emptied and only requestcontext is reset, to
            // the popped entry's parent context. The manager attributes keep pointing at this flow
            // for later steps such as processFinalResult.
            fabricDataManagerContainingParentReqContext = fabricDataManagers.pop();
            RequestUtils.setAttribute(request, "requestcontext", fabricDataManagerContainingParentReqContext.getParentRequestContext());
            return;
        }
        
        // Example: the stack [outer, inner] pops inner; then outer's managers become current and
        // requestcontext becomes inner's parent request context.
        FabricDataManager fabricDataManager = fabricDataManagers.peek();
        setFabricDataManagerForCurrentExecution(request, fabricDataManager, fabricDataManagerContainingParentReqContext.getParentRequestContext());
    }
}
