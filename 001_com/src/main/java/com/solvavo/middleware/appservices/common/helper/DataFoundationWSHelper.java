/*
 * Builds data controller requests in one of two ways, from an HTTP request with its parsed request
 * data or from a single payload row, and hands them to the servlet's data controller. The building
 * step attaches tenant, metrics, gateway and cache attributes, a row-mapping callback, the channel
 * parameter and an API-version header. Each execute method wraps the caller's context in a new
 * Context that holds parentContext, the response and a handler, and the controller receives that
 * context. executeDownload chains the steps: it builds the request, nests a download context, then
 * calls executeRequest. Each call to executeRequest therefore adds one more level of context.
 */
package com.solvavo.middleware.appservices.common.helper;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.appservices.servlet.AppServicesServlet;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestJSONImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestRowImpl;
import com.solvavo.middleware.mapper.RowNodeCreator;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.request.builder.AbstractRowProcessingStratergy;
import com.solvavo.middleware.request.builder.CUDRowProcessingStratergy;
import com.solvavo.middleware.request.builder.GetRowProcessingStratergy;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowMetadata;
import com.solvavo.middleware.request.builder.RowProcessingStrategy;
import com.solvavo.middleware.request.parser.RequestData;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * DataFoundationWSHelper creates DCR objects for Get and CUD requests and hands them
 * to the data controller for processing.
 */
public final class DataFoundationWSHelper {
   
	private static final Logger LOGGER = Logger.getLogger(DataFoundationWSHelper.class);
    /**
     * Reassigned from the servlet on every call to the four-argument executeRequest and shared by
     * all callers; the three-argument overload uses a local variable instead.
     */
    private static DataController controller;   
    
    /**
     * One instance of each handler serves every request; whichever is stored under "handler" is
     * the one passed on to the controller with that context.
     */
    private static final DFWSAsyncHandler dfwsAsyncHandler = new DFWSAsyncHandler();
    private static final DFWSExecuteRequestAsyncHandler dfwsExecuteRequestAsyncHandler = new DFWSExecuteRequestAsyncHandler();
    private static final DFWSDownloadAsyncHandler dfwsDownloadAsyncHandler = new DFWSDownloadAsyncHandler();
    
    /**
     * Stores a RowNodeCreator under "RowNodeCreator", so a later call on the same request replaces
     * the strategy set by an earlier one.
     */
    public static void setMapperCallbackHandler(RowProcessingStrategy rowProcessingStrategy, ObjectMetadata objectMetaData,
        DataControllerRequest dcr) {
        dcr.setAttribute("RowNodeCreator", new RowNodeCreator(
            new RowMetadata(objectMetaData, objectMetaData.getName()), rowProcessingStrategy));
    }
    
    public static void executeDownload(HttpServletRequest request, RequestData requestData, HttpServletResponse response, ObjectMetadata objectMetaData,
                                       Map<String, String[]> urlParams, Context parentContext) {
        try {        	
        		DataControllerRequest jsonDcr = createDcr(request, urlParams, requestData);
	            if (objectMetaData.isOffline()) {
	            	// Runs after createDcr has already set the abstract strategy, so for offline
	            	// objects the Get strategy replaces it.
	            	setMapperCallbackHandler(new GetRowProcessingStratergy(), objectMetaData, jsonDcr);
	            }
	            // This download context becomes the parentContext of the context that
	            // executeRequest builds, so two handlers are nested: the execute-request handler
	            // at the top and the download handler beneath it.
	            Context context = new Context();
	            context.put("parentContext", parentContext);
	            context.put("request", request);
	            context.put("response", response);
	            context.put("handler", dfwsDownloadAsyncHandler);
	            executeRequest(jsonDcr, response, requestData, context);
        } catch (Exception e) {
        	// Failures while building or submitting the request are passed to the caller's handler
        	// instead of being rethrown. The caller's context must hold an AppServicesAsyncHandler
        	// under "handler", or this cast fails.
        	LOGGER.error("Exception occurred while invoking get request", e);
            ((AppServicesAsyncHandler) parentContext.get("handler")).onError(request, response, e, parentContext);
        }
    }
    
    public static void executeRequest(DataControllerRequest dataControllerRequest,
            HttpServletResponse response, RequestData requestData, Context parentContext) {
        // Writes the shared static field rather than a local variable.
        controller = AppServicesServlet.getDataController();
        Context context = new Context();
        context.put("parentContext", parentContext);
        context.put("requestData", requestData);
        context.put("response", response);
        context.put("dataControllerRequest", dataControllerRequest);
        context.put("handler", dfwsExecuteRequestAsyncHandler);
        controller.processDataRequest(dataControllerRequest, context);
    }
    
    
    
    public static DataControllerRequest createDcr(HttpServletRequest request, Map<String, String[]> urlParams, RequestData requestData) throws IOException {
    	String objectServiceName = requestData.getAppId();
        String objectId = requestData.getObjectId();
        String serviceId = requestData.getServiceId();
        DataControllerRequest dcr ;
        boolean requestPassThrough = requestData.getRequestPassThrough();
        String channel = request.getParameter("channel");
    	// In pass-through mode the raw request body stream is attached as the entity, and neither
    	// the query parameters nor the URL parameters are copied.
    	if(requestPassThrough){        	
    	    dcr = new DataControllerRequestHttpImpl(request, null);
    	    dcr.setAttribute("passThruHttpEntity", request.getInputStream());
        }else{ 
	        // The "jsondata" parameter is cast to JsonObject, so any other type fails here with a
	        // ClassCastException.
	        JsonObject payload = (JsonObject) requestData.getParam("jsondata");
	        dcr = new DataControllerRequestJSONImpl(payload,
                    request);
            dcr.setAttribute("appregistry_Cache", requestData.getAppMetadata().getAppCache());
            Map<String,String> queryParamMap=requestData.getQueryParamMap();
            dcr.setAttribute("queryparams", queryParamMap);  
            // The same query map is stored under two attribute keys.
            dcr.setAttribute("kqueryparams", queryParamMap); 
            Set<String> keys = urlParams.keySet();   
            // Only the first value of a repeated parameter is kept; for example, a=1&a=2 adds a=1.
            for(String key: keys){
               dcr.addRequestParam_(key, urlParams.get(key)[0]);
            }
        }
    	// The attributes from here on are set in both modes.
    	dcr.setAttribute("tenantBean", request.getAttribute("tenantBean"));
        dcr.setAttribute("metricsBean", request.getAttribute("metricsBean"));
        dcr.setAttribute("gatewaywrapperobject",requestData.getMbaasGateWayWrapper());
        dcr.addRequestParam_("objectID", objectId);
        dcr.addRequestParam_("appID", objectServiceName);
        dcr.addRequestParam_("serviceID", serviceId);
        setMapperCallbackHandler(new AbstractRowProcessingStratergy(), requestData.getObjectMetadata(), dcr);
        // A missing or whitespace-only channel falls back to "rc"; for example, "  " trims to
        // empty and gives "rc".
        dcr.addRequestParam_("channel", channel != null && !channel.trim().isEmpty() ? channel : "rc");
        dcr.getHeaderMap().put("X-Kony-API-Version", requestData.getAppVersion().getVersion());
        return dcr;	    
    }
    
    /**
     * Builds the request for one row, taking the HTTP request and the query map from the payload
     * metadata and the API version and object metadata from the row.
     */
    public static DataControllerRequest createDcr(InputPayloadMetadata payloadMetadata, Row row) {
        HttpServletRequest request =  payloadMetadata.getHttpServletRequest(); 
        DataControllerRequestRowImpl dcr = new DataControllerRequestRowImpl(row, request);
        String channel = request.getParameter("channel");        
        dcr.setAttribute("tenantBean", request.getAttribute("tenantBean"));
        dcr.setAttribute("queryparams", payloadMetadata.getQueryParamMap());
        dcr.addRequestParam_("channel", channel != null && !channel.trim().isEmpty()?channel:"rc");
        dcr.getHeaderMap().put("X-Kony-API-Version", row.getMetadata().getAppVersion().getVersion());
        RowProcessingStrategy rowProcessingStrategy;
        // Offline objects get the CUD row strategy; all other objects get the abstract strategy.
        if (row.getMetadata().getObjectMetadata().isOffline()) {
        	rowProcessingStrategy = new CUDRowProcessingStratergy();
        } else {
        	rowProcessingStrategy = new AbstractRowProcessingStratergy();
        }
        setMapperCallbackHandler(rowProcessingStrategy, row.getMetadata().getObjectMetadata(), dcr);
        dcr.setAttribute("appregistry_Cache", payloadMetadata.getRequestData().getAppMetadata().getAppCache());
        dcr.setAttribute("gatewaywrapperobject",payloadMetadata.getRequestData().getMbaasGateWayWrapper());
        dcr.setAttribute("metricsBean", request.getAttribute("metricsBean"));           
		return dcr;
    }
    
    /**
     * Unlike the four-argument overload, this one puts no requestData in the context and registers
     * the plain async handler.
     */
    public static void executeRequest(DataControllerRequest dataControllerRequest, HttpServletResponse response,
                                      Context parentContext)  {
        DataController dataController = AppServicesServlet.getDataController();
        Context context = new Context();
        context.put("parentContext", parentContext);
        context.put("dataControllerRequest", dataControllerRequest);
        context.put("response", response);
        context.put("handler", dfwsAsyncHandler);        
        dataController.processDataRequest(dataControllerRequest, context);
    }
    
    /**
     * The private constructor, together with the final class, means only the static methods can be
     * used.
     */
    private DataFoundationWSHelper (){
    	
    }

}
